/*
 * Sends one HTTP GET or POST at a time to a configured URL on a daemon thread and reports the
 * response body or an error text to a Delegate. Callers set the URL, optional Basic credentials,
 * content type and timeout, then call sendGetRequest with a query string or sendPostRequest with
 * name-value pairs. The Requester thread builds the connection in httpRequest and reads the whole
 * body. With inCurrentThread true it posts a Message to the Handler made in the constructor, so
 * the delegate runs on that Handler's thread; otherwise it calls the delegate directly on the
 * worker thread. isProcessingNow marks a request in flight, and a request made while it is set is
 * dropped.
 */
package com.synerex.libs.sys.utils.webservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.synerex.libs.sys.utils.CheckInetConnect;
import com.garrovik.mobileapp.Garrovik;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class RequestSender {
    public static interface Delegate {
        public void requestSenderResult(String result);
        public void requestSenderError(String error);
    }

    private static final int PORT_HTTP_DEFAULT  = 80;
    private static final int PORT_HTTPS_DEFAULT = 443;
    /**
     * Total time budget in milliseconds; httpRequest splits it evenly between the connect and read
     * timeouts.
     */
    private static final int MAX_DELAY_DEFAULT  = 20000;

    public static String TIMEOUT_ERROR   = "Timeout error. Please, check internet connection";
    public static String ERROR_NO_INTRENET = "No internet connection";
    /**
     * Bundle keys that carry the outcome from the worker thread to the Handler.
     */
    private static final String RESULT_REQUEST ="RESULT_REQUEST";
    private static final String IS_SUCCES_REQUEST = "IS_SUCCES_REQUEST";

    private Context context;
    private Thread thread;
    private int maxDelay;
    /**
     * Set before the worker starts and cleared by the worker once httpRequest ends; isBusy reads
     * it.
     */
    private boolean isProcessingNow = false;
    private Handler requestHendler;
    private String urlString;
    private String request;
    private Delegate delegate;
    private boolean isGetRequest;
    private String username;
    private String password;
    private String contentType;
    private boolean inCurrentThread;
    private boolean entityInBodyHttpPost;
    private List postParameters;

    public RequestSender(Context context){
        this(context, false);
    }

    /**
     * The Handler is created here, so this constructor must run on a thread with a Looper. That
     * thread receives the callbacks when inCurrentThread is true.
     */
    public RequestSender(Context context, boolean inCurrentThread){
        this.context = context;
        this.inCurrentThread = inCurrentThread;
        initHandlers();

        postParameters = new ArrayList();
        entityInBodyHttpPost = false;
        maxDelay = MAX_DELAY_DEFAULT;
    }

    public void setUrl(String url) {
        urlString = url;
    }

    public boolean isEntityInBodyHttpPost() {
        return entityInBodyHttpPost;
    }

    public void setEntityInBodyHttpPost(boolean entityInBodyHttpPost) {
        this.entityInBodyHttpPost = entityInBodyHttpPost;
    }

    /**
     * Connect and read timeouts each get half of this value, so 20000 gives 10000 each.
     */
    public void setTimeout(int millisec) {
        maxDelay = millisec;
    }

    /**
     * Without a delegate nothing is sent and nothing is reported. With no connection, the error is
     * reported at once on the calling thread. A call made while a request is in flight is ignored
     * without any callback, even though the request text or POST parameters have already been
     * replaced.
     */
    private void sendRequest(){
        if(delegate != null){
            if(CheckInetConnect.isInetConnect(context)){
                if(!isProcessingNow){
                    thread = new Thread(new Requester());
                    thread.setDaemon(true);
                    // The worker runs at minimum priority only when it delivers results directly.
                    if(!inCurrentThread){
                        thread.setPriority(Thread.MIN_PRIORITY);
                    }
                    isProcessingNow = true;
                    thread.start();
                }
            }else{
                delegate.requestSenderError(ERROR_NO_INTRENET);
            }
        }
    }

    /**
     * Only sets the worker's interrupt flag. Whatever outcome the request has is still reported
     * through the usual path unless destroy has cleared the delegate and handler.
     */
    public void cancel() {
        if (thread != null && thread.isAlive() && !thread.isInterrupted()) {
            thread.interrupt();
        }
    }

    public void sendGetRequest(String request){
        Log.d("DEBUG", "RequestSender->sendGetRequest: " + request);
        // Only spaces are escaped, so "city=New York" becomes "city=New%20York"; any other
        // characters must already be encoded. httpRequest appends the string to the URL after "?".
        this.request = request.replaceAll(" ", "%20");
        isGetRequest = true;
        sendRequest();
    }

    /**
     * The list is kept by reference, and destroy clears it. Its elements must be NameValuePair for
     * the form encoder.
     */
    public void sendPostRequest(List params){
        Log.d("DEBUG", "sendPostRequest:" + params);
        this.postParameters = params;
        isGetRequest = false;
        sendRequest();
    }

    public void setDelegate(Delegate delegate){
        this.delegate = delegate;
    }

    /**
     * Returns null unless both username and password are non-empty. Otherwise "user:pass" is
     * Base64-encoded without line breaks into a Basic Authorization header.
     */
    private Header getHeaderUsernamePassword(){
        Header result = null;
        if(username != null && username.length() > 0 && password != null  && password.length() > 0){
            String login = username + ":" + password;
            String base64login = Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
            result  = new BasicHeader("Authorization", "Basic " + base64login);
        }
        return result;
    }

    /**
     * Returns null when contentType is null or empty.
     */
    private Header getContentType(){
        Header result = null;
        if(contentType != null  && contentType.length() > 0){
            result  = new BasicHeader("Content-Type", contentType);
        }
        return result;
    }

    /**
     * Performs the same conversion as RequestManager.getPostRequestFromParams: null for a null or
     * empty map, and ClassCastException for non-String keys or values.
     */
    public static List getPostRequestFromParams(HashMap params){
        List resultParams = null;
        if(params != null && !params.isEmpty()){
            resultParams =  new ArrayList();
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                resultParams.add(new BasicNameValuePair((String)pairs.getKey(), (String)pairs.getValue()));
            }
        }
        return resultParams;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    public void setUsernamePassword(String username, String password){
        this.username = username;
        this.password = password;

    }

    private void initHandlers(){
        // A Handler built with the no-argument constructor is bound to the Looper of the
        // constructing thread, so handleMessage runs on that thread.
        requestHendler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Checked again on delivery, because destroy may have cleared the delegate after
                // the message was sent.
                if(delegate != null){
                    Bundle data = msg.getData();
                    boolean isSuccess = data.getBoolean(IS_SUCCES_REQUEST);
                    String result = data.getString(RESULT_REQUEST);
                    Log.d("DEBUG", "Answer from server:" + result);
                    if(isSuccess){
                        delegate.requestSenderResult(result);
                    }else{
                        delegate.requestSenderError(result);
                    }
                }
            }
        };
    }

    public boolean isBusy(){
        return isProcessingNow;
    }

    /**
     * After this, callbacks are skipped because the delegate and handler are null, but a running
     * worker is not stopped. The caller's POST parameter list is emptied too.
     */
    public void destroy() {
        urlString = null;
        request = null;
        delegate = null;
        context = null;
        requestHendler = null;
        if (postParameters != null){
            postParameters.clear();
        }
    }

    private class Requester implements Runnable{
        @Override
        public void run() {
            boolean isSuccess = false;
            // Any exception leaves this default text, so every failure, not only a timeout, is
            // reported as TIMEOUT_ERROR.
            String result = RequestSender.TIMEOUT_ERROR;
            try{
                isProcessingNow = true;
                result = httpRequest();
                isSuccess = true;
            }catch(Exception e){
                e.printStackTrace();
                Log.e("ERROR", getClass().getName() + "->Requester ERROR: " + e.toString());
            }finally{
                // Cleared before the outcome is delivered, so a delegate callback can start the
                // next request.
                isProcessingNow = false;
            }

            // destroy() may run meanwhile and clear the handler and the delegate
            Handler handler = requestHendler;
            Delegate delegate = RequestSender.this.delegate;
            if(inCurrentThread){
                if(handler == null){
                    return;
                }
                Message message = handler.obtainMessage();
                Bundle bundle = message.getData();
                bundle.putBoolean(IS_SUCCES_REQUEST, isSuccess);
                bundle.putString(RESULT_REQUEST, result);
                message.setData(bundle);
                handler.sendMessage(message);
            }else if(delegate != null){
                Log.d("DEBUG", "Answer from server:" + result);
                if(isSuccess){
                    delegate.requestSenderResult(result);
                }else{
                    delegate.requestSenderError(result);
                }
            }
        }

        private String httpRequest() throws Exception{
            String urlStr = urlString;
            // Only a GET appends the query after "?"; a POST goes to the bare URL.
            if(request != null && isGetRequest){
                urlStr += "?" + request;
            }
            URL url = new URL(urlStr);
            HttpURLConnection urlConnection = null;
            HttpsURLConnection httpsURLConnection = null;
            URLConnection  connection = url.openConnection();
            try{
                // A plain HTTP URL gives a connection that is not an HttpsURLConnection, so this
                // cast throws ClassCastException.
                httpsURLConnection = (HttpsURLConnection) connection;
                urlConnection = httpsURLConnection;
            } catch(ClassCastException ce) {
                // plain HTTP is only accepted in debug mode
                if (!Garrovik.isDebugMode()){
                    ce.printStackTrace();
                    throw ce;
                }
                urlConnection = (HttpURLConnection)connection;
            }

            if (urlConnection instanceof HttpsURLConnection){
                // Passing null trust managers to init makes the context use the platform's default
                // trust managers; only the protocol is fixed to TLSv1.2.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                TrustManager[] trustCertificates = null;
                //init sslContext
                sslContext.init(null, trustCertificates, new SecureRandom());

                httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                // Delegates to the default verifier, so host name checking is the same as the
                // platform's.
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                httpsURLConnection.setHostnameVerifier(hostnameVerifier);
            }

            urlConnection.setConnectTimeout(maxDelay / 2);
            urlConnection.setReadTimeout(maxDelay / 2);
            urlConnection.setDoInput(true);
            // This matches the check in getHeaderUsernamePassword, so header is not null here.
            if(username != null && username.length() > 0 && password != null  && password.length() > 0){
                Header header =  getHeaderUsernamePassword();
                urlConnection.setRequestProperty(header.getName(), header.getValue());
            }
            if(contentType != null ){
                Header header =  getContentType();
                urlConnection.setRequestProperty(header.getName(),header.getValue());
            }
            if(isGetRequest){
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
            }else{
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                StringEntity stringEntityPost;
                // With entityInBodyHttpPost set and exactly one parameter, that parameter's value
                // is sent as the raw body, such as a JSON string. Otherwise all parameters are
                // form-encoded as key=value pairs joined by "&".
                if(postParameters != null && entityInBodyHttpPost && postParameters.size() == 1){
                    stringEntityPost = new StringEntity(((NameValuePair)postParameters.get(0)).getValue());
                }else{
                    stringEntityPost = new UrlEncodedFormEntity(postParameters);
                }

                if(contentType != null ){
                    stringEntityPost.setContentType(getContentType());
                }
                // The header must be set before getOutputStream, which opens the connection and
                // fixes the request headers.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(stringEntityPost.getContentLength()));
                stringEntityPost.writeTo(urlConnection.getOutputStream());
                urlConnection.connect();
            }

            BufferedReader in = null;
            // For an error status such as 404, getInputStream throws, and run then reports the
            // failure.
            try{
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String inputLine;
                StringBuilder stringBuffer = new StringBuilder();
                // readLine drops line terminators, so a multi-line body comes back joined without
                // newlines.
                while ((inputLine = in.readLine()) != null) {
                    stringBuffer.append(inputLine);
                }
                return stringBuffer.toString();
            }finally{
                if(in != null){
                    in.close();
                }
                // Runs whether reading succeeded or failed, releasing both the reader and the
                // connection.
                urlConnection.disconnect();
            }
        }
    }
}
