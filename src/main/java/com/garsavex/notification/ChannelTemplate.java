package com.garsavex.notification;

import android.content.Context;

import com.garsavex.R;

/**
 * The app's own notification channels.
 */
public enum ChannelTemplate {
    GARSAVEX_NEWS("GARSAVEX_NEWS", R.string.notification_channel_news),
    MY_ACCOUNT("MY_ACCOUNT", R.string.notification_channel_my_account),
    REMINDERS("REMINDERS", R.string.notification_channel_reminders);

    private final String mId;
    private final int mNameResourceId;

    ChannelTemplate(String id, int nameResourceId) {
        mId = id;
        mNameResourceId = nameResourceId;
    }

    public TwNotificationChannel build(Context context) {
        return new TwNotificationChannel(mId, context.getString(mNameResourceId));
    }
}
