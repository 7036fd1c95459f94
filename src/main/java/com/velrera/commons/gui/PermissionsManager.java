/*
 * Runs a screen that asks the user, one permission at a time, for each runtime permission named in
 * the launching intent's LIST extra, and reports the outcome to the caller as a result intent.
 * onCreate reads the extras, and requestNext walks the list, passing the first unsettled
 * permission to needRequestPermission, which shows a rationale dialog, asks the system directly,
 * or marks the permission held and loops back. The system's answer arrives in
 * onRequestPermissionsResult, which records it in processedPermissions and then either calls
 * requestNext again or, when a permission is refused for good, offers a dialog that opens the
 * app's settings page. Coming back from settings clears the recorded answers and starts the walk
 * over.
 */
package com.velrera.commons.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.velrera.commons.R;

import java.util.HashMap;

public class PermissionsManager extends Activity {

    /**
     * Outcome recorded for one permission; granted=false with rejected=false means it was denied
     * but may be asked again, so requestNext picks it up once more.
     */
    class ProcessResult {
        boolean granted;
        boolean rejected;

        ProcessResult(boolean granted, boolean rejected) {
            this.granted = granted;
            this.rejected = rejected;
        }
    }

    /**
     * Intent extra keys: the caller sets the messages, LIST, QUIT_ON_REJECT and APPLICATION_ID,
     * and reads PERMISSION_GRANTED and PERMANENTLY_REJECTED from the result.
     */
    public static final String DISABLE_MESSAGE = "DISABLE_MESSAGE";
    public static final String RATIONALE_MESSAGE = "RATIONALE_MESSAGE";
    public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    public static final String PERMANENTLY_REJECTED = "PERMANENTLY_REJECTED";
    public static final String SHOULD_QUIT_ON_PERMANENT_REJECT = "QUIT_ON_REJECT";
    public static final String APPL_ID = "APPLICATION_ID";
    public static final String LIST = "LIST";
    /**
     * Both codes are 1, but they reach different callbacks (onRequestPermissionsResult and
     * onActivityResult), so they never meet in one switch.
     */
    private static final int REQUEST_PERMISSION_ID = 1;
    private static final int SETTINGS_ACTIVITY_CODE = 1;

    private String rationaleMessage;
    private String disableMessage;

    /**
     * Keyed by permission name; a name missing from the map has not been asked yet in the current
     * pass.
     */
    private HashMap<String, ProcessResult> processedPermissions;
    private String[] list;
    private boolean shouldQuitOnPermanentDeny;
    /**
     * At most one dialog is kept here; each place that shows a new one dismisses the old one
     * first.
     */
    private AlertDialog currentDialog = null;
    private String applicationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processedPermissions = new HashMap<String, ProcessResult>();
        Intent intent = getIntent();
        // An empty list makes allGranted stay true and requestNext find nothing to ask, so the
        // screen ends with granted=true, rejected=false.
        list = new String[0];
        if (intent.hasExtra(LIST)) {
           list = intent.getStringArrayExtra(LIST);
        }

        rationaleMessage = null;
        if (intent.hasExtra(RATIONALE_MESSAGE)) {
            rationaleMessage = intent.getStringExtra(RATIONALE_MESSAGE);
        }

        disableMessage = null;
        if (intent.hasExtra(DISABLE_MESSAGE)) {
            disableMessage = intent.getStringExtra(DISABLE_MESSAGE);
        }

        shouldQuitOnPermanentDeny = false;
        if (intent.hasExtra(SHOULD_QUIT_ON_PERMANENT_REJECT)) {
            shouldQuitOnPermanentDeny = intent.getBooleanExtra(SHOULD_QUIT_ON_PERMANENT_REJECT, false);
        }

        // Package whose settings page the disable dialog opens; the APPL_ID extra overrides this
        // activity's own package.
        applicationId = getPackageName();
        if (intent.hasExtra(APPL_ID)) {
            applicationId = intent.getStringExtra(APPL_ID);
        }

        // Below Android M permissions are granted at install, so each one counts as held; from M
        // on each is checked with checkSelfPermission.
        boolean allGranted = true;
        for (String p : list) {
            allGranted = allGranted && (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            || checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
            );
        }

        if (allGranted) {
            finisWith(true, false);
        }

        setContentView(R.layout.permission_manager);

