/*
 * Turns incoming Google Cloud Messaging broadcasts into app actions, based on the pn_type extra.
 * Send-error and deleted messages are acknowledged and dropped. Message pushes become a system
 * notification that opens Main when tapped. Trip and guide sync pushes start a sync at once while
 * the app is in the foreground; otherwise they set a pending flag in user preferences. onReceive
 * stores the context in mContext before sendNotification reads it, so sendNotification is only
 * valid during a receive.
 */
package com.garsavex.notification.gcm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garsavex.AppState;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.notification.ChannelTemplate;
import com.garsavex.notification.TwNotificationChannel;
import com.garsavex.notification.TwNotificationManager;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Values of the pn_type extra; the switch in onReceive maps each one to a notification, a trip
     * sync or a guide sync.
     */
    public static final int PUSH_NOTIFICATION_MESSAGE = 1;
    public static final int PUSH_NOTIFICATION_SYNC_TRIPS = 2;
    public static final int PUSH_NOTIFICATION_SYNC_GUIDES = 3;
    public static final String KEY_PUSH_NOTIFICATION_TYPE = "pn_type";
    public static final String KEY_PUSH_NOTIFICATION_LINK = "pn_link";
    public static final String KEY_PUSH_NOTIFICATION_MESSAGE = "message";
    public static final String KEY_PUSH_NOTIFICATION_CHANNEL_ID = "pn_channel_id";
    public static final String KEY_PUSH_NOTIFICATION_CHANNEL_NAME = "pn_channel_name";
    /**
     * Extra key read from the push for the notification id, and written again into the tap intent
     * so Main receives the same id.
     */
    public static final String NOTIFICATION_ID = "pn_id";
    private static final String NOTIFICATION_GROUP_KEY_SERVER_PUSH = "com.garsavex.notification.group.SERVER_PUSH";
    /**
     * Set at the start of every onReceive; sendNotification depends on it being the context of the
     * current broadcast.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        mContext = context;
        TwLog.v(getClass(), "Received GCM message");

        // Every push carries its data in extras, so an intent without extras cannot be handled and
        // is logged and ignored.
        if (intent == null || intent.getExtras() == null) {
            TwLog.e(getClass(), "Received Intent with missing data: " + intent);
            return;
        }

        Bundle extras = intent.getExtras();
        String messageType = gcm.getMessageType(intent);

        // These GCM message types carry no app payload; the broadcast result is still set to
        // RESULT_OK before returning.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) || GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            TwLog.w(getClass(), "Error while processing GCM notification of type: " + messageType);
            setResultCode(Activity.RESULT_OK);
            return;
        }

        // If we Get some Data
        int pushNotificationType = StringUtils.parseInt(extras.getString(KEY_PUSH_NOTIFICATION_TYPE), PUSH_NOTIFICATION_MESSAGE);
        Language userLanguage = LanguageManager.getInstance().getAppLanguage();
        UserSharedPreferences prefs = UserSharedPreferences.get();
        // The type was parsed with PUSH_NOTIFICATION_MESSAGE as fallback, so a missing or
        // non-numeric pn_type is handled as a message, while unknown numbers reach default and are
        // dropped.
        switch (pushNotificationType) {
            case PUSH_NOTIFICATION_MESSAGE:
                // A missing or unparsable pn_id becomes -1, which marks a notification without
                // details.
                int id = StringUtils.parseInt(intent.getExtras().getString(NOTIFICATION_ID), -1);
                String message = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_MESSAGE, "");
                // Blank or whitespace-only messages are not shown.
                if (message.trim().isEmpty()) {
                    TwLog.w(getClass(), "Ignoring invalid notification. ID=" + id + ", message=" + message);
                    return;
                }
                // only notifications sent with an id have details to show
                boolean hasDetails = id != -1;
                if (!hasDetails) {
                    // Without a server id, the current time truncated to its low 32 bits serves as
                    // id, so separate pushes get separate notifications; the value may be
                    // negative.
                    id = (int) System.currentTimeMillis();
                }
                String channelId = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_CHANNEL_ID, "");
                String channelName = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_CHANNEL_NAME, "");
                // The pushed channel is used only when both id and name are non-empty; otherwise
                // the app's news channel template is built.
                TwNotificationChannel channel = (channelId.isEmpty() || channelName.isEmpty()) ? ChannelTemplate.GARSAVEX_NEWS.build(mContext) : new TwNotificationChannel(channelId, channelName);
                String _link = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_LINK);
                Uri link = _link == null ? null : Uri.parse(_link);
                sendNotification(message, channel, id, hasDetails, link);
                break;

            case PUSH_NOTIFICATION_SYNC_TRIPS:
                // Syncing only runs while the app is in the foreground; in the background a
                // preference flag records that a sync is still owed.
                if (AppState.getInstance().isInForeground()) {
                    TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().getSignedInUserId(), false, mContext, userLanguage, true);
                    TwLog.i(getClass(), "Received Push Notification Type: " + pushNotificationType);
                } else {
                    prefs.setPendingPushToSyncTrips(true);
                }
                break;

            case PUSH_NOTIFICATION_SYNC_GUIDES:
                if (AppState.getInstance().isInForeground()) {
                    GuideManager.getInstance().syncDownAsync(UserAccountManager.getInstance().getSignedInUserId(), true, userLanguage);
                    TwLog.i(getClass(), "Received Push Notification Type: " + pushNotificationType);
                } else {
                    prefs.setPendingPushToSyncGuides(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the tap intent and the notification, shows it, and records its id as pending in user
     * preferences.
     */
    private void sendNotification(String message, TwNotificationChannel channel, int notificationId, boolean hasDetails, Uri dataUri) {
        Intent notifyIntent = new Intent(mContext, Main.class);
        notifyIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
        notifyIntent.putExtra("PUSH_NOTIFICATION_ID", notificationId);
        notifyIntent.putExtra(NOTIFICATION_ID, notificationId);
        // Together these flags bring an existing Main to the top and deliver the intent to it.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); // needed so that the activity resumes instead of recreating itself
        // A link takes precedence: when both a link and details exist, only the link is passed and
        // the has-details extra is left out.
        if (dataUri != null) {
            notifyIntent.setData(dataUri);
        } else if (hasDetails) {
            notifyIntent.putExtra("PUSH_NOTIFICATION_HAS_DETAILS", true);
        }

        // Using the current time as request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                mContext,
                (int) System.currentTimeMillis(),
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The channel id passed here must match the channel handed to TwNotificationManager.show
        // below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, channel.id)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(notificationPendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY_SERVER_PUSH)
                .setColor(mContext.getResources().getColor(R.color.color_primary));
        TwNotificationManager.show(notificationBuilder, notificationId, channel, mContext);
        UserSharedPreferences.get().addPendingPushNotificationId(notificationId);
    }
}
