// Stand-in for Firebase Messaging's RemoteMessage: a push's data payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    /** The host builds the pushed message from its data map. */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data != null ? new HashMap<>(data) : new HashMap<String, String>());
    }

    public Map<String, String> getData() { return data; }
}
