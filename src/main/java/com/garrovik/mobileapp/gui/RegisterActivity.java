/*
 * Collects account, phone and licence-plate details from a registration form, checks them locally,
 * and submits them through a NewUserManager request. A click on the register button runs the
 * checks, builds a parameter map and disables the button. The manager's delegate later either
 * finishes the activity with RESULT_OK and the entered email and password as extras, or shows the
 * error reason. In both cases the button becomes clickable again. Views are looked up in
 * initControls before initManagers runs, and the delegate reads those same fields when a result
 * arrives.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.State;
import com.garrovik.mobileapp.webservice.NewUserManager;

import java.util.HashMap;

public class RegisterActivity extends Activity {

    private EditText emailEdtx;
    private EditText passwordEdtx;
    private EditText passwordRetypeEdtx;
    private EditText firstNameEdtx;
    private EditText lastNameEdtx;
    private EditText mobilePart1Edtx;
    private EditText mobilePart2Edtx;
    private EditText mobilePart3Edtx;
    private EditText licencePlateEdtx;
    private EditText licenceStateEdtx;
    private EditText licenceNicknameEdtx;
    private Button registerBtn;


    /**
     * Created once in initManagers; registerAccount sends nothing while it is null.
     */
    private NewUserManager newUserManager;

    /**
     * Result extra keys that carry the typed password and email back to the activity that started
     * this one for a result.
     */
    public static final String PSWD_EXTRA = "PSWD_EXTRA";
    public static final String MAIL_EXTRA = "MAIL_EXTRA";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_layout);

        initControls();

        initManagers();
    }


    @SuppressWarnings("deprecation")
    private void initManagers() {

        // The null check stops a second call from replacing the manager and its delegate.
        if (newUserManager == null) {

            newUserManager = new NewUserManager(this);

            newUserManager.setDelegate(new RequestManager.Delegate() {

                @Override
                public void managerResult(final HashMap<String, Object> result) {

                    // A null result skips the success path but still falls through to unblock the
                    // button, so the user can retry.
                    if (result != null) {

                        Toast.makeText(RegisterActivity.this, getString(R.string.registration_completed), Toast.LENGTH_LONG).show();

                        Intent intent = new Intent();
                        // The fields are read when the callback runs, so these are the values
                        // still in the form when the response arrives.
                        intent.putExtra(PSWD_EXTRA, passwordEdtx.getText().toString());
                        intent.putExtra(MAIL_EXTRA, emailEdtx.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    setUnBlockControls();
                }

                @Override
                public void managerError(final String reason, final String description) {

                    if (reason != null && reason.length() > 0) {
                        Toast.makeText(RegisterActivity.this, reason, Toast.LENGTH_LONG).show();
                    }

                    setUnBlockControls();
                }
            });
        }
    }

    private void setBlockControls() {
        // Stops further clicks while a request is pending, so a double tap cannot send two
        // registrations; both delegate callbacks undo this.
        registerBtn.setClickable(false);
    }

    private void setUnBlockControls() {
        registerBtn.setClickable(true);
    }


    private void initControls() {

        emailEdtx = findViewById(R.id.email_field);
        passwordEdtx = findViewById(R.id.password_field);
        passwordRetypeEdtx = findViewById(R.id.confirm_pass_field);
        firstNameEdtx = findViewById(R.id.first_name_field);
        lastNameEdtx = findViewById(R.id.last_name_field);
        mobilePart1Edtx = findViewById(R.id.phone_part_1_field);
        mobilePart2Edtx = findViewById(R.id.phone_part_2_field);
        mobilePart3Edtx = findViewById(R.id.phone_part_3_field);
        licencePlateEdtx = findViewById(R.id.licence_plate_field);
        licenceStateEdtx = findViewById(R.id.licence_state_field);
        licenceNicknameEdtx = findViewById(R.id.licence_nickname_field);

        registerBtn = findViewById(R.id.register_btn);

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerAccount();
            }
        });
    }

    private void registerAccount() {
        // Field completeness is checked first; the password match is only tested once every
        // required field is filled.
        boolean isOk = isFillAllFilds();
        if (isOk) {

            // compareTo returns 0 only for identical strings, compared character by character and
            // case-sensitively; for example "Abc1" and "abc1" do not match.
            isOk = passwordEdtx.getText().toString().compareTo(passwordRetypeEdtx.getText().toString()) == 0;

            if (isOk && newUserManager != null) {

                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("email", emailEdtx.getText().toString());
                params.put("password", passwordEdtx.getText().toString());
                params.put("firstname", firstNameEdtx.getText().toString());
                params.put("lastname", lastNameEdtx.getText().toString());
                // The three phone parts are joined with no separator, e.g. "555", "123" and "4567"
                // become "5551234567".
                params.put("phone_number",
                        mobilePart1Edtx.getText().toString() + mobilePart2Edtx.getText().toString() + mobilePart3Edtx.getText().toString());
                params.put("license_plate", licencePlateEdtx.getText().toString());
                params.put("license_state", licenceStateEdtx.getText().toString());
                params.put("license_nickname", licenceNicknameEdtx.getText().toString());

                setBlockControls();

                newUserManager.request(params);

            } else {

                Toast.makeText(this, "Invalid confirmation password. Please re-enter it.", Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, "Please verify the entered data.", Toast.LENGTH_LONG).show();
        }
    }


    private boolean isFillAllFilds() {

        // The nickname field is not part of this check, so it may be left empty. The state code
        // must be non-empty and also accepted by State.isCorrectState, which runs only when every
        // earlier test passes because && short-circuits.
        String stateCode = licenceStateEdtx.getText().toString();

        return !emailEdtx.getText().toString().isEmpty() &&
                !passwordEdtx.getText().toString().isEmpty() &&
                !passwordRetypeEdtx.getText().toString().isEmpty() &&
                !firstNameEdtx.getText().toString().isEmpty() &&
                !lastNameEdtx.getText().toString().isEmpty() &&
                !mobilePart1Edtx.getText().toString().isEmpty() &&
                !mobilePart2Edtx.getText().toString().isEmpty() &&
                !mobilePart3Edtx.getText().toString().isEmpty() &&
                !licencePlateEdtx.getText().toString().isEmpty() &&
                !stateCode.isEmpty() &&
                State.isCorrectState(stateCode);
    }
}
