/*
 * Shows a scrollable splash text fetched through SettingsManager and keeps the user on this screen
 * until they accept it. onCreate disables Agree and requests "splash_text"; the delegate fills in
 * the text and enables Agree when the result arrives. On error, a non-cancelable dialog offers
 * Retry, which repeats the same request, or Quit. Agree stores "splash_agreed" as true before
 * finishing, and onDestroy reads that flag to decide whether the whole app quits.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.webservice.SettingsManager;

import java.util.HashMap;

public class SplashActivity extends Activity {

	private TextView termsConditionsTxtv;
	private SettingsManager settingsManager;
	private Preferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = new Preferences(getApplicationContext());
		
		this.setContentView(R.layout.splash_layout);
		
		termsConditionsTxtv = findViewById(R.id.splash_txtv);
		termsConditionsTxtv.setMovementMethod(new ScrollingMovementMethod());
		
		final Button agreeBtn = findViewById(R.id.agreeSplashTerms);
		final Button quitBtn = findViewById(R.id.quitSplash);
		
		// Agree stays disabled until managerResult has filled in the text, so the user cannot
		// accept terms they have not been shown; Retry after an error leaves it disabled until a
		// later success.
		agreeBtn.setEnabled(false);
		
		if(settingsManager == null){
			settingsManager = new SettingsManager(getApplicationContext());
			settingsManager.setDelegate(new RequestManager.Delegate(){
				@SuppressWarnings("unchecked")
				@Override
				public void managerResult(HashMap<String, Object> result) {
					// The result map is expected to carry the text under the same key used in the
					// request, and the cast assumes a String value.
					termsConditionsTxtv.setText((String) result.get("splash_text"));
					agreeBtn.setEnabled(true);
				}
				@Override
				public void managerError(String error, String errorNo) {
					// A null or empty message is replaced, so the dialog never shows a blank body.
					if(error == null || error.length() <= 0)
						error = "Unknown error";
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this)
					.setIcon(android.R.drawable.stat_sys_warning)
						.setMessage(error)
						.setCancelable(false)
						.setTitle("Error").setPositiveButton(
								"Retry", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										settingsManager.request("splash_text");
									}
								}).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
					alertDialog.show();
				}
			});
			
		}
		
		settingsManager.request("splash_text");

		agreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is written before finish() so onDestroy, which runs afterwards, sees it
				// and does not quit the app.
				preferences.putBoolean("splash_agreed", true);
				finish();
			}
		});
		
		quitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any destroy without the flag quits the app, including Quit, the error dialog's Quit and
		// Back, but not a configuration change, which recreates the screen.
		boolean agreed = preferences.getBoolean("splash_agreed", false);
		if(!agreed && !isChangingConfigurations())
			Garrovik.getRunningInstance().quit();
	}

}
