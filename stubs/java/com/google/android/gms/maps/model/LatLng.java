/*
 * Stand-in for the Google Maps LatLng: a small working replacement written for this project,
 * because Play services cannot be had from Maven Central. Only the members the app uses are
 * provided.
 */
package com.google.android.gms.maps.model;

/**
 * A geographic point in degrees. As in the real class, the latitude is clamped to [-90, 90] and
 * the longitude is wrapped into [-180, 180).
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        if (-180.0 <= longitude && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    }
}
