/*
 * Fetches the terms and conditions text through SettingsManager and shows it in a scrollable
 * TextView. On success the delegate sets the text; on failure it shows any non-empty error as a
 * toast and closes the screen.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.webservice.SettingsManager;

import java.util.HashMap;

public class TermsConditionsActivity extends Activity {

	private TextView termsConditionsTxtv;
	private SettingsManager settingsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.terms_and_cond_layout);
		
		termsConditionsTxtv = findViewById(R.id.terms_and_conditions_txtv);
		termsConditionsTxtv.setMovementMethod(new ScrollingMovementMethod());
		
		if(settingsManager == null){
			settingsManager = new SettingsManager(getApplicationContext());
			settingsManager.setDelegate(new RequestManager.Delegate(){
				@SuppressWarnings("unchecked")
				@Override
				public void managerResult(HashMap<String, Object> result) {
					// The text is taken from the result map under the same key that was passed to
					// request().
					termsConditionsTxtv.setText((String) result.get("terms_and_conditions"));
				}
				@Override
				public void managerError(String error, String errorNo) {
					if(error != null && error.length() > 0)
						Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
					// finish() runs even when the error text is empty, so a failed load never
					// leaves a blank terms screen open.
					finish();
				}
			});
		}
		
		settingsManager.request("terms_and_conditions");		
	}
	
	
}
