// Stand-in for Google Play services' SupportMapFragment: a plain stand-in (not the real library), a
// support-v4 Fragment that renders nothing (an empty View) and hands its GoogleMap to getMapAsync callers.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    /** An empty view: there are no map tiles to show. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /**
     * Calls {@code callback.onMapReady} with this fragment's map on the main thread, posted rather than
     * called from inside getMapAsync (the caller is usually still in onCreate).
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        // The real getMapAsync must be called on the main thread and throws otherwise. This one
        // accepts any thread and always posts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
