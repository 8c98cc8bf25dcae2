// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks, not served). There is
// no link service: every intent resolves to "no dynamic link" (a successful Task with null).
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks sInstance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (sInstance == null) sInstance = new FirebaseDynamicLinks();
        return sInstance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(null);
    }
}
