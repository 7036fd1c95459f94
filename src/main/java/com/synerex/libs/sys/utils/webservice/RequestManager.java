/*
 * Base for web-service clients that send requests through a RequestSender and turn its JSON text
 * answer into either a result map or an error for a Delegate. Subclasses call initRequester before
 * sending, then implement parseJson to fill resultValues from a good answer, and that map is then
 * passed to managerResult. An answer is good when its "result" field equals resultOkTag, and the
 * name of the error field can be changed with setErrorTag. Static helpers build POST name-value
 * lists and encoded GET query strings from maps.
 */
package com.synerex.libs.sys.utils.webservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class RequestManager {
    public static interface Delegate {
        public void managerResult(HashMap<String, Object> result);
        public void managerError(String error, String errorNo);
    }

    public final static String ERROR_TAG       = "error";
    public final static String ID_TAG          = "id";
    public final static String TOKEN_TAG       = "token";
    public final static String RESULT_TAG      = "result";
    public final static String RESULT_OK_TAG   = "1";
    /**
     * These start equal to the constants; subclasses may change them to match the server's own
     * success value and error field name.
     */
    private   String resultOkTag               = RESULT_OK_TAG;
    private   String errorTag                  = ERROR_TAG;
    public final static String ERROR_NUMBER_TAG = "error_no";
    public final static String ACTION_URL      = "action";
    public final static String NULL_TAG        =  "null";
    public final static int MAX_LENTH_ERROR    = 1000;
    protected String serverUrl;
    protected Delegate delegate;
    protected Context context;
    protected RequestSender requestSender;
    /**
     * Filled by subclasses in parseJson and handed to managerResult as it is.
     */
    protected HashMap resultValues;

    public void setErrorTag(String errorTag)
    {
        this.errorTag = errorTag;
    }

    protected void setResultOkTag(String resultOkTag) {
        this.resultOkTag = resultOkTag;
    }

    public RequestManager(Context context, String serverUrl){
        this.context = context;
        this.serverUrl = serverUrl;
        this.resultOkTag = RESULT_OK_TAG;
        this.errorTag    = ERROR_TAG;
    }

    public void setDelegate(Delegate delegate){
        this.delegate = delegate;
    }

    /**
     * Turns the literal text "null" in any case, e.g. "NULL", into an empty string; other values
     * pass through unchanged. A null argument throws NullPointerException.
     */
    public static String detectNullInterpretation(String valueToInterpret) {
        return valueToInterpret.compareToIgnoreCase(NULL_TAG) == 0 ? "" : valueToInterpret;
    }

    /**
     * Returns null, not an empty list, for a null or empty map. Keys and values must be Strings,
     * or the cast throws ClassCastException.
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

    /**
     * Uri.Builder percent-encodes each pair, so {"q":"a b"} gives "q=a%20b". Pairs follow HashMap
     * iteration order, which is unspecified, and a null map throws.
     */
    public static String getGetRequestFromParams(HashMap<String, String> params){
        Uri.Builder builder = new Uri.Builder();
        Set<String> keys = params.keySet();
        for(String key : keys){
            builder.appendQueryParameter(key, params.get(key));
        }
        return builder.build().getEncodedQuery();
    }

    /**
     * Creates the sender only once, so later calls keep the first sender and its URL. The sender
     * is built with inCurrentThread true, so its answers come back through a Handler on the thread
     * that called this.
     */
    protected void initRequester(){
        if(requestSender == null){
            requestSender = new RequestSender(context, true);
            requestSender.setUrl(serverUrl);
            requestSender.setDelegate(new RequestSender.Delegate() {
                @Override
                public void requestSenderResult(String result) {
                    boolean isGoodAnswer = false;
                    if (delegate != null) {
                        if (result != null && result.length() > 0) {
                            try {
                                JSONObject answer = new JSONObject(result);
                                // A missing "result" field or any value other than resultOkTag
                                // makes the answer not good; with the default tag, "result":"1" is
                                // good and "result":"0" is not.
                                isGoodAnswer = answer.has(RESULT_TAG) &&
                                        answer.getString(RESULT_TAG).compareTo(resultOkTag) == 0;
                                // The error field is reported even when the answer is also good,
                                // so one answer can produce managerError followed by
                                // managerResult. An empty error string is ignored here.
                                if (answer.has(errorTag)){
                                    String errorString = answer.getString(errorTag);
                                    int error_len      = errorString.length();
                                    if (error_len > 0){
                                        Log.e("ERROR", getClass().getName() + "-> requestSenderResult :  " + errorString);
                                        // Long messages are cut to MAX_LENTH_ERROR characters, so
                                        // a 1500-character error is passed on as its first 1000.
                                        errorString = error_len > MAX_LENTH_ERROR
                                                      ? errorString.substring(0, MAX_LENTH_ERROR) : errorString;
                                        String errorNo = answer.has(ERROR_NUMBER_TAG)
                                                         ? answer.getString(ERROR_NUMBER_TAG) : null;
                                        delegate.managerError(errorString, errorNo);
                                    }
                                }

                                if(isGoodAnswer) {
                                    parseJson(answer);
                                } else if (answer.optString(errorTag).length() == 0) {
                                    delegate.managerError("Received incorrect answer from server", null);
                                }
                            } catch (Exception e) {
                                isGoodAnswer = false;
                                e.printStackTrace();
                                Log.e("ERROR", getClass().getName() + "-> requestSenderResult :  Error json parse" + e.toString() );
                                delegate.managerError("Received incorrect answer from server", null);
                            }
                            if(isGoodAnswer){
                                delegate.managerResult(resultValues);
                            }
                        } else {
                            Log.e("ERROR", getClass().getName() + " -> requestSenderResult : result from server is fail !");
                            delegate.managerError("Received incorrect answer from server", null);
                        }
                    }
                }

                @Override
                public void requestSenderError(String error) {
                    Log.e("ERROR", getClass().getName() + " -> requestSenderError :  " + error);
                    if (delegate != null) {
                        delegate.managerError(error, null);
                    }
                }
            });
        }
    }

    protected abstract void parseJson(JSONObject jsonObject) throws Exception;

    /**
     * The delegate is cleared first, so answers still in flight are not delivered. The sender is
     * destroyed but kept, so a later initRequester will not replace it.
     */
    public void destroy() {
        serverUrl = null;
        delegate = null;
        context = null;
        if (requestSender != null) {
            requestSender.destroy();
        }
        if (resultValues != null){
            resultValues.clear();
        }
        resultValues = null;
    }

    /**
     * Returns false until initRequester has created a sender.
     */
    public boolean isBusy(){
        return requestSender != null && requestSender.isBusy();
    }
}
