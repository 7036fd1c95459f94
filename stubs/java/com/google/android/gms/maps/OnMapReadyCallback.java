/*
 * Stand-in for the Google Maps OnMapReadyCallback: a small working replacement written for this
 * project, because Play services cannot be had from Maven Central.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
