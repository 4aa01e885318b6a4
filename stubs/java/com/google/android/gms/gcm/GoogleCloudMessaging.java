// Stand-in for Google Play services' GoogleCloudMessaging: a plain stand-in (not the real library) for
// push registration. There is no push backend: register() makes a registration id itself, from the
// sender id, the app's package name and a random UUID, so each call gives a new id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        return new GoogleCloudMessaging(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /**
     * Returns a made-up registration id, e.g. {@code "1234:com.example.app:<uuid>"}. Throws
     * IOException (as a failed registration would) when no non-empty sender id is given.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER_ID");
        }
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (id == null || id.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(id.trim());
        }
        // The real register blocks on a call to the push service and must not run on the main
        // thread. This one returns at once on any thread.
        return senders + ":" + context.getPackageName() + ":" + UUID.randomUUID();
    }
}
