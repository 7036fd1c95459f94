/*
 * Stand-in for Google Play services' ProviderInstaller: a small working replacement written for
 * this project, because Play services cannot be had from Maven Central. Only the members the app
 * uses are provided.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {

    /**
     * The real method patches the security provider from Play services. On this host the JVM's
     * own TLS provider is already current, so there is nothing to install and it always succeeds.
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
