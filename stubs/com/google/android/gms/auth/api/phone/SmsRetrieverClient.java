/*
 * Stand-in for Google Play services' SmsRetrieverClient. On a phone, Play services then waits for
 * the app's SMS and sends SmsRetriever.SMS_RETRIEVED_ACTION; here the caller sends that broadcast.
 */
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    /** A Task that has started, so its success listeners run on the main thread. */
    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
