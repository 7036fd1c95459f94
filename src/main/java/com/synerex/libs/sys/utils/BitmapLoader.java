/*
 * Loads a bitmap from a URL on a new daemon thread and reports the bitmap or the exception to a
 * delegate. When built with returnToMainThread, it reports through a Handler tied to the thread
 * that built the loader; otherwise it reports on the loading thread. The worker stores its result
 * in the bitmap and exception fields, which the posted runnables then read. Call setDelegate, and
 * setUsernamePassword for basic auth, before load. destroy interrupts a running thread and drops
 * the delegate and handler.
 */
package com.synerex.libs.sys.utils;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * Класс загрузки картинки по интернет или с устройства
 * из абстрактного пути url.
 * 
 * 
 * */
public class BitmapLoader {

	private Handler handler = null;
	private Bitmap bitmap = null;
	private String url = null;
	private Delegate delegate = null;
	private boolean returnToMainThread = false;
	private Runnable runnable = null;
	private Runnable callBackRunnable = null;
	private Runnable errorRunnable = null;
	private Thread thread = null;
	/**
	 * Set by the worker before errorRunnable is posted, so the posted callback sees this failure.
	 */
	protected Exception exception = null; 
	private String username = null;
	private String password = null;
	
	public interface Delegate{
		void onLoad(Bitmap bitmap);
		void onError(Exception exception);
	}
	
	/**
	 * 
	 * @param _returnToMainThread - вернуться ли к методу делегата в UI поток, если - true то 
	 * onLoad(bitmap) и onError(e) выполнятся в UI потоке.
	 * */
	public BitmapLoader(boolean _returnToMainThread){
		returnToMainThread = _returnToMainThread;
		initRunnable();
		if(returnToMainThread==true){
			initHandler();
		}
	}
	
	public boolean isAlive(){
		if(thread!=null)
		return thread.isAlive();
		else return false;
	}
	
	public void interrupt(){
		if(thread!=null){
			thread.interrupt();
		}
	}
	
	private void initRunnable(){
		if(runnable==null){
			runnable = new Runnable(){
				@Override
				public void run() {
					try{
						// Credentials are sent only when both are non-empty; otherwise the plain
						// URL connection path is taken.
						if(username!=null&&password!=null&&username.length()>0&&password.length()>0){
							bitmap = BitmapTools.bitmapFromUrl(url, username, password, null);
						}else{
							bitmap = BitmapTools.bitmapFromUrl(url, null);
						}
						if(delegate!=null){
							if(returnToMainThread==true){
								// The bitmap can be null if decoding fails; onLoad still receives
								// it.
								handler.post(callBackRunnable);
							}else{
								delegate.onLoad(bitmap);
							}
						}
					}catch(Exception e){
						exception = e;
						if(delegate!=null){
							if(returnToMainThread==true){
								handler.post(errorRunnable);
							}else{
								delegate.onError(e);
							}
						}else{
							// Without a delegate, failures are only printed.
							e.printStackTrace();
						}
					}
				}
			};
		}
	}
	
	/**
	 * Each call starts a new thread running the same runnable. A null or empty url throws before
	 * any thread starts.
	 */
	public void load(String url) throws IllegalArgumentException{
		if(url!=null&&url.length()>0){
			this.url = url;
			thread = new Thread(runnable);
			thread.setDaemon(true);
			thread.start();
		}else{
			throw new IllegalArgumentException(" Incorrect parametrs url ");
		}
	}
	
	/**
	 * Устанавливаем логин, пароль для basic авторизации 
	 * */
	public void setUsernamePassword(String username, String password){
		this.username = username;
		this.password = password;
	}
	
	private void initHandler(){
		if(handler==null){
			handler = new Handler();
			callBackRunnable = new Runnable(){
				@Override
				@SuppressWarnings("synthetic-access")
				public void run() {
					if(delegate!=null){
						delegate.onLoad(bitmap);
					}
				}
			};
			errorRunnable = new Runnable(){
				@Override
				@SuppressWarnings("synthetic-access")
				public void run() {
					if(delegate!=null){
						delegate.onError(exception);
					}
				}
			};
		}
	}
	
	public void setDelegate(Delegate delegate){
		this.delegate = delegate;
	}
	
	public void destroy(){
		if(isAlive()){
			interrupt();
		}
		delegate = null;
		handler = null;
		runnable = null;
		callBackRunnable = null;
		bitmap = null;
	}
}
