package com.synerex.libs.sys.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/** 
 * **********************************************************
 * Класс манипуляции над картинками(Bitmap).
 * 
 * */
public class BitmapTools {

	/**
	 * Only the file stream receives the compressed data; the byte stream is never written to.
	 */
	static public void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality, String file_path) throws IOException{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		FileOutputStream fileOutputStream = new FileOutputStream(file_path);
		bitmap.compress(compressFormat,quality, fileOutputStream);
		fileOutputStream.flush();
		bytesOut.flush();
		fileOutputStream.close();
		bytesOut.close();
	}
	
	/**
	 * Обёртка упрощающая загрузку картинки по интернет
	 * из абстрактного пути url.
	 * 
	 * @param url - путь с которого нужно загрузить картинку.
	 * @param options - опции для класса BitmapFactory.
	 * 
	 * @exception IOException - Файл не найден или закрыт.
	 * 
	 * @return bitmap or null.
	 * */
	static Bitmap bitmapFromUrl(String url, BitmapFactory.Options options) throws Exception{
		URL imageUrl = new URL(url);
		URLConnection conn = imageUrl.openConnection();
		// Both timeouts are 5000 ms, so a stalled connect or read ends with an exception after
		// about five seconds.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream is = conn.getInputStream();
		// decodeStream returns null when the data is not a decodable image, which is passed on to
		// the caller.
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();
		return  bitmap;
	}
	
	/**
	 * Обёртка упрощающая загрузку картинки по интернет
	 * из абстрактного пути Url c поддержкой BasicAuth.
	 * 
	 * @param url - путь с которого нужно загрузить картинку.
	 * @param username - логин для basic авторизации.
	 * @param password - пароль для basic авторизации.
	 * @param options - опции для класса BitmapFactory.
	 * 
	 * @exception IOException - Файл не найден или закрыт.
	 * 
	 * @return bitmap or null.
	 * */
	@SuppressWarnings("deprecation")
	static Bitmap bitmapFromUrl(String url,String username, String password, BitmapFactory.Options options) throws Exception{
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		DefaultHttpClient client = new DefaultHttpClient(params);
		HttpGet httpGet = new HttpGet(url);
		// The Authorization header is added only when both credentials are non-empty.
		if(username!=null && username.length()>0 && password!=null && password.length()>0){
			httpGet.addHeader(getHeaderUsernamePassword(username, password));
		}
		Bitmap bitmap;
		try {
			HttpResponse response = client.execute(httpGet);
			InputStream is = response.getEntity().getContent();
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} finally {
			// The connection manager is shut down before returning, also after a failure, so each
			// call builds and discards its own client.
			client.getConnectionManager().shutdown();
		}
		httpGet.abort();
		return  bitmap;
	}
	
	private static Header getHeaderUsernamePassword(String username, String password){
		Header header = null;
		if(username!=null && username.length()>0 && password!=null && password.length()>0){
			String encodeString = username+":"+password;
			// NO_WRAP keeps the Base64 text on one line, which a header value needs; for "a:b" the
			// header is "Basic YTpi".
			encodeString = Base64.encodeToString(encodeString.getBytes(), Base64.NO_WRAP);
			header = new BasicHeader("Authorization", "Basic "+encodeString);
		}
		return header;
	}
	
	/** 
	 * Загрузка коллекции файлов(картинок) по ссылкам(интернет) в файлы 
	 * */
	static public void urlToFile(Map<String, String> filesUrls) {
		if (filesUrls != null && !filesUrls.isEmpty()) {
			InputStream input = null;
			OutputStream output = null;
			Set<Map.Entry<String,String>> entries = filesUrls.entrySet();
			for(Map.Entry<String,String> entry : entries){
				String file_path = entry.getKey();
				String url_path = entry.getValue();
				try {
					URL url = new URL(url_path);
					URLConnection connection = url.openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					input = connection.getInputStream();
					output = new FileOutputStream(new File(file_path));
					byte[] data = new byte[1024];
					int counter = 0;
					int readed_out = 0;
					// At most 20000 reads of up to 1024 bytes each are copied, about 20 MB, so a
					// longer download is cut off silently.
					while (((readed_out = input.read(data)) > 0)
							&& counter < 20000) {
						output.write(data, 0, readed_out);
						counter++;
					}
					output.flush();
					output.close();
					if (input != null) {
						input.close();
					}
				} catch (FileNotFoundException ex) {
					Log.w("WARN", "File Not Found: " + ex.getLocalizedMessage());
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ERROR", " BitmapTools->bitmapUrlToFile " + e);

				} finally {
					try {
						if (output != null) {
							output.flush();
							output.close();
						}
						if (input != null) {
							input.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
						Log.e("ERROR", " BitmapTools->bitmapUrlToFile " + e);
					}
				}
			}
			
		}
	}
}
