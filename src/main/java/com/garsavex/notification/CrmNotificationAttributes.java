package com.garsavex.notification;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The names of the CRM notification attributes of the server config's config element.
 */
public final class CrmNotificationAttributes {

    /**
     * Hours after the app start until the no-guide reminder shows.
     */
    public static final String NO_GUIDE_REMINDER_DELAY_HOURS = "crm_no_guide_reminder_delay_hours";
    /**
     * How often the no-guide reminder shows at most.
     */
    public static final String NO_GUIDE_REMINDER_MAX_COUNT = "crm_no_guide_reminder_max_count";
    /**
     * Hours after a preview download until the upgrade reminder shows.
     */
    public static final String PREVIEW_UPGRADE_REMINDER_DELAY_HOURS = "crm_preview_upgrade_reminder_delay_hours";
    /**
     * How often the upgrade reminder shows at most per guide.
     */
    public static final String PREVIEW_UPGRADE_REMINDER_MAX_COUNT = "crm_preview_upgrade_reminder_max_count";
    /**
     * Start and end of the event based discount, in seconds since the epoch.
     */
    public static final String EVENT_BASED_DISCOUNT_START_TIME = "crm_event_based_discount_start_time";
    public static final String EVENT_BASED_DISCOUNT_END_TIME = "crm_event_based_discount_end_time";
    /**
     * How often the event based discount notification shows at most.
     */
    public static final String EVENT_BASED_DISCOUNT_MAX_COUNT = "crm_event_based_discount_max_count";

    public static final String NO_GUIDE_REMINDER_MESSAGE = "crm_no_guide_reminder_message";
    /**
     * May hold one %s for the guide name.
     */
    public static final String PREVIEW_UPGRADE_REMINDER_MESSAGE = "crm_preview_upgrade_reminder_message";
    /**
     * The in-app product id of the discounted guide or package.
     */
    public static final String EVENT_BASED_DISCOUNT_PRODUCT_ID = "crm_event_based_discount_product_id";
    /**
     * The internal name of the discount; notification counts are kept per name.
     */
    public static final String EVENT_BASED_DISCOUNT_NAME = "crm_event_based_discount_name";
    public static final String EVENT_BASED_DISCOUNT_PROMO_TEXT = "crm_event_based_discount_promo_text";
    public static final String EVENT_BASED_DISCOUNT_MESSAGE = "crm_event_based_discount_message";

    public static final List<String> CRM_NOTIFICATION_INTEGER_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
            NO_GUIDE_REMINDER_DELAY_HOURS, NO_GUIDE_REMINDER_MAX_COUNT,
            PREVIEW_UPGRADE_REMINDER_DELAY_HOURS, PREVIEW_UPGRADE_REMINDER_MAX_COUNT,
            EVENT_BASED_DISCOUNT_START_TIME, EVENT_BASED_DISCOUNT_END_TIME, EVENT_BASED_DISCOUNT_MAX_COUNT));

    public static final List<String> CRM_NOTIFICATION_STRING_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
            NO_GUIDE_REMINDER_MESSAGE, PREVIEW_UPGRADE_REMINDER_MESSAGE,
            EVENT_BASED_DISCOUNT_PRODUCT_ID, EVENT_BASED_DISCOUNT_NAME,
            EVENT_BASED_DISCOUNT_PROMO_TEXT, EVENT_BASED_DISCOUNT_MESSAGE));

    private CrmNotificationAttributes() {
    }
}
