/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: a small working
 * replacement written for this project, because Play services cannot be had from Maven Central.
 * Only the members the app uses are provided.
 */
package com.google.android.gms.common;

/**
 * Thrown when Play services is missing and cannot be repaired.
 */
public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, error code " + errorCode);
    }
}
