/*
 * Registers the device with Google Cloud Messaging using the sender id stored in resources, and
 * returns the registration id, or null if registration fails with an I/O error.
 */
package com.garsavex.notification.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garsavex.R;
import com.garsavex.notification.PushNotificationProvider;

import java.io.IOException;

public final class GcmPushNotificationProvider implements PushNotificationProvider {

    @Override public String registerForPushNotifications(Context context) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String SENDER_ID = context.getString(R.string.gcm_sender_id);
        try {
            return gcm.register(SENDER_ID);
        } catch (IOException ex) {
            return null;
        }
    }
}
