// Stand-in for Google Play services' maps CameraUpdate: a plain stand-in (not the real library). Made by
// CameraUpdateFactory; it sets the camera target and/or zoom of the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;   // null: keep the map's target
    private final Float zoom;      // null: keep the map's zoom

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    void applyTo(GoogleMap map) {
        if (target != null) {
            map.target = target;
        }
        if (zoom != null) {
            map.zoom = zoom;
        }
    }
}
