// Stand-in for Google Play services' fused-location LocationListener: a plain stand-in (not the real
// library). The stand-in FusedLocationProviderApi calls it with each fix from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
