/*
 * Stand-in for the Google Maps UiSettings: a small working replacement written for this project,
 * because Play services cannot be had from Maven Central. Only the members the app uses are
 * provided.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final GoogleMap map;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.showStatus();
    }
}
