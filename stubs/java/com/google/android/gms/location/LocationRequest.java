// Stand-in for Google Play services' LocationRequest: a plain stand-in (not the real library). It only
// records what the app asks for; the stand-in FusedLocationProviderApi turns it into a request to
// Android's own LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    // Defaults used when the app sets nothing.
    private long interval = 3600000L;
    /**
     * When left unset, minUpdateMillis uses the interval alone. The real request derives a default
     * fastest interval from the interval, so it can deliver fixes more often.
     */
    private long fastestInterval = -1L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY; // recorded only: the platform request has no priority
    private float smallestDisplacement = 0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("interval must be >= 0: " + millis);
        }
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("fastest interval must be >= 0: " + millis);
        }
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("smallest displacement must be >= 0: " + meters);
        }
        smallestDisplacement = meters;
        return this;
    }

    // Read by FusedLocationProviderApi (same package).

    /** The shortest spacing between fixes the app accepts: the fastest interval if set, else the interval. */
    long minUpdateMillis() {
        return fastestInterval >= 0 ? Math.min(fastestInterval, interval) : interval;
    }

    float smallestDisplacement() {
        return smallestDisplacement;
    }
}
