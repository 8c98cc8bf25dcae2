package com.garsavex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garsavex.AppTest;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.notification.gcm.GcmBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Push: a message from the push service becomes a notification that opens the app with its details. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends AppTest {

    @Test
    public void pushShowsANotificationThatOpensMainWithItsDetails() throws Exception {
        launch();
        // The server's push 1 (its data).
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtra(GcmBroadcastReceiver.KEY_PUSH_NOTIFICATION_MESSAGE, "A new guide is out")
                .putExtra(GcmBroadcastReceiver.NOTIFICATION_ID, "1");
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(GcmBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        context.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("A new guide is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(UserSharedPreferences.get().getPendingPushNotificationIds().contains(1));

        // Tapping it opens the launcher with the notification's details, which opens the start screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra(GcmBroadcastReceiver.NOTIFICATION_ID, -1));
        assertTrue(open.getBooleanExtra("PUSH_NOTIFICATION_HAS_DETAILS", false));
        Main main = Robolectric.buildActivity(Main.class, open).setup().get();
        nextStarted(main, MainActivity.class);

        // The details come from the server: the message shows, the link opens the new guide, the push is no longer pending.
        assertTrue(waitFor(() -> "A new guide is out".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        nextStarted(main, PurchaseActivity.class);
        assertFalse(UserSharedPreferences.get().getPendingPushNotificationIds().contains(1));
    }

    @Test
    public void startRegistersTheDeviceWithTheServer() throws Exception {
        launch();

        assertTrue(waitFor(() -> UserSharedPreferences.get().getPushNotificationId() != null));
        assertEquals(UserSharedPreferences.get().getPushNotificationId(),
                server.getPushRegistrations().values().iterator().next());
    }

    @Test
    public void failedPushRegistrationSendsNothingToTheServer() {
        // The push service is not reachable without a network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int before = server.getRequests().size();
        PushNotificationRegistrar.register(context, Language.en);

        assertNull(UserSharedPreferences.get().getPushNotificationId());
        for (String request : server.getRequests().subList(before, server.getRequests().size())) {
            assertTrue(request, !request.contains("register_device"));
        }
    }

    @Test
    public void userWithoutAGuideGetsTheReminderThatOpensTheApp() throws Exception {
        launch();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent[] due = new Intent[1];
        assertTrue(waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent fired = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
                if (fired != null && TwNotificationManager.ACTION_NO_GUIDE_REMINDER.equals(fired.getAction())) {
                    due[0] = fired;
                }
            }
            return due[0] != null;
        }));

        // The alarm goes off.
        context.sendBroadcast(due[0]);
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(TwNotificationManager.NO_GUIDE_REMINDER_ID);
        assertEquals(context.getString(R.string.crm_no_guide_reminder_message),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        nextStarted(Robolectric.buildActivity(Main.class, open).setup().get(), MainActivity.class);
    }
}
