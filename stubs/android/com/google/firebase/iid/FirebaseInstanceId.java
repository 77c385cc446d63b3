// Stands in for firebase-iid's FirebaseInstanceId (the served 20.1.5 class needs firebase-installations,
// which registers the device over the network). The instance-id/push service is a remote Google Play
// service that does not exist here, so requests fail at once, as on a device without Play services.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("MISSING_INSTANCEID_SERVICE"));
    }

    public void deleteInstanceId() throws IOException {
        throw new IOException("MISSING_INSTANCEID_SERVICE");
    }
}
