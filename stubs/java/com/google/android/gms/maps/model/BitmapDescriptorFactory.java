/*
 * Stand-in for the Google Maps BitmapDescriptorFactory: a small working replacement written for
 * this project, because Play services cannot be had from Maven Central. Only the members the app
 * uses are provided.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * The drawable is decoded when the marker is shown (BitmapFactory.decodeResource).
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
