/*
 * Application subclass that holds the app's process-wide state and lifecycle. onCreate fills the
 * static instance, server URI and debug flag, and starts tracking live activities. initScheduler
 * runs the web-service updaters on one background thread, each with its own start delay and fixed
 * delay. The location handler, alarm and timer are made on first request and kept. forceLogOut and
 * quit stop the polling, timer and location updates through onDestroy, then go to the login screen
 * or end the process.
 */
package com.garrovik.mobileapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Process;

import com.activeandroid.ActiveAndroid;
import com.garrovik.mobileapp.gui.LoginActivity;
import com.garrovik.mobileapp.gui.ParkingTimer;
import com.garrovik.mobileapp.utils.AlarmNotification;
import com.garrovik.mobileapp.utils.webservice.Updater;
import com.garrovik.mobileapp.webservice.CurrentParkingUpdater;
import com.garrovik.mobileapp.webservice.MerchantUpdater;
import com.garrovik.mobileapp.webservice.ParkingZoneUpdater;
import com.garrovik.mobileapp.webservice.RatesUpdater;
import com.garrovik.mobileapp.webservice.Session;
import com.garrovik.mobileapp.webservice.TransactionsUpdater;
import com.garrovik.mobileapp.webservice.ValidationsUpdater;
import com.synerex.libs.sys.utils.LocationHandler;
import com.synerex.libs.sys.utils.ObserverHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Garrovik extends Application {

	/**
	 * Set in onCreate; until then the static getters return null or false.
	 */
	private static Garrovik runningInstance;
	private static String serverUri;
	private static boolean debugMode;

	/**
	 * Holds each activity from its creation until its destruction, so quit can finish whatever is
	 * still alive.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	private ScheduledExecutorService scheduler;
	private LocationHandler locationHandler;
	private AlarmNotification alarmNotification;
	private ParkingTimer parkingTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		runningInstance = this;
		ActiveAndroid.initialize(this);
		// The first call creates the shared Handler, so it has to be made on the main thread.
		ObserverHandler.getInstance();
		serverUri = getString(R.string.server_uri);
		debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activities.add(activity);
			}
			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
	}

	public static Garrovik getRunningInstance() {
		return runningInstance;
	}

	public static String getServerUri() {
		return serverUri;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Starts the pollers anew: rates before zones, merchants before validations, zones before
	 * transactions. Fresh updaters each time, as they keep the session they were made with.
	 */
	public void initScheduler() {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		// One thread, so the updaters never overlap and a slow run delays the others; shutdownNow
		// above interrupts runs still in progress.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		schedule(new RatesUpdater(this), 0, 300);
		schedule(new MerchantUpdater(this), 0, 300);
		schedule(new CurrentParkingUpdater(this), 1, 60);
		schedule(new ParkingZoneUpdater(this), 3, 300);
		schedule(new ValidationsUpdater(this), 5, 300);
		schedule(new TransactionsUpdater(this), 7, 300);
		getLocationHandler().start();
	}

	/**
	 * Times are in seconds, and with a fixed delay the period counts from the end of each run. For
	 * example, ValidationsUpdater first runs 5 s after initScheduler, then 300 s after each run
	 * finishes.
	 */
	private void schedule(Updater updater, long initialDelay, long period) {
		updater.initialDelaySchedule = initialDelay;
		updater.periodSchedule = period;
		scheduler.scheduleWithFixedDelay(updater, updater.initialDelaySchedule, updater.periodSchedule, TimeUnit.SECONDS);
	}

	/**
	 * Stops polling, the timer and location updates; the expiry alarm stays armed.
	 */
	public void onDestroy() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
		if (parkingTimer != null) {
			parkingTimer.stop();
		}
		if (locationHandler != null) {
			locationHandler.stop();
		}
	}

	public static void forceLogOut() {
		Session.getInstance().destroy();
		Garrovik app = getRunningInstance();
		// Application has no onDestroy callback, so this is the class's own teardown and runs only
		// when called.
		app.onDestroy();
		Intent intent = new Intent(app, LoginActivity.class);
		// An Application context has no task of its own, so NEW_TASK is needed; CLEAR_TASK drops
		// the activities already in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.startActivity(intent);
	}

	public void quit() {
		onDestroy();
		// Loops over a copy, so the lifecycle callback that removes a destroyed activity cannot
		// change the list during the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// Ends the process at once, without waiting for the finished activities to be destroyed.
		Process.killProcess(Process.myPid());
	}

	/**
	 * E.g. 1590 gives "1 day 2 hours 30 min", 0 gives "0 min".
	 */
	public static String getHumanDurationOf(int minutes) {
		// For 1590: days = 1590 / 1440 = 1, hours = 26 % 24 = 2, mins = 30.
		int days = minutes / (24 * 60);
		int hours = minutes / 60 % 24;
		int mins = minutes % 60;
		StringBuilder result = new StringBuilder();
		if (days > 0) {
			result.append(days).append(days == 1 ? " day " : " days ");
		}
		if (hours > 0) {
			result.append(hours).append(hours == 1 ? " hour " : " hours ");
		}
		// Negative input gives 0 days and 0 hours, so this branch prints the negative minutes,
		// e.g. -5 gives "-5 min".
		if (mins > 0 || result.length() == 0) {
			result.append(mins).append(" min");
		}
		// trim removes the space left after the day or hour part when no minutes follow, e.g. 60
		// gives "1 hour".
		return result.toString().trim();
	}

	/**
	 * Made on the first call and reused; onDestroy stops it only if it has been made.
	 */
	public LocationHandler getLocationHandler() {
		if (locationHandler == null) {
			locationHandler = new LocationHandler(this);
		}
		return locationHandler;
	}

	public AlarmNotification getAlarmNotification() {
		if (alarmNotification == null) {
			alarmNotification = new AlarmNotification(this);
		}
		return alarmNotification;
	}

	public ParkingTimer getParkingTimer() {
		if (parkingTimer == null) {
			parkingTimer = new ParkingTimer();
		}
		return parkingTimer;
	}
}
