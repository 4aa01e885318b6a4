/*
 * Tracks the device location while the service runs. On its first start command the service
 * connects a GoogleApiClient to the fused location provider. Once the client reports onConnected,
 * the service requests updates, and every non-null fix starts a SendLocationTask that calls
 * AppState.reportLocation. stopTracking removes the updates and disconnects; it runs from
 * onDestroy and after a connection failure, which also stops the service.
 */
package com.altavo.ufimobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    /**
     * Set on the first start command, so later start commands do not build another client while
     * this instance lives.
     */
    private boolean tracking = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopTracking();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (tracking == false) {
            tracking = true;
            startTracking();
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    private void startTracking() {
        Log.d("LocationService", "startTracking");
        // When Google Play services is unavailable, the failure is only logged and no location
        // updates are requested.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            if (!apiClient.isConnected() || !apiClient.isConnecting()) {
                apiClient.connect();
            }
        } else
            Log.e("LocationService", "unable to connect to google play services.");
    }

    private void stopTracking() {
        if (apiClient != null) {
            // Updates were requested only from onConnected, so they are removed only when the
            // client is connected.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            }
        }
    }

    /**
     * Reports the location on a background thread, using a new AppState for each fix. The Location
     * object is not passed along; reportLocation receives an empty string.
     */
    protected class SendLocationTask extends AsyncTask<ufimobile, Void, Void> {

        private Context context;

        public SendLocationTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(ufimobile... params) {
            AppState appState = new AppState(context);
            appState.reportLocation("");
            return null;
        }

        protected void onSendComplete(Void result) {
        }

        @Override
        protected void onPostExecute(Void result) {
            onSendComplete(result);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("LocationService", "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Log.e("LocationService", "position: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy());
            // Each non-null fix starts a separate task, so a report may overlap one that is still
            // running.
            new SendLocationTask(this).execute();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("LocationService", "onConnected");
        // Intervals are in milliseconds and displacement in meters: roughly every 30 minutes,
        // never more often than every 15 minutes, and only after a move of at least 1610 meters.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(1800000);
        locationRequest.setFastestInterval(900000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setSmallestDisplacement(1610);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("LocationService", "onConnectionFailed");
        // After a failed connection the service stops itself, so a later start command is needed
        // to try again.
        stopTracking();
        stopSelf();
    }
}
