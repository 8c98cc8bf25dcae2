package com.garsavex.notification;

/**
 * A notification channel: id and user-visible name.
 */
public class TwNotificationChannel {

    public final String id;
    public final String name;

    public TwNotificationChannel(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
