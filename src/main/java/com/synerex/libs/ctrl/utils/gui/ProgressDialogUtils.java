/*
 * Holds at most one progress dialog. show closes any previous one before opening a new one with
 * the stored gravity, and isActive mirrors whether one is open.
 */
package com.synerex.libs.ctrl.utils.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;

public class ProgressDialogUtils {

    // variables

    private ProgressDialog progressDialog;
    private Context context;
    private int gravity;
    private boolean isActive;

    // constructor

    public ProgressDialogUtils(Context context) {
        this.context = context;
        gravity = Gravity.CENTER;
    }

    // public method

    public void show(CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        // case if called without dismiss
        // dismiss all before show
        dismiss();
        progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable);
        // Gravity is read at each show, so setGravity affects only dialogs shown afterwards.
        progressDialog.getWindow().setGravity(gravity);
        isActive = true;
    }

    public void dismiss() {
        // Can be called repeatedly or before any show; the flag is cleared either way.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isActive = false;
    }

    // get / set

    public boolean isActive() {
        return isActive;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

}
