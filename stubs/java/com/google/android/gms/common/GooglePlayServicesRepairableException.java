/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: a small working
 * replacement written for this project, because Play services cannot be had from Maven Central.
 * Only the members the app uses are provided.
 */
package com.google.android.gms.common;

/**
 * Thrown when Play services is present but needs an update or repair. The status code is the one
 * GoogleApiAvailability.showErrorNotification reports.
 */
public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
