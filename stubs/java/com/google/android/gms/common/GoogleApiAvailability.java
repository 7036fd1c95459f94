/*
 * Stand-in for Google Play services' GoogleApiAvailability: a small working replacement written
 * for this project, because Play services cannot be had from Maven Central. Only the members the
 * app uses are provided.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Play services here never needs repair, so there is nothing to tell the user.
     */
    public void showErrorNotification(Context context, int errorCode) {
    }
}
