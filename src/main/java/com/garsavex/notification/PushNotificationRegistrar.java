package com.garsavex.notification;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.RegisterDeviceRequest;
import com.garsavex.network.api.RegisterDeviceResponse;
import com.garsavex.notification.gcm.GcmPushNotificationProvider;

/**
 * Registers the device with the push service and sends the registration id (device key) to the
 * server, so that the server can send pushes to it.
 */
public final class PushNotificationRegistrar {

    private PushNotificationRegistrar() {
    }

    public static void registerAsync(final Context context, final Language language) {
        final Context applicationContext = context.getApplicationContext();
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                register(applicationContext, language);
            }
        });
    }

    /**
     * Blocking. Keeps the registration id in the preferences once the server took it.
     */
    public static void register(Context context, Language language) {
        final PushNotificationProvider provider = new GcmPushNotificationProvider();
        final String registrationId = provider.registerForPushNotifications(context);
        if (TextUtils.isEmpty(registrationId)) {
            TwLog.w(PushNotificationRegistrar.class, "No push registration id");
            return;
        }
        final RegisterDeviceResponse response = NetworkManager.getInstance().execute(
                new RegisterDeviceRequest(registrationId, null, context, language));
        if (response != null && response.isApiStatusOK()) {
            UserSharedPreferences.get().setPushNotificationId(registrationId);
        } else {
            TwLog.w(PushNotificationRegistrar.class, "Server did not take the push registration: " + response);
        }
    }
}
