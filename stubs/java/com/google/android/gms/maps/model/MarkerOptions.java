/*
 * Stand-in for the Google Maps MarkerOptions: a small working replacement written for this
 * project, because Play services cannot be had from Maven Central. Only the members the app uses
 * are provided.
 */
package com.google.android.gms.maps.model;

/**
 * The settings a Marker is built from; each setter returns this object.
 */
public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
