/*
 * Keeps a process-wide list of observers and delivers a tag to each one later through a Handler,
 * posting one runnable per observer. Call getInstance first, on a thread with a Looper, because it
 * creates the list and the Handler. destroy clears all of it, and the next getInstance starts
 * afresh.
 */
package com.synerex.libs.sys.utils;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ObserverHandler {
	
	private int delay = DEF_DELAY_UPDATE;
	
	/**
	 * Static, so observers persist until deleteObservers or destroy.
	 */
	private static List<Observer> observers = null;
	
	private static Handler handler = null;
	
	private static ObserverHandler instance = null;
	
	private static final int DEF_DELAY_UPDATE = 100;
	
	public interface Observer{
		public void update(String tag);
	}
	
	private ObserverHandler(){
		
	}
	
	public static synchronized ObserverHandler getInstance(){
		if(instance == null){
			instance = new ObserverHandler();
		}
		if(observers == null){
			observers = new ArrayList<>();
		}
		if(handler == null){
			handler = new Handler();
		}
		return instance;
	}
	
	public void addObserver(Observer observer){
		if(observers!=null){
			observers.add(observer);
		}
	}
	
	public void removeObserver(Observer observer){
		if(observers!=null){
			observers.remove(observer);
		}
	}
	
	public void deleteObservers(){
		if(observers!=null){
			observers.clear();
		}
		// After this, addObserver and notifyObservers do nothing until getInstance recreates the
		// list.
		observers = null;
	}
	
	public void setDelay(int ms){
		delay = ms;
	}
	
	public void notifyObservers(final String tag){
		if(observers!=null&&handler!=null){
			Log.i("INFO", getClass().getName()+"->notifyObservers() count :"+observers.size());
			int observerDelay = delay;
			// Each runnable captures its observer, so an observer removed after this call is still
			// updated by the runnable already posted.
			for(final Observer observer:observers){
				handler.postDelayed(new Runnable(){
					@SuppressWarnings("synthetic-access")
					@Override
					public void run() {
						observer.update(tag);
					}
				}, observerDelay);
				// Delay grows by one millisecond per posted observer within this notify; the next
				// notify starts again from the set delay.
				observerDelay++;
			}
		}
	}
	
	public void destroy(){
		deleteObservers();
		observers = null;
		handler = null;
		instance = null;
	}
}
