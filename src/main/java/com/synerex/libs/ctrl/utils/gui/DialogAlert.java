package com.synerex.libs.ctrl.utils.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a yes/no alert and reports the button pressed to the delegate.
 */
public class DialogAlert {

    // statics

    public enum Answer{ YES, NO};

    public interface Delegate {
        void onAnswer(Answer answer);
    }

    // variables

    private Context context;
    private String positiveText;
    private String negativeText;
    private Delegate delegate;

    // constructor

    public DialogAlert(Context ctx) {
        context = ctx;
        positiveText = "Ok";
        negativeText = "No";
    }

    // set/get for positive and negative button

    public void setPositiveText(String text) {
        positiveText = text;
    }

    public void setNegativeText(String text) {
        negativeText = text;
    }

    // public method

    //text: dialog content
    //title: dialog title
    //cancelable: true - dialog can be dismissed without pressing a button
    //showNegative: true - show negative button with negative text
    public boolean create(String text, String title, boolean cancelable, boolean showNegative) {
        // Showing a dialog on a finishing activity would fail, so false is returned and nothing is
        // shown.
        if(context == null || (context instanceof Activity && ((Activity)context).isFinishing())) {
            return false;
        }
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(text)
                .setTitle(title)
                .setCancelable(cancelable);

        // Add the buttons
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            // The delegate is read when clicked, so setDelegate may be called after create.
            public void onClick(DialogInterface dialog, int id) {
                if(delegate != null) {
                    delegate.onAnswer(Answer.YES);
                }
                // Cancel also dismisses; if the dialog has a cancel listener it runs as well.
                dialog.cancel();
            }
        });
        // A cancelable dialog closed by back or outside touch calls the delegate with no answer.
        if(showNegative) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (delegate != null) {
                        delegate.onAnswer(Answer.NO);
                    }
                    dialog.cancel();
                }
            });
        }

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        // 4. show dialog
        dialog.show();

        return true;
    }

    public boolean create(String text, boolean cancelable, boolean showNegative) {
        // An empty title is still set, unlike leaving the title out.
        return this.create(text, "", cancelable, showNegative);
    }

    // get /set

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
