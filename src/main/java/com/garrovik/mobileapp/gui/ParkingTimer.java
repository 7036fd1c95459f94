/*
 * Sends SIGNAL_TICK through the shared ObserverHandler at once and then every 60 seconds, calling
 * it from the executor's own thread rather than the main thread. start makes a fresh executor, and
 * stop shuts it down and clears it. isStart reports whether an executor is held, so the timer can
 * be started again after stop.
 */
package com.garrovik.mobileapp.gui;

import com.synerex.libs.sys.utils.ObserverHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ParkingTimer {
	private static final int INTERVAL = 60;

	public static final String SIGNAL_TICK = "com.garrovik.com.garrovik.mobileapp.gui.SIGNAL_TICK_TIMER";
	private ScheduledExecutorService schedule;
	private Runnable runnable;
	private ObserverHandler observerHandler;
	
	public ParkingTimer() {
		this.initRunnable();
	}
	
	public void start() {
		schedule = Executors.newSingleThreadScheduledExecutor();
		schedule.scheduleAtFixedRate(runnable, 0, INTERVAL, TimeUnit.SECONDS);
	}

	public void stop() {
		if(schedule != null) {
			schedule.shutdown();
			schedule = null;
		}
	}

	public boolean isStart() {
		return (schedule != null);
	}

	private void initRunnable() {
		if(this.observerHandler == null) {
			this.observerHandler = ObserverHandler.getInstance();
		}
		
		if(null == this.runnable && null != this.observerHandler) {
			this.runnable = new Runnable() {
				public void run() {
					observerHandler.notifyObservers(SIGNAL_TICK);
				}
			};
		}
	}
}
