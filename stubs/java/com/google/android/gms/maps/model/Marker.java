/*
 * Stand-in for the Google Maps Marker: a small working replacement written for this project,
 * because Play services cannot be had from Maven Central. Only the members the app uses are
 * provided, plus the constructor and getPosition/getIconBitmap that the stand-in GoogleMap needs
 * to draw it.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A marker placed on the map. Equality is identity: GoogleMap hands the very object addMarker
 * returned to the info window adapter and listener, so it works as a HashMap key.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    /**
     * Called by GoogleMap.addMarker only.
     */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * The decoded icon, or null when the marker uses the default icon.
     */
    public Bitmap getIconBitmap(Context context) {
        return icon == null ? null : icon.decode(context);
    }
}
