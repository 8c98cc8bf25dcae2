package com.garsavex.notification;

import android.content.Context;

/**
 * Registers the device with a push service.
 */
public interface PushNotificationProvider {

    /**
     * Blocking. Returns the registration id, or null when the registration failed.
     */
    String registerForPushNotifications(Context context);
}
