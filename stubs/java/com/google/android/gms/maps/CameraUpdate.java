/*
 * Stand-in for the Google Maps CameraUpdate: a small working replacement written for this
 * project, because Play services cannot be had from Maven Central. The app only passes it on.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either a target with a zoom level, or bounds with a padding in pixels.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    String describe() {
        if (bounds != null) {
            return "Camera: bounds " + bounds.southwest.latitude + ", " + bounds.southwest.longitude
                    + " to " + bounds.northeast.latitude + ", " + bounds.northeast.longitude
                    + ", padding " + padding;
        }
        return "Camera: " + target.latitude + ", " + target.longitude + ", zoom " + zoom;
    }
}
