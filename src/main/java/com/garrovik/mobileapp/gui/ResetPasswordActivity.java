/*
 * Requests a password reset for a typed email address. A click on the reset button first checks
 * that the address is non-empty and passes EmailValidator, showing a toast for each failure. It
 * then sends the email, a timestamp and a token hashed from that timestamp through
 * ResetPasswordManager. On success the delegate shows a confirmation naming the email and closes
 * the screen; on error it only shows the reason.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.synerex.libs.sys.utils.EmailValidator;
import com.synerex.libs.sys.utils.crypto.CryptoUtil;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.utils.DateFormatter;
import com.garrovik.mobileapp.webservice.ResetPasswordManager;

import java.util.HashMap;

public class ResetPasswordActivity extends Activity {

    private ResetPasswordManager resetPasswordManager;
    private Button resetBtn;
    private EditText emailEdtx;

    private EmailValidator emailValidator;

    /**
     * Suffix appended to the timestamp before hashing, so the token depends on both the time
     * string and this fixed text.
     */
    private static final String MPAY_2_PARK_MD5 = "-garrovik-md5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_password_layout);

        initControls();
        initManagers();
    }


    @SuppressWarnings("deprecation")
    private void initManagers() {

        // Guard so that repeated calls keep the first manager and its delegate.
        if (resetPasswordManager == null) {

            resetPasswordManager = new ResetPasswordManager(this);

            resetPasswordManager.setDelegate(new RequestManager.Delegate() {

                @Override
                public void managerResult(final HashMap<String, Object> result) {

                    // The email is read from the field when the callback runs and is substituted
                    // into the format string.
                    Toast.makeText(
                            ResetPasswordActivity.this,
                            String.format(getString(R.string.password_restoration), emailEdtx.getText().toString()),
                            Toast.LENGTH_LONG
                    ).show();

                    finish();
                }

                @Override
                public void managerError(final String reason, final String description) {

                    // A null or empty reason shows nothing; the screen stays open either way.
                    if (reason != null && reason.length() > 0) {
                        Toast.makeText(ResetPasswordActivity.this, reason, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }


    private boolean isValidEmail() {

        // An empty field fails at once with its own message, and the validator is never consulted.
        boolean result = emailEdtx.getText().toString().length() != 0;

        if (!result) {

            Toast.makeText(this, getString(R.string.please_fill_email), Toast.LENGTH_LONG).show();

        } else {

            // The validator is created on the first non-empty input and reused afterwards.
            if (emailValidator == null) {

                emailValidator = new EmailValidator();
            }

            if (!emailValidator.validate(emailEdtx.getText().toString())) {

                Toast.makeText(this, getString(R.string.email_is_invalid), Toast.LENGTH_LONG).show();
                result = false;
            }
        }

        return result;
    }

    private String getDateTimeTag() {

        // Formats the current device clock with this pattern. The same string is sent as the
        // datetime parameter and hashed into pwtoken, so both must come from one call.
        return DateFormatter.getTime(System.currentTimeMillis(), "yyyy-MM-dd hh:mm:ss");
    }


    private String getPwTokenTag(final String dateTimeTag) {

        // Hashes the given text with CryptoUtil under the "MD5" algorithm name; the caller passes
        // the timestamp plus the suffix constant.
        return CryptoUtil.getMd5(dateTimeTag, "MD5");
    }


    private void initControls() {

        resetBtn = findViewById(R.id.reset_btn);
        emailEdtx = findViewById(R.id.email_edtx);

        resetBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final boolean isValid = isValidEmail();

                if (isValid) {

                    // Nothing is sent when the manager was not created, and no message is shown in
                    // that case.
                    if (resetPasswordManager != null) {

                        final String dateTimeTag = getDateTimeTag();
                        final String pwToken = getPwTokenTag(dateTimeTag + MPAY_2_PARK_MD5);

                        final HashMap<String, String> params = new HashMap<String, String>();
                        params.put("action", "resetpass");
                        params.put("email", emailEdtx.getText().toString());
                        params.put("datetime", dateTimeTag);
                        params.put("pwtoken", pwToken);

                        resetPasswordManager.request(params);
                    }
                }
            }
        });
    }
}
