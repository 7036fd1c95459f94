/*
 * Wraps an AlertDialog.Builder whose body is a layout inflated once at construction. Callers fill
 * in views through getLayout, then finish and show the dialog through getBuilder.
 */
package com.synerex.libs.ctrl.utils.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class DialogAlertLayout {

    // variables

    private AlertDialog.Builder builder;
    private ViewGroup dialogView;

    // constructor

    public DialogAlertLayout(Context context, int layoutId) {
        builder = new AlertDialog.Builder(context);
        //get the dialog_layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the dialog becomes its container when shown.
        dialogView = (ViewGroup) inflater.inflate(layoutId, null);
        //set the dialog_layout
        builder.setView(dialogView);
    }

    public ViewGroup getLayout() {
        return dialogView;
    }

    public AlertDialog.Builder getBuilder() {
        return builder;
    }
}
