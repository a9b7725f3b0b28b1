// Stand-in for Firebase Cloud Messaging: keeps the topics this device is subscribed to; nothing is sent or received.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** There is no registration token to make here, so auto-init changes nothing. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    /** A topic name allows only letters, digits and -_.~%; another name fails the task. */
    private Task<Void> change(String topic, boolean subscribe) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            return Tasks.forException(new IllegalArgumentException("Nome di topic non valido: " + topic));
        }
        synchronized (topics) {
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
        }
        return Tasks.forResult(null);
    }
}
