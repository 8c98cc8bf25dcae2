package com.garsavex.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * Shows notifications on their channels and schedules the local CRM notifications (no-guide
 * reminder, preview upgrade reminder, event based discount) from the server config's CRM values.
 * The scheduled alarms are handled by {@link CrmNotificationReceiver}.
 */
public final class TwNotificationManager {

    static final String ACTION_NO_GUIDE_REMINDER = "com.garsavex.notification.action.NO_GUIDE_REMINDER";
    static final String ACTION_PREVIEW_UPGRADE_REMINDER = "com.garsavex.notification.action.PREVIEW_UPGRADE_REMINDER";
    static final String ACTION_EVENT_BASED_DISCOUNT_START = "com.garsavex.notification.action.EVENT_BASED_DISCOUNT_START";
    static final String ACTION_EVENT_BASED_DISCOUNT_END = "com.garsavex.notification.action.EVENT_BASED_DISCOUNT_END";

    static final String EXTRA_GUIDE = "guide";

    private static final String[] CATEGORIES = {TwNotificationManager.class.getName()};

    static final int NO_GUIDE_REMINDER_ID = 0x7a000001;
    static final int EVENT_BASED_DISCOUNT_ID = 0x7a000002;
    private static final int EVENT_BASED_DISCOUNT_END_ID = 0x7a000003;
    /**
     * Preview reminders use this plus the guide id as request code and notification id.
     */
    static final int PREVIEW_UPGRADE_REMINDER_ID_BASE = 0x7b000000;

    private TwNotificationManager() {
    }

    //----------------------------------------------------------------------------------------------
    // Showing
    //----------------------------------------------------------------------------------------------

