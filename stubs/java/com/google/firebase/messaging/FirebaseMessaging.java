// Stand-in for Firebase Messaging: records the topics this installation subscribed to.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final List<String> topics = new ArrayList<>();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        // A repeated topic is recorded again; Firebase holds each subscription once.
        topics.add(topic);
    }

    /** For the host: every subscription so far, in order. */
    public synchronized List<String> getTopics() {
        return new ArrayList<>(topics);
    }
}
