/*
 * Shows one image passed in its launching intent, taken either from a file path or from a bitmap
 * parcel, with a cancel button that finishes the activity. When an image loads, the image view is
 * made visible and the no-content text is hidden. Otherwise both keep the visibility the layout
 * gives them.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrovik.mobileapp.R;

import java.io.File;

public class ImageViewerActivity extends Activity {

    public static final String IMAGE_EXTRA = "IMAGE_EXTRA";
    public static final String FILE_CONTENT_PATH_EXTRA = "FILE_CONTENT_PATH_EXTRA";

    private Button cancelBtn;
    private ImageView image;
    private TextView noContentTxtv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private void initViews(){

        setContentView(R.layout.image_viewer_activity);

        cancelBtn = findViewById(R.id.cancel_btn);
        image = findViewById(R.id.image);
        noContentTxtv = findViewById(R.id.no_content_txtv);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // The file path extra takes precedence: when it is present, the bitmap extra is never
        // examined, even if the path is empty or names no file.
        if(intent.hasExtra(FILE_CONTENT_PATH_EXTRA)) {
            String fileContentPath = intent.getStringExtra(FILE_CONTENT_PATH_EXTRA);
            if(fileContentPath != null && !fileContentPath.isEmpty()){
                File file = new File(fileContentPath);
                // A directory or a missing path fails this check and leaves the no-content state
                // in place.
                if(file.isFile() && file.exists()){
                    image.setImageURI(Uri.fromFile(file));
                    image.setVisibility(View.VISIBLE);
                    noContentTxtv.setVisibility(View.GONE);
                }
            }
        } else if(intent.hasExtra(IMAGE_EXTRA)) {
            Bitmap bitmap = intent.getParcelableExtra(IMAGE_EXTRA);
            if(bitmap != null){
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
                noContentTxtv.setVisibility(View.GONE);
            }
        }
    }
}
