/*
 * Posts parking expiry notifications for the first active parking and keeps one wake-up alarm
 * pending for it. startParking cancels this instance's earlier alarm, then getTriggerAtTime picks
 * the next moment: the warning time (end minus the saved lead time) while that is still ahead,
 * else the end time itself, else nothing. The alarm broadcast returns to onReceive, which
 * initialises from the given context, posts the notification through notify and reschedules; a
 * boot broadcast only reschedules. The lead time travels in an intent extra, so notify can tell
 * the warning apart from the expired message.
 */
package com.garrovik.mobileapp.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.ActiveParking;
import com.garrovik.mobileapp.gui.LoginActivity;

public class AlarmNotification extends BroadcastReceiver {
	public static final String NOTIFICATION_CHANNEL_ID = "mPay";   //for 26 version
	/**
	 * One fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIF_ID = 110;

	/**
	 * Set on the alarm intent and matched in onReceive to tell alarm broadcasts from boot ones.
	 */
	private static final String ALARM_MANAGER_ACTON = "ALARM_MANAGER_ACTON";
	/**
	 * Extra holding the lead time in ms, or -1 for the alarm at the end time.
	 */
	private static final String EXPIRATION_TIME = "EXPIRATION_TIME";

	private Context context;
	private Preferences preferences;
	private AlarmManager alarmManager;
	private Intent intent;
	private PendingIntent pendingIntent;

	public AlarmNotification() {}

	public AlarmNotification(Context context) {
		initAlarmNotification(context);
	}

	private void initAlarmNotification(Context context) {
		this.context = context;

		// The null checks keep the preferences, manager and intent built by the first call; only
		// the context is replaced each time.
		if (preferences == null) preferences = new Preferences(context);
		if (alarmManager == null) alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (intent == null) {
			intent = new Intent(context, AlarmNotification.class);
			intent.setAction(ALARM_MANAGER_ACTON);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();

		if (action == null) return;

		if (action.compareToIgnoreCase(ALARM_MANAGER_ACTON) == 0) {
			initAlarmNotification(context);

			// Shows the warning, then schedules the next alarm: the final one at the end time, or
			// none once that has passed. Only this branch needs the extras; a boot broadcast has none.
			if (bundle != null && bundle.containsKey(EXPIRATION_TIME)) {
				notify(bundle.getLong(EXPIRATION_TIME));
				startParking();
			}
		} else if (action.compareToIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == 0) {
			initAlarmNotification(context);
			startParking();
		}
	}

	private void notify(long expiration) {
		if (context == null) return;

		// Example: a lead time of 900000 ms gives 15 minutes and the "will expire" text; the -1
		// sent with the end-time alarm divides to 0 and gives the "expired" text.
		long min = expiration / (1000 * 60);
		ActiveParking parking = ActiveParking.getFirst();
		String state = "";
		String plate = "";

		if (parking != null) {
			state = parking.licenseState == null ? "" : parking.licenseState;
			plate = parking.licensePlate == null ? "" : parking.licensePlate;
		}

		String tickerText;
		String contentText;

		if (min > 0) {
			tickerText = String.format(context.getString(R.string.parking_will_expire), state, plate, min);
			contentText = tickerText;
		} else {
			tickerText = String.format(context.getString(R.string.parking_is_expired), state, plate);
			contentText = tickerText;
		}

		Intent notifyIntent = new Intent(context, LoginActivity.class);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		context.getResources().getDrawable(R.drawable.about_faq_button);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.app_icon)
				.setTicker(tickerText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(contentText);

		// From Android O a notification must name a channel; the channel is created on first use
		// and looked up afterwards.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
			if (channel == null) {
				channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "garroVik+ Notifications", NotificationManager.IMPORTANCE_HIGH);
				nm.createNotificationChannel(channel);
			} else {
				channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
			}
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}

		Notification notification;
		// build() exists from Jelly Bean; older versions use getNotification().
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();

		} else {
			notification = builder.getNotification();
		}

		// Sound and vibration come from the system defaults, added to the built notification.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		nm.notify(NOTIF_ID, notification);
	}

	public void startParking() {
		// Cancelling first leaves at most one alarm from this instance pending.
		stopParking();

		if (alarmManager != null) {
			long triggerAtTime = getTriggerAtTime();

			// With -1 no alarm is set, which ends the chain once the end time has passed.
			if (triggerAtTime > 0) {
				// FLAG_UPDATE_CURRENT writes the extra just put on intent into any matching
				// pending intent.
				pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
			}
		}
	}

	public void stopParking() {
		if (alarmManager != null && pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Returns the next alarm time in epoch ms, or -1, and as a side effect puts the matching extra
	 * on intent, so it must run before the pending intent is built. Example: end at 10:00 with a
	 * 15-minute lead: before 9:45 it returns 9:45 with extra 900000; from 9:45 to 10:00 it returns
	 * 10:00 with -1; later it returns -1. It also gives -1 with no parking, no end time or a lead
	 * time of zero or less.
	 */
	private long getTriggerAtTime() {
		ActiveParking parking = ActiveParking.getFirst();

		if (parking != null && parking.endedAt > 0 && preferences != null) {
			long expirationTime = preferences.getExpirationTime();

			if (expirationTime > 0) {
				long now = System.currentTimeMillis();
				long startTime = parking.endedAt - expirationTime;

				if (now < startTime) {
					intent.putExtra(EXPIRATION_TIME, expirationTime);
					return startTime;
				} else if (now < parking.endedAt) {
					intent.putExtra(EXPIRATION_TIME, -1);
					return parking.endedAt;
				}
			}
		}

		return -1;
	}
}
