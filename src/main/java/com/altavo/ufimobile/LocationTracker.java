/*
 * Listening starts in the constructor, so updates flow as soon as an instance exists and continue
 * until stopUpdates is called. Callers should check isLocationAvailable first, because the
 * coordinate getters return 0 while no position is known. If neither provider is enabled, nothing
 * is requested and the location stays null. That is the case for showing
 * showLocationSettingsAlert.
 */
package com.altavo.ufimobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Location for the event screens' maps, over Android's LocationManager: listens on the enabled
 * GPS and network providers and keeps the newest fix, starting from the last known one.
 */
public class LocationTracker implements LocationListener {

    private final Context context;
    private final LocationManager locationManager;
    private Location location;

    public LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (locationManager.isProviderEnabled(provider)) {
                // Asks for updates at most every 60 seconds or every 10 metres. Each delivered
                // position replaces the stored one in onLocationChanged without any comparison of
                // age or accuracy.
                locationManager.requestLocationUpdates(provider, 60000, 10, this);
                Location last = locationManager.getLastKnownLocation(provider);
                // Keeps the newer of the last-known positions by time, so an older GPS reading
                // gives way to a fresher network one. A provider with no stored position leaves
                // the current choice unchanged.
                if (last != null && (location == null || last.getTime() > location.getTime()))
                    location = last;
            }
        }
    }

    public boolean isLocationAvailable() {
        return location != null;
    }

    public double getLatitude() {
        // 0 means no position. It cannot be told apart from a real latitude of 0, which is why
        // isLocationAvailable exists.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    /** Asks the user to turn location on, leading to the system's location settings. */
    public void showLocationSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.gps_disabled)
                .setMessage(R.string.gps_disabled_msg)
                .setPositiveButton(R.string.gps_disabled_okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Started from the tracker's context, so the system settings screen opens
                        // over the calling screen.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    public void onLocationChanged(Location newLocation) {
        location = newLocation;
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
}
