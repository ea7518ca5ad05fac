// Stand-in for play-services-auth-api-phone's SmsRetrieverClient: starting succeeds, and no SMS ever arrives through it.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    public Task<Void> startSmsRetriever() {
        // The task completes at once and no SMS_RETRIEVED broadcast ever follows, unlike the real
        // client.
        return Tasks.forResult(null);
    }
}
