// Stand-in for Google Play services' maps OnMapReadyCallback: a plain stand-in (not the real library).
// SupportMapFragment.getMapAsync calls it with the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
