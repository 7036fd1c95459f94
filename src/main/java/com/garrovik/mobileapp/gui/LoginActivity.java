/*
 * Runs the sign-in screen. On creation it checks that the Google Play security provider and a
 * TLSv1.2 context are available, and quits through a blocking dialog if either is missing. It then
 * shows the splash screen until it has been agreed, and insists on removing an older package
 * before it builds the form. Once the form is ready it restores remembered credentials and may
 * offer fingerprint sign-in when a stored password, enrolled fingerprints and the remember-me
 * toggle all line up. Both sign-in paths go through login, which requires location permissions and
 * hands the credentials to the login manager; the manager's delegate saves preferences and opens
 * the main screen once the session holds a token. Sub-screens for permissions, registration and
 * uninstall report back through onActivityResult, keyed by the request-code constants.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.activeandroid.util.SQLiteUtils;
import com.velrera.commons.gui.PermissionsManager;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.garrovik.mobileapp.Garrovik;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.RateItem;
import com.garrovik.mobileapp.utils.AlarmNotification;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.utils.data.DatabaseUtil;
import com.garrovik.mobileapp.webservice.LoginManager;
import com.garrovik.mobileapp.webservice.Session;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

public class LoginActivity extends Activity {

    /**
     * Built once in initManagers; login does nothing while it is still null, that is, before
     * createRoutines has run.
     */
    private LoginManager loginManager;

    private EditText emailEdtx, passwordEdtx;
    private TextView forgotPasswordTxtv, rememberMeTxtv;
    private Button registerBtn, signInBtn, aboutBtn;
    private View biometricsBtn;

    private ToggleButton rememberMeToggle;
    /**
     * Assigned in continueLogin; readPreference, savePreference and performBiometricsAuth all read
     * it, so they must run after that point.
     */
    private Preferences preferences;

    /**
     * Filled lazily by getDatabaseUtil and savePreference, only when a different user signs in.
     */
    private DatabaseUtil databaseUtil;
    private Garrovik application;
    /**
     * The fingerprint prompt currently shown, or null; kept so that fingerprint success, failure
     * and a successful server login can dismiss it through close_biometrics_ask_dialog.
     */
    private AlertDialog biometrics_ask_dialog;

    /**
     * Created lazily by isBiometricsAvailable; performBiometricsAuth reaches authenticate only
     * after that check has run, so it is non-null there.
     */
    private FingerprintManagerCompat fingerprintManager = null;

    /**
     * Request codes for startActivityForResult; the values are distinct so that onActivityResult
     * can tell which sub-screen is returning.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 2;
    private static final int UNINSTALL_OBSOLETE_PACKAGE_REQUEST_CODE = 1;
    private static final int FINGERPRINT_PERMISSION_CODE = 3;
    private static final int REGISTRATION_REQUEST_CODE = 108;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the layout while the security checks run; initControls inflates it again later,
        // replacing these views.
        setContentView(R.layout.login_layout);

        // The whole start-up chain hangs off this call: continueLogin, and through it the form
        // setup, runs only when both security checks pass.
        updateSecurityContext();
    }

    private void continueLogin(){
        // Must exist before ensurePackageDependency, because the form setup and the fingerprint
        // logic both read it.
        preferences = new Preferences(this);

        //Show Splash screen until it has been agreed
        if (!preferences.getBoolean("splash_agreed", false)){
            // Started without waiting for a result, so the start-up below continues underneath the
            // splash screen.
            startActivity(new Intent(this, SplashActivity.class));
        }

        ensurePackageDependency();
    }

    private void updateSecurityContext(){

        // Stays true only if neither the provider install nor the TLS context creation throws.
        boolean isSecure = true;

        try {
            // Updates the security provider through Google Play services; a repairable error also
            // posts the platform's fix-it notification before the quit dialog appears.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e)
        {
            GoogleApiAvailability.getInstance().showErrorNotification(this, e.getConnectionStatusCode());
            isSecure = false;
        } catch (GooglePlayServicesNotAvailableException e)
        {
            isSecure = false;
        }

        if(!isSecure){

            // Not cancelable, so the only way out is OK, which quits the application.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Error")
                    .setIcon(android.R.drawable.stat_sys_warning)
                            .setMessage("Google Play services not available. Please fix this to start using the application")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Garrovik.getRunningInstance().quit();
                                }
                            })
                            .show();
        }
        else{
            try{
                // Initialising with nulls uses the default key managers, trust managers and random
                // source; creating an engine confirms that the context is usable.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            }catch (NoSuchAlgorithmException|KeyManagementException ex){
                ex.printStackTrace();
                isSecure = false;

                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setMessage("SSL security error. Please check Google Play services and Internet connection availability")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Garrovik.getRunningInstance().quit();
                            }
                        })
                        .show();
            }
            // isSecure can turn false here only through the catch above, whose own dialog quits
            // instead of continuing.
            if(isSecure)
                continueLogin();
        }
    }

    private void performBiometricsAuth()
    {

        // Hidden while a prompt is attempted; it reappears only when the user cancels the failure
        // dialog.
        biometricsBtn.setVisibility(View.GONE);

        final String pwd = preferences.getString("password");

        // The stored password is an empty string when remember-me was off at the last successful
        // login (see savePreference), so no prompt appears then. The && also makes
        // isBiometricsAvailable, which creates fingerprintManager, run before authenticate.
        if (!pwd.trim().isEmpty() && isBiometricsAvailable()) {
            if (rememberMeToggle.isChecked()) {
                final CancellationSignal cancellationSignal = new CancellationSignal();
                // No crypto object, flags 0 and a null handler; the cancellation signal is shared
                // with the dialog below, so its Cancel button stops the sensor from listening.
                fingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        super.onAuthenticationError(errMsgId, errString);
                        biometricsFailedDialogue(errString.toString());
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        super.onAuthenticationHelp(helpMsgId, helpString);
                        Toast.makeText(LoginActivity.this, helpString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        close_biometrics_ask_dialog();
                        // Signs in with the stored password rather than the text field's contents.
                        login(pwd);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // An unrecognised touch closes the prompt and offers retry or cancel
                        // through the same dialog used for errors.
                        biometricsFailedDialogue(getResources().getString(R.string.fingerprint_auth_fail));
                    }
                }, null);

                biometrics_ask_dialog = new AlertDialog.Builder(this).setCancelable(false)
                        .setTitle(R.string.fingerprint_authentication)
                        .setMessage(R.string.please_touch_sensor).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                cancellationSignal.cancel();
                                // Cleared so that later calls to close_biometrics_ask_dialog skip
                                // the already closed dialog.
                                biometrics_ask_dialog = null;
                            }
                        }).create();
                biometrics_ask_dialog.show();
            }
        }
    }

    private void biometricsFailedDialogue(String errorText)
    {
        // The prompt is removed first so that the failure dialog does not stack on top of it.
        close_biometrics_ask_dialog();
        // Avoids showing a dialog on an activity that is already closing down.
        if(!isFinishing()) {
            new AlertDialog.Builder(this).setTitle(R.string.authentication_error)
                    .setMessage(errorText).setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry starts a new authenticate call and a new prompt, re-checking
                            // the stored password and the toggle.
                            performBiometricsAuth();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            biometricsBtn.setVisibility(View.VISIBLE);
                            // Cancel gives the user the fingerprint button back and an empty
                            // password field for manual entry.
                            passwordEdtx.setText("");
                        }
                    }).show();
        }
    }

    private void close_biometrics_ask_dialog(){
        if(!isFinishing()){
            // Dismiss errors are only logged, and the reference is cleared either way, so a second
            // call does nothing.
            if(biometrics_ask_dialog!=null){
                try{
                    biometrics_ask_dialog.dismiss();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                biometrics_ask_dialog = null;
            }
        }
    }

    private boolean compulsoryPermissionsGranted(){
        // Both coarse and fine location must be granted; either one missing sends login to the
        // permission screen.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requireCompulsoryPermissions(){

            // The permissions and messages travel as extras; onActivityResult quits the
            // application on any result other than RESULT_OK for this request code.
            Intent intent = new Intent(this, PermissionsManager.class);
            intent.putExtra("LIST", new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION});
            intent.putExtra("RATIONALE_MESSAGE", "garroVik+ needs your location information to display parking zones near you.");
            intent.putExtra("DISABLE_MESSAGE", "garroVik+ needs your location information to display parking zones near you.  Please grant access in your phone's settings.");
            intent.putExtra("QUIT_ON_REJECT", true);
            intent.putExtra("APPLICATION_ID", "com.garrovik.mobileapp");

            startActivityForResult(intent, LOCATION_PERMISSIONS_REQUEST_CODE);
    }

    private void createRoutines() {
        // Controls must exist before readPreference writes the stored email and password into
        // them.
        initControls();

        readPreference();

        initManagers();

        refreshRememberMeToggle();

        try{
            // Empties the rate items table each time the form is set up; a failure is only logged,
            // so start-up continues.
            SQLiteUtils.execSql("Delete From " + RateItem.getTableName());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * True when the device has a fingerprint sensor and at least one fingerprint enrolled; false
     * if either is missing.
     */
    private Boolean isBiometricsAvailable()
    {

        if(fingerprintManager == null) {
            fingerprintManager = FingerprintManagerCompat.from(this);
        }

        if (! fingerprintManager.isHardwareDetected())
        {
            return false;
        }
        else
        {
            return fingerprintManager.hasEnrolledFingerprints();
        }
    }

    private void setupBiometricsAuth()
    {
        biometricsBtn = findViewById(R.id.biometrics_icon_button);
        // Starts hidden; performBiometricsAuth is tried automatically first, and the button is
        // shown only after a cancelled failure dialog.
        biometricsBtn.setVisibility(View.GONE);

        biometricsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBiometricsAuth();
            }
        });


        if(isBiometricsAvailable())
        {
            // With the permission already granted, only the remember-me label changes; the button
            // itself stays hidden.
            if(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT)) {

                rememberMeTxtv.setText(R.string.remember_me_finger_auth);
            }
            else
            {

                // Below Android M no request is made here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(this, PermissionsManager.class);
                    intent.putExtra("LIST", new String[]{android.Manifest.permission.USE_FINGERPRINT});
                    intent.putExtra("RATIONALE_MESSAGE", "Biometrics permissions required for sign in protection");

                    // The result re-runs this method whatever its result code, so the label is
                    // updated if the permission is now granted.
                    startActivityForResult(intent, FINGERPRINT_PERMISSION_CODE);
                }
            }
        }
    }

    private void initManagers() {

        // Built only once per activity instance, together with its delegate.
        if (loginManager == null) {

            loginManager = new LoginManager(this);
            loginManager.setDelegate(new RequestManager.Delegate() {

                @Override
                public void managerResult(HashMap<String, Object> result) {

                    Session session = Session.getInstance();

                    // With no session object at all, this screen ends without opening the main
                    // one.
                    if (session == null) {
                        finish();
                    } else {

                        //Successful login
                        if (session.token != null && !session.token.isEmpty()) {
                            // Runs before navigation so the remember-me choice and email are
                            // stored; it also wipes the previous user's data when the email
                            // changed.
                            savePreference();

                            // The session keeps the email as typed in the field.
                            session.login = emailEdtx.getText().toString();

                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);

                            close_biometrics_ask_dialog();
                            finish();
                        }

                        // Reached whether or not a token arrived, so the sign-in button becomes
                        // clickable again after a response without a token.
                        setUnBlockControls();
                    }
                }

                @Override
                public void managerError(String errorText, String errorDetail) {
                    // A null or empty error text shows no toast, but the controls are still
                    // unblocked.
                    if (errorText != null && errorText.length() > 0)
                        Toast.makeText(LoginActivity.this, errorText, Toast.LENGTH_LONG).show();
                    setUnBlockControls();
                }

            });
        }
    }

    private void initControls() {

        // Re-inflates the layout; the lookups below bind to these fresh views, not to the ones
        // shown during the security checks.
        setContentView(R.layout.login_layout);
        TextView youNeedSignUpTxtv = findViewById(R.id.you_need_signup);

        registerBtn = findViewById(R.id.register_btn);

        emailEdtx = findViewById(R.id.email_edtx);
        passwordEdtx = findViewById(R.id.password_edtx);
        forgotPasswordTxtv = findViewById(R.id.forgot_password_txtv);
        rememberMeToggle = findViewById(R.id.remember_me_toggle);
        signInBtn = findViewById(R.id.sign_in_btn);
        rememberMeTxtv = findViewById(R.id.remember_me_txtv);
        aboutBtn = findViewById(R.id.about_btn);

        // In debug mode the sign-up hint is replaced with a red notice naming the server whose
        // credentials apply.
        if(Garrovik.isDebugMode()){
            youNeedSignUpTxtv.setTextColor(Color.RED);
            youNeedSignUpTxtv.setText(String.format("THIS IS DEBUG MODE. Use credentials for: %s", Garrovik.getServerUri()));
        }

        rememberMeTxtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label flips the toggle by hand and then restyles it, just as tapping
                // the toggle itself does.
                rememberMeToggle.setChecked(!rememberMeToggle.isChecked());
                refreshRememberMeToggle();
            }
        });

        rememberMeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshRememberMeToggle();
            }
        });

        signInBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the typed password, whereas the fingerprint path passes the stored one.
                login(passwordEdtx.getText().toString());
            }
        });

        aboutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Registration can return the new email and password as extras, which
                // onActivityResult uses to sign in straight away.
                startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
            }
        });

        forgotPasswordTxtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case REGISTRATION_REQUEST_CODE:

                // All three conditions are needed; otherwise returning from registration changes
                // nothing.
                if(resultCode == RESULT_OK && data.hasExtra("MAIL_EXTRA") && data.hasExtra("PSWD_EXTRA")){

                    String mail = data.getStringExtra("MAIL_EXTRA");
                    String pswd = data.getStringExtra("PSWD_EXTRA");

                    emailEdtx.setText(mail);
                    passwordEdtx.setText(pswd);
                    // Checked so that savePreference keeps the new password after a successful
                    // login.
                    rememberMeToggle.setChecked(true);
                    refreshRememberMeToggle();

                    login(passwordEdtx.getText().toString());
                }

                break;
            case FINGERPRINT_PERMISSION_CODE:
                setupBiometricsAuth();

                break;
            case LOCATION_PERMISSIONS_REQUEST_CODE:

                //quit the application
                if(resultCode != RESULT_OK){
                    // Any result other than RESULT_OK closes the prompt, finishes and quits; on
                    // RESULT_OK nothing more happens here, so the user signs in by tapping again.
                    close_biometrics_ask_dialog();
                    finish();
                    Garrovik.getRunningInstance().quit();
                }
                break;
            case UNINSTALL_OBSOLETE_PACKAGE_REQUEST_CODE:
                // Checks the older package again: if it is still installed the dialog reappears,
                // otherwise form setup proceeds.
                ensurePackageDependency();
                break;
        }
    }

    private void refreshRememberMeToggle() {
        if (rememberMeToggle.isChecked()) {
            // Checked: 20 px right padding and white text; unchecked: 20 px left padding and gray
            // text, each with a matching shadow colour.
            rememberMeToggle.setPadding(0, 0, 20, 0);
            rememberMeToggle.setTextAppearance(this, R.style.text_white);

            rememberMeToggle.setShadowLayer(1f, 1f, 1f, ContextCompat.getColor(this, R.color.white_shadow));

        } else {
            rememberMeToggle.setPadding(20, 0, 0, 0);
            rememberMeToggle.setTextAppearance(this, R.style.text_gray);

            rememberMeToggle.setShadowLayer(1f, 1f, 1f, ContextCompat.getColor(this, R.color.gray_shadow_color));
        }
    }

    private void login(String p_password) {

        //assure compulsory permissions first
        if(compulsoryPermissionsGranted()){
            // A null manager means the form has not been set up yet, and the call is dropped.
            if (loginManager != null) {

                HashMap<String, String> parameters = new HashMap<String, String>();

                parameters.put("login", emailEdtx.getText().toString());
                parameters.put("password", p_password);

                // The sign-in button stays unclickable until the delegate reports a result or an
                // error.
                setBlockControls();

                loginManager.request(parameters);
            }
        }
        else{
            requireCompulsoryPermissions();
        }
    }

    private void readPreference() {

        // The fields are filled only when remember-me was stored as true; otherwise they keep
        // their layout defaults.
        boolean rememberMe = preferences.getBoolean("remember_me");

        rememberMeToggle.setChecked(rememberMe);

        if (rememberMe) {
            emailEdtx.setText(preferences.getString("login"));
            passwordEdtx.setText(preferences.getString("password"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible, removing the alarm notification.
        destroyNotification();
    }

    private void destroyNotification() {
        //Get an instance of NotificationManager//

        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notifyManager != null)
            notifyManager.cancel(AlarmNotification.NOTIF_ID);
    }

    private DatabaseUtil getDatabaseUtil(){
        if (databaseUtil == null) {
            databaseUtil = new DatabaseUtil(this);
        }
        return databaseUtil;
    }

    private void savePreference() {

        boolean rememberMe = rememberMeToggle.isChecked();
        preferences.putBoolean("remember_me", rememberMe);
        String email = emailEdtx.getText().toString();
        // Stores the password only when remember-me is checked, and an empty string otherwise,
        // which in turn disables the fingerprint prompt next time.
        String password = rememberMe ? passwordEdtx.getText().toString() : "";

        // A different email from the stored one (stored login A, entered login B, so compareTo is
        // non-zero) clears the previous user's tables and stored card info before the new login is
        // saved.
        if (preferences.getString("login").compareTo(email) != 0) {

            if (application == null) {
                application = (Garrovik) getApplication();
            }
            getDatabaseUtil().clearTablesForUser(application);

            preferences.putString("card_info", "");

        }
        preferences.putString("login", email);
        preferences.putString("password", password);
    }

    private void setBlockControls() {
        signInBtn.setClickable(false);
    }

    private void setUnBlockControls() {

        signInBtn.setClickable(true);
    }

    //region Package Dependency Logic

    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean isInstalled;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    private void ensurePackageDependency(){

        //ask for removal of the deprecated package before continuing
        if(isAppInstalled("com.radicalcomputing.garrovik")){

            // The dialog offers no way to skip removal: OK and cancel both open the uninstall
            // screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDeprecatedApplicationRemoval();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    confirmDeprecatedApplicationRemoval();
                }
            });
            builder.setTitle(R.string.application_deprication_title);
            builder.setMessage(R.string.package_deprication_message);
            builder.setCancelable(false).create().show();
        }
        else{
            // The form is built first, then the fingerprint label and permission are set up, and
            // finally a fingerprint prompt is attempted.
            createRoutines();

            setupBiometricsAuth();

            performBiometricsAuth();
        }
    }

    private void confirmDeprecatedApplicationRemoval() {

        Uri packageUri = Uri.parse("package:com.radicalcomputing.garrovik");
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);

        // The uninstall screen's result comes back under UNINSTALL_OBSOLETE_PACKAGE_REQUEST_CODE,
        // which re-runs ensurePackageDependency whether or not removal happened.
        startActivityForResult(uninstallIntent, UNINSTALL_OBSOLETE_PACKAGE_REQUEST_CODE);
    }

    //endregion

}
