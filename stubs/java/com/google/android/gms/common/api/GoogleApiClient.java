// Stand-in for Google Play services' GoogleApiClient: a plain stand-in (not the real library). There is
// no services process to bind to, so connect() succeeds at once and calls onConnected(null) on every
// registered ConnectionCallbacks; disconnect() just clears the connected state.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    /** Told when the client has connected or its connection was suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when a connection attempt failed (never happens with this stand-in). */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    // The added APIs and failure listeners are accepted but not kept: connecting cannot fail here.
    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
    }

    /** Connects at once (on the calling thread) and then calls onConnected(null) on each callback. */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks cb : new ArrayList<ConnectionCallbacks>(callbacks)) {
            // The real client calls onConnected later, on the main thread, after connect() has
            // returned. Here the callback runs inside connect(), so code placed after the
            // connect() call runs after the callback, not before it.
            cb.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connecting is never in progress: connect() completes before it returns. */
    public boolean isConnecting() {
        return false;
    }

    /**
     * The context given to the Builder. Not called by the app; the stand-in fused location provider
     * (another package) uses it to reach Android's LocationManager.
     */
    public Context getContext() {
        return context;
    }
}
