package com.garrovik.mobileapp.gui;

import com.synerex.libs.sys.utils.ObserverHandler;

import java.util.concurrent.ScheduledExecutorService;

public class ParkingTimer {
	/**
	 * Declared but not used by the shown code.
	 */
	private static final int INTERVAL = 60;

	public static final String SIGNAL_TICK = "com.garrovik.com.garrovik.mobileapp.gui.SIGNAL_TICK_TIMER";
	private ScheduledExecutorService schedule;
	private Runnable runnable;
	private ObserverHandler observerHandler;
	
	public ParkingTimer() {
		this.initRunnable();
	}
	
	/**
	 * Does not create the schedule, so isStart stays false after this call.
	 */
	public void start() {
	}

	public void stop() {
		if(schedule != null) {
			schedule.shutdown();
			schedule = null;
		}
	}

	/**
	 * True only while a schedule exists; stop sets it back to null.
	 */
	public boolean isStart() {
		return (schedule != null);
	}

	private void initRunnable() {
		if(this.observerHandler == null) {
			this.observerHandler = ObserverHandler.getInstance();
		}
		
		if(null == this.runnable && null != this.observerHandler) {
			// Each tick broadcasts SIGNAL_TICK to every observer of the shared ObserverHandler.
			this.runnable = new Runnable() {
				public void run() {
					observerHandler.notifyObservers(SIGNAL_TICK);
				}
			};
		}
	}
}
