/*
 * Stand-in for the Google Maps BitmapDescriptor: a small working replacement written for this
 * project, because Play services cannot be had from Maven Central. Only the members the app uses
 * are provided.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A marker image, kept as a drawable resource id and decoded when the marker is drawn.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    Bitmap decode(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }
}
