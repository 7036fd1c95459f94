/*
 * Collects the device log by running logcat and offers it, through a plain-text send intent, to
 * the support address from resources. The log is read in full before the chooser starts.
 */
package com.garrovik.mobileapp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.garrovik.mobileapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Mails the app's log to support.
 */
public class LogSender {

	private final Activity activity;

	public LogSender(Activity activity) {
		this.activity = activity;
	}

	public void sendLogToSupport() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email)});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " log");
		emailIntent.putExtra(Intent.EXTRA_TEXT, readLog());
		try {
			// If no app can take the intent, the stack trace is printed and nothing else happens.
			activity.startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private String readLog() {
		StringBuilder log = new StringBuilder();
		try {
			// -d dumps the current buffer and exits, so readLine reaches end of stream instead of
			// waiting for new lines; -v time puts a timestamp on each line.
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			// On failure the lines read so far are kept and the exception's text is appended, so
			// the mail still carries something.
			log.append(e.toString());
		}
		return log.toString();
	}
}
