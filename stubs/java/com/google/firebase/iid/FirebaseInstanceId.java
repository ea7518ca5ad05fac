// Stand-in for Firebase Instance ID: getInstanceId succeeds with a fresh random token unless a test sets a failure.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static Exception failure;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** For tests: the next fetches fail with this error; null lets them succeed again. */
    public static void setFailure(Exception error) {
        failure = error;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        // Every call gives a new token; the real one persists until it is deleted or rotated.
        String token = UUID.randomUUID().toString();
        return Tasks.forResult(() -> token);
    }
}
