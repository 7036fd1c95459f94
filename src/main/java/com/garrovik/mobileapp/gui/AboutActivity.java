/*
 * Shows a static about screen whose single text view is made scrollable, so long text can be moved
 * through by touch inside its own bounds.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.garrovik.mobileapp.R;

public class AboutActivity extends Activity {

    private TextView aboutTxtv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        aboutTxtv = findViewById(R.id.about_txtv);
        aboutTxtv.setMovementMethod(new ScrollingMovementMethod());
    }

}
