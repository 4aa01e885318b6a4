// Stand-in for Google Play services' GoogleMap: a plain stand-in (not the real library). Nothing is drawn;
// the map only remembers its camera target and zoom and whether the my-location layer is on. Camera moves
// take effect at once (an animation is the same as a move).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    // Written by CameraUpdate (same package); no getters, the app never reads them.
    LatLng target = new LatLng(0, 0);
    float zoom = 2f;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only recorded here; the real map throws SecurityException when the app lacks location
        // permission.
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        update.applyTo(this);
    }

    public void animateCamera(CameraUpdate update) {
        update.applyTo(this);
    }
}