        requestNext();
    }

    /**
     * Picks the first list entry that is unasked, or asked but neither granted nor permanently
     * rejected, and hands it on; the return keeps only one request in flight.
     */
    private void requestNext() {
        for (String p : list) {
            if (!processedPermissions.containsKey(p)) {
                needRequestPermission(p);
                return;
            } else {
                ProcessResult r = processedPermissions.get(p);
                if (!r.granted && !r.rejected) {
                    needRequestPermission(p);
                    return;
                }
            }
        }

        // Reached only when every listed permission is settled; success is true only if all
        // recorded entries are granted, and rejected is true if any was refused for good.
        boolean success = true;
        boolean rejecte = false;

        for (String p : processedPermissions.keySet()) {
            ProcessResult r = processedPermissions.get(p);
            success = success && r.granted;
            rejecte = rejecte || r.rejected;
        }

        finisWith(success, rejecte);
    }

    /**
     * The result is always RESULT_OK here; the caller tells grant from refusal by the two boolean
     * extras.
     */
    private void finisWith(boolean success, boolean rejected) {
        Intent intent = new Intent();
        intent.putExtra(PERMISSION_GRANTED, success);
        intent.putExtra(PERMANENTLY_REJECTED, rejected);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void needRequestPermission(final String permission) {
        // Below M this is always false, so old platforms take the else branch and each permission
        // is recorded as granted without asking.
        boolean isDenied = !(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);

        if (isDenied) {
            // When the system says an explanation is due, the rationale dialog is shown first and
            // the real request waits for its OK button.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    shouldShowRequestPermissionRationale(permission)) {

                if (currentDialog != null)
                    currentDialog.dismiss();

                // Not cancelable, so the only way out is OK, which keeps the flow from stalling
                // with no request made.
                currentDialog = new AlertDialog.Builder(this)
                        .setMessage(rationaleMessage)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    requestPermissions(new String[]{permission}, REQUEST_PERMISSION_ID);
                                currentDialog = null;
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();

                currentDialog.show();

            } else {
                // No rationale needed, for example on the first ask, so the system prompt is shown
                // straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{permission}, REQUEST_PERMISSION_ID);
            }

        } else {
            // Reached when this permission is already held; it counts as granted and the rest of
            // the list is looked at.
            processedPermissions.put(permission, new ProcessResult(true, false));
            requestNext();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a still-open dialog so it is not left attached to a destroyed activity.
        if (currentDialog != null)
            currentDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings page: all earlier answers are dropped so every permission is
        // checked again, and ones the user turned on there now pass as held.
        if (requestCode == SETTINGS_ACTIVITY_CODE) {
            processedPermissions = new HashMap<String, ProcessResult>();
            requestNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSION_ID: {

                // An empty result array means the request was interrupted; every named permission
                // is marked refused for good so requestNext does not ask again.
                if (grantResults.length <= 0) {
                    for (String s : permissions) {
                        processedPermissions.put(s, new ProcessResult(false, true));
                    }
                    requestNext();
                } else {
                    boolean success = true;
                    boolean reject = false;

                    for (int i = 0; i < grantResults.length; i++) {

                        boolean g = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        // A denial counts as permanent when the system no longer wants a
                        // rationale, for example after "don't ask again"; a first plain denial
                        // still wants one, giving rejected=false and a later re-ask.
                        boolean r = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || !shouldShowRequestPermissionRationale(permissions[i]))
                                && !g;

                        processedPermissions.put(permissions[i], new ProcessResult(g, r));
                        success = success && g;
                        reject = reject || r;
                    }

                    // The settings dialog appears only if some permission failed, at least one for
                    // good, and the caller supplied a disable message; otherwise the walk simply
                    // goes on.
                    if (!success && reject && disableMessage != null) {

                        if (currentDialog != null)
                            currentDialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                .setMessage(disableMessage)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens this app's details page in system settings for the
                                        // package named by the APPL_ID extra, else this package; the
                                        // result comes back in onActivityResult under
                                        // SETTINGS_ACTIVITY_CODE.
                                        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + applicationId)), SETTINGS_ACTIVITY_CODE);
                                        currentDialog = null;
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false);

                        // With QUIT_ON_REJECT the negative button sets RESULT_CANCELED with no
                        // extras, letting the caller tell quitting apart from a normal result.
                        if (shouldQuitOnPermanentDeny) {
                            builder.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Log.i("KILL", "Killing now");

                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                        } else {

                            // Cancel closes the screen without setting a result in this handler.
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }

                        currentDialog = builder.create();

                        currentDialog.show();


                    } else {
                        // Granted or only softly denied: move on, and requestNext re-asks any soft
                        // denial.
                        requestNext();
                    }
                }

                break;
            }
        }
    }
}
