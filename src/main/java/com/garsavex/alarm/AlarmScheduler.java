package com.garsavex.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Schedules and cancels broadcast alarms. An alarm is told apart by its request code, action and
 * categories; the broadcast goes to this app's receivers only.
 */
public final class AlarmScheduler {

    private AlarmScheduler() {
    }

    /**
     * Schedules a broadcast of the action at the wall-clock time, replacing an alarm with the same
     * request code, action and categories.
     */
    public static void scheduleAlarm(Context context, int requestCode, long triggerAtMillis, String[] categories, String action) {
        scheduleAlarm(context, requestCode, triggerAtMillis, categories, action, null);
    }

    /**
     * As {@link #scheduleAlarm(Context, int, long, String[], String)}, with extras for the
     * broadcast.
     */
    public static void scheduleAlarm(Context context, int requestCode, long triggerAtMillis, String[] categories, String action, Bundle extras) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        final Intent intent = newIntent(context, categories, action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    /**
     * Cancels the alarm with the request code, action and categories, if one is scheduled.
     */
    public static void cancelAlarm(Context context, int requestCode, String[] categories, String action) {
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                newIntent(context, categories, action), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            return;
        }
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }

    private static Intent newIntent(Context context, String[] categories, String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        if (categories != null) {
            for (String category : categories) {
                intent.addCategory(category);
            }
        }
        return intent;
    }
}
