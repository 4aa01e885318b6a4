// Stand-in for Google Play services' LocationServices: a plain stand-in (not the real library). API is the
// token handed to GoogleApiClient.Builder.addApi; FusedLocationApi hands requests on to Android's own
// LocationManager (see FusedLocationProviderApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
