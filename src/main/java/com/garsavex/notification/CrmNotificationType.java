package com.garsavex.notification;

/**
 * The kinds of local CRM notifications.
 */
public enum CrmNotificationType {
    /**
     * Reminds a user who has no guide yet to get one.
     */
    NO_GUIDE_REMINDER,
    /**
     * Reminds a user of a preview guide to buy the full guide.
     */
    PREVIEW_UPGRADE_REMINDER,
    /**
     * Tells of a time-limited discount.
     */
    EVENT_BASED_DISCOUNT
}