    /**
     * Shows the notification on the channel (created on first use on API 26+).
     */
    public static void show(NotificationCompat.Builder builder, int id, TwNotificationChannel channel, Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channel.id,
                    channel.name != null ? channel.name : channel.id, NotificationManager.IMPORTANCE_DEFAULT));
        }
        builder.setChannelId(channel.id);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Whether the user lets the app show notifications.
     */
    public static boolean areNotificationsEnabled() {
        final AppState appState = AppState.getInstance();
        return appState != null && NotificationManagerCompat.from(appState).areNotificationsEnabled();
    }

    /** Shows the CRM notification of the type (for the guide, 0 for none) and reports it shown. */
    static void showReminder(Context context, CrmNotificationType type, int guideId, int id, String message) {
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelTemplate.REMINDERS.build(context).id)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.color_primary));
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        show(builder, id, ChannelTemplate.REMINDERS.build(context), context);
        AnalyticsManager.getInstance().logCrmReminderShown(context, type, guideId);
    }

    //----------------------------------------------------------------------------------------------
    // No-guide reminder
    //----------------------------------------------------------------------------------------------

    /**
     * Schedules the no-guide reminder after the configured delay, unless the user has a
     * downloaded guide, opted out or got it the configured number of times.
     */
    public static void scheduleNoGuideReminders(Context context) {
        AlarmScheduler.cancelAlarm(context, NO_GUIDE_REMINDER_ID, CATEGORIES, ACTION_NO_GUIDE_REMINDER);
        if (!isNoGuideReminderDue()) {
            return;
        }
        final int delayHours = getCrmInt(CrmNotificationAttributes.NO_GUIDE_REMINDER_DELAY_HOURS);
        AlarmScheduler.scheduleAlarm(context, NO_GUIDE_REMINDER_ID,
                System.currentTimeMillis() + TimeUnit.HOURS.toMillis(delayHours), CATEGORIES, ACTION_NO_GUIDE_REMINDER);
    }

    static boolean isNoGuideReminderDue() {
        final int delayHours = getCrmInt(CrmNotificationAttributes.NO_GUIDE_REMINDER_DELAY_HOURS);
        final int maxCount = getCrmInt(CrmNotificationAttributes.NO_GUIDE_REMINDER_MAX_COUNT);
        final UserSharedPreferences preferences = UserSharedPreferences.get();
        if (delayHours <= 0 || preferences.getCrmNoGuideReminderNotificationCount() >= maxCount
                || preferences.getCrmReminderOptOutDate(CrmNotificationType.NO_GUIDE_REMINDER) != null) {
            return false;
        }
        for (GuideDataModel guide : GuideManager.getInstance().getCurrentGuideList().getImmutableMyGuidesList()) {
            if (guide.isDownloaded()) {
                return false;
            }
        }
        return true;
    }

    static String getNoGuideReminderMessage(Context context) {
        final String message = getCrmString(CrmNotificationAttributes.NO_GUIDE_REMINDER_MESSAGE);
        return message != null ? message : context.getString(R.string.crm_no_guide_reminder_message);
    }

    //----------------------------------------------------------------------------------------------
    // Preview upgrade reminder
    //----------------------------------------------------------------------------------------------

    /**
     * Schedules the upgrade reminder for a downloaded preview guide after the configured delay,
     * unless the reminder was shown the configured number of times.
     */
    public static void schedulePreviewPurchaseReminders(Context context, Guide guide) {
        final int delayHours = getCrmInt(CrmNotificationAttributes.PREVIEW_UPGRADE_REMINDER_DELAY_HOURS);
        final int maxCount = getCrmInt(CrmNotificationAttributes.PREVIEW_UPGRADE_REMINDER_MAX_COUNT);
        cancelPreviewPurchaseReminders(context, guide, false);
        if (delayHours <= 0 || UserSharedPreferences.get().getCrmPreviewUpgradeReminderNotificationCount(
                guide.getGuideId(), guide.getGuideId(), guide.getLanguage()) >= maxCount) {
            return;
        }
        final Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_GUIDE, guide);
        AlarmScheduler.scheduleAlarm(context, PREVIEW_UPGRADE_REMINDER_ID_BASE + guide.getGuideId(),
                System.currentTimeMillis() + TimeUnit.HOURS.toMillis(delayHours), CATEGORIES,
                ACTION_PREVIEW_UPGRADE_REMINDER, extras);
    }

    /**
     * Cancels the scheduled upgrade reminder of the guide; with cancelShown also the one on
     * screen.
     */
    public static void cancelPreviewPurchaseReminders(Context context, Guide guide, boolean cancelShown) {
        final int id = PREVIEW_UPGRADE_REMINDER_ID_BASE + guide.getGuideId();
        AlarmScheduler.cancelAlarm(context, id, CATEGORIES, ACTION_PREVIEW_UPGRADE_REMINDER);
        if (cancelShown) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(id);
            }
        }
    }

    static String getPreviewUpgradeReminderMessage(Context context, Guide guide) {
        final String message = getCrmString(CrmNotificationAttributes.PREVIEW_UPGRADE_REMINDER_MESSAGE);
        final String format = message != null ? message : context.getString(R.string.crm_preview_upgrade_reminder_message);
        return format.contains("%s") ? String.format(format, guide.getName()) : format;
    }

    static int getPreviewUpgradeReminderMaxCount() {
        return getCrmInt(CrmNotificationAttributes.PREVIEW_UPGRADE_REMINDER_MAX_COUNT);
    }

    //----------------------------------------------------------------------------------------------
    // Event based discount
    //----------------------------------------------------------------------------------------------

    /**
     * Takes the event based discount of the server config: stores its times, and starts it now or
     * at its start time; its end is scheduled too.
     */
    public static void scheduleEventBasedDiscount(Context context) {
        final String name = getCrmString(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_NAME);
        final long start = TimeUnit.SECONDS.toMillis(getCrmInt(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_START_TIME));
        final long end = TimeUnit.SECONDS.toMillis(getCrmInt(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_END_TIME));
        if (name == null || end <= start) {
            return;
        }
        final UserSharedPreferences preferences = UserSharedPreferences.get();
        if (preferences.isEventBasedDiscountFinished(name)) {
            return;
        }
        preferences.setEventBasedDiscountStartTime(name, start);
        preferences.setEventBasedDiscountEndTime(name, end);
        final long now = System.currentTimeMillis();
        if (now >= end) {
            endEventBasedDiscount(name);
            return;
        }
        AlarmScheduler.scheduleAlarm(context, EVENT_BASED_DISCOUNT_END_ID, end, CATEGORIES, ACTION_EVENT_BASED_DISCOUNT_END);
        if (now < start) {
            AlarmScheduler.scheduleAlarm(context, EVENT_BASED_DISCOUNT_ID, start, CATEGORIES, ACTION_EVENT_BASED_DISCOUNT_START);
        } else {
            startEventBasedDiscount(context, name);
        }
    }

    static void startEventBasedDiscount(Context context, String name) {
        final UserSharedPreferences preferences = UserSharedPreferences.get();
        final String message = getCrmString(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_MESSAGE);
        if (message != null && preferences.getCrmEventBasedDiscountNotificationCount(name)
                < getCrmInt(CrmNotificationAttributes.EVENT_BASED_DISCOUNT_MAX_COUNT)) {
            preferences.incrementCrmEventBasedDiscountNotificationCount(name);
            showReminder(context, CrmNotificationType.EVENT_BASED_DISCOUNT, 0, EVENT_BASED_DISCOUNT_ID, message);
        }
        EventBus.getDefault().post(new EventBasedDiscountStartedEvent());
    }

    static void endEventBasedDiscount(String name) {
        UserSharedPreferences.get().setEventBasedDiscountFinished(name, true);
        EventBus.getDefault().post(new EventBasedDiscountEndedEvent());
    }

    //----------------------------------------------------------------------------------------------
    // Server config values
    //----------------------------------------------------------------------------------------------

    static int getCrmInt(String attribute) {
        final AppState appState = AppState.getInstance();
        if (appState == null) return 0;
        final Map<String, Integer> ints = appState.getServerConfig().getCrmNotificationInts();
        final Integer value = ints.get(attribute);
        return value != null ? value : 0;
    }

    static String getCrmString(String attribute) {
        final AppState appState = AppState.getInstance();
        if (appState == null) return null;
        final ServerConfig serverConfig = appState.getServerConfig();
        return serverConfig.getCrmNotificationStrings().get(attribute);
    }
}
