// Stand-in for Google Play services' fused location provider: a plain stand-in (not the real library).
// There is no fusing: each request is handed on to Android's own android.location.LocationManager
// (obtained from the GoogleApiClient's context), on the GPS and/or network provider, and every
// android Location that manager delivers is forwarded to the app's gms LocationListener. Under
// Robolectric a test can therefore feed a fix through ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationStandIn";

    /** One platform listener per gms listener, with the manager it was registered on. */
    private final Map<LocationListener, Registration> registrations =
            new IdentityHashMap<LocationListener, Registration>();

    FusedLocationProviderApi() {
    }

    /**
     * Registers {@code listener} for fixes on every enabled provider among network and GPS. If neither is enabled it registers on those
     * that exist, so fixes flow once one is switched on. The fastest interval and the smallest
     * displacement become the platform request's minimum time and distance. Callbacks arrive on the
     * calling thread's looper (the main looper if the caller has none). A listener that is already
     * registered is re-registered with the new request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (request == null || listener == null) {
            throw new IllegalArgumentException("request and listener are required");
        }
        removeLocationUpdates(client, listener);

        LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            Log.e(TAG, "no LocationManager available");
            return;
        }
        List<String> providers = chooseProviders(manager);
        if (providers.isEmpty()) {
            Log.e(TAG, "no GPS or network location provider on this device");
            return;
        }

        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            // Needed on platforms where these are not default methods; nothing to do here.
            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
            }
        };

        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        boolean registered = false;
        for (String provider : providers) {
            try {
                // The real provider treats the interval as the wanted rate and the fastest
                // interval only as a cap. Here the smaller of the two becomes the platform minimum
                // time, so fixes may be asked for at the fastest rate.
                manager.requestLocationUpdates(provider, request.minUpdateMillis(),
                        request.smallestDisplacement(), platformListener, looper);
                registered = true;
            } catch (SecurityException e) {
                Log.e(TAG, "no permission for provider " + provider, e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "provider " + provider + " refused the request", e);
            }
        }
        if (registered) {
            registrations.put(listener, new Registration(manager, platformListener));
        }
    }

    /** Stops the fixes going to {@code listener}; does nothing if it is not registered. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.manager.removeUpdates(registration.platformListener);
        }
    }

    private static List<String> chooseProviders(LocationManager manager) {
        String[] order = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        List<String> existing = manager.getAllProviders();
        List<String> enabled = new ArrayList<String>();
        List<String> present = new ArrayList<String>();
        for (String name : order) {
            if (existing != null && existing.contains(name)) {
                present.add(name);
                if (manager.isProviderEnabled(name)) {
                    enabled.add(name);
                }
            }
        }
        return enabled.isEmpty() ? present : enabled;
    }

    private static final class Registration {
        final LocationManager manager;
        final android.location.LocationListener platformListener;

        Registration(LocationManager manager, android.location.LocationListener platformListener) {
            this.manager = manager;
            this.platformListener = platformListener;
        }
    }
}
