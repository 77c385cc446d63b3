// Stands in for firebase-iid's FirebaseInstanceId (the served 20.1.5 class needs firebase-installations,
// which registers the device over the network). The instance-id/push service is a remote Google Play
// service that does not exist here, so the device makes its own instance id and push token, kept until
// deleteInstanceId, as a device with Play services gets one from the service.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String id;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (id == null) id = UUID.randomUUID().toString();
        final String current = id;
        return Tasks.forResult(new InstanceIdResult() {
            @Override public String getId() { return current; }
            @Override public String getToken() { return "push-" + current; }
        });
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
    }
}
