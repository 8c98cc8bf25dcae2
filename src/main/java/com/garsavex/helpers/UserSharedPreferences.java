/*
 * Stores the app's per-install settings, counters and flags in one private SharedPreferences file,
 * behind a single lazily created instance. Callers obtain it through get(), and
 * initialize(Context) must run before any persisted accessor, because those methods read the
 * preferences field it sets. Most getters read one key with a fixed default, and setters write
 * through small helpers that use apply(). Many keys join a prefix constant with an id, so one
 * constant covers a whole family of entries. Some values are stored as comma-separated text that
 * is parsed again on read, and a few readers carry values over from older keys.
 */
package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;
import com.garsavex.activities.privacy.PrivacyConsent;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.travelquiz.TravelQuizDifficulty;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.notification.CrmNotificationType;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;

public class UserSharedPreferences {

    /**
     * These strings are the keys actually written to disk, so changing a constant's value makes
     * values saved earlier unreachable. Constants ending in _PREFIX, and some public ones, are
     * never used alone: call sites append an id or suffix to them.
     */
    public static final String PHRASE_PLAY_COUNT = "PHRASE_PLAY_COUNT_";
    public static final String PHRASE_SECTION_VIEW_COUNT = "PHRASE_SECTION_VIEW_COUNT_";
    public static final String POI_VIEW_COUNT = "POI_VIEW_COUNT_";

    private static final String TUTORIAL_DISPLAY_COUNT_PREFIX = "TUTORIAL_DISPLAY_COUNT_";
    public static final String APP_PROMPT_ALREADY_RATED = "APP_PROMPT_ALREADY_RATED";
    public static final String APP_PROMPT_ALREADY_RATED_NEW = "APP_PROMPT_ALREADY_RATED_NEW";
    public static final String APP_PROMPT_DONT_SHOW_AGAIN = "APP_PROMPT_DONT_SHOW_AGAIN";
    public static final String APP_PROMPT_DONT_SHOW_AGAIN_NEW = "APP_PROMPT_DONT_SHOW_AGAIN_NEW";
    public static final String APP_PROMPT_LAST_DISPLAYED = "APP_PROMPT_LAST_DISPLAYED";
    private static final String APP_START_COUNT_CURRENT_VERSION_PREFIX = "APP_START_COUNT_VERSION_";
    private static final String APP_START_COUNT = "APP_START_COUNT";
    private static final String IMAGES_STORAGE_PATH = "IMAGES_STORAGE_PATH";
    private static final String MAP_STORAGE_PATH = "MAP_STORAGE_PATH";
    public static final String GUIDE_VERSION = "GUIDE_VERSION";
    public static final String IS_SKOBBLER_META_DOWNLOADED = "IS_SKOBBLER_META_DOWNLOADED";
    public static final String SKOBBLER_CURRENT_VERSION = "SKOBBLER_CURRENT_VERSION";
    public static final String CURRENT_MAPS_UPGRADE_PATH = "CURRENT_MAPS_UPGRADE_PATH";
    /**
     * The stored key text is "MAP_VERSION_UPGRADE_COMPLETED", not the constant's name. The setter
     * and getter append "_" and a map version to it.
     */
    public static final String MAP_VERSION_UPGRADE_WIZARD_SHOWN = "MAP_VERSION_UPGRADE_COMPLETED";
    public static final String DEVELOPER_OPTIONS_ENABLED = "DEVELOPER_OPTIONS_ENABLED";
    public static final String MAP_PROVIDER_NAME = "MAP_PROVIDER_NAME";
    /**
     * The key text written to disk differs from this constant's name, so searching stored data by
     * the constant name will not find it.
     */
    public static final String NOTIFICATION_DEVICE_KEY = "GCM_REGISTRATION_ID";
    private static final String KEY_PENDING_PUSH_NOTIFICATIONS = "KEY_PENDING_PUSH_NOTIFICATIONS";
    private static final String KEY_PENDING_PUSH_TO_SYNC_GUIDES = "KEY_PENDING_PUSH_TO_SYNC_GUIDES";
    private static final String KEY_PENDING_PUSH_TO_SYNC_TRIPS = "KEY_PENDING_PUSH_TO_SYNC_TRIPS";
    private static final String KEY_SINGLE_GUIDE_APP_GUIDE_OPENED = "KEY_SINGLE_GUIDE_APP_GUIDE_OPENED";
    public static final String ARE_TOUR_RECOMMENDATIONS_ENABLED = "ARE_TOUR_RECOMMENDATIONS_ENABLED";
    /**
     * Read only by getCrmReminderOptOutDate, which copies its value to the per-type opt-out key.
     */
    @Deprecated
    private static final String CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE = "CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE";
    private static final String CRM_REMINDER_OPT_OUT_DATE_PREFIX = "CRM_REMINDER_OPT_OUT_DATE_";
    private static final String CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT = "CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT";
    private static final String CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX = "CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_";
    private static final String CRM_PENDING_CONVERSION_PREFIX = "CRM_PENDING_CONVERSION_";
    public static final String GUIDE_TIMEZONE_ID_PREFIX = "GUIDE_TIMEZONE_ID_";
    public static final String LAST_START_VERSION = "LAST_START_VERSION";
    public static final String CURRENT_START_VERSION = "CURRENT_START_VERSION";
    public static final String SHOULD_RELOAD_SKOBBLER_MAP_RESOURCES_PREFIX = "SHOULD_RELOAD_SKOBBLER_MAP_RESOURCES_";
    private static final String API_REQUEST_SERVER_URL_OVERRIDE = "API_REQUEST_SERVER_URL_OVERRIDE";
    public static final String PENDING_NOTIFICATION_ID_PREFIX = "PENDING_NOTIFICATION_";
    private static final String USER_BILLING_CURRENCY_CODE = "USER_BILLING_CURRENCY_CODE";
    private static final String PREFERRED_CURRENCY_CODE = "PREFERRED_CURRENCY_CODE";
    private static final String API_PARTNER_ID_OVERRIDE = "API_PARTNER_ID_OVERRIDE";
    private static final String API_UP_SELL_PARTNER_ID_OVERRIDE = "API_UP_SELL_PARTNER_ID_OVERRIDE";
    private static final String SHOW_CHAPTER_ID_ON_TAP = "SHOW_CHAPTER_ID_ON_TAP";
    private static final String SYNC_GUIDE_NAVIGATION = "SYNC_GUIDE_NAVIGATION";
    private static final String USER_LANGUAGE_KEY = "USER_LANGUAGE_PREFERENCE";
    private static final String WAS_WARNING_SHOWN_PREFIX = "WAS_WARNING_SHOWN_";
    private static final String USE_METRIC_SYSTEM = "USE_METRIC_SYSTEM";
    private static final String DELETED_OLD_MAP_FILES_PREFIX = "REMOVED_OLD_MAP_FILES_";
    private static final String PREFERRED_TRANSPORT_TYPE = "PREFERRED_TRANSPORT_TYPE";
    private static final String MIGRATION_PERFORMED_PREFIX = "MIGRATION_PERFORMED_";
    private static final String SHOULD_SHOW_TEST_ADS = "SHOULD_SHOW_TEST_ADS";
    private static final String FIRST_SIGN_IN_SESSION = "FIRST_SIGN_IN_SESSION";
    private static final String APP_INTRODUCTION_SHOWN = "APP_INTRODUCTION_SHOWN";
    private static final String SHOULD_SHOW_AD_REQUEST_TOAST = "SHOULD_SHOW_AD_REQUEST_TOAST";
    private static final String UA_HASH = "UA_HASH";
    private static final String IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX =
        "IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_";
    private static final String FELL_BACK_TO_INTERNAL_STORAGE = "FELL_BACK_TO_INTERNAL_STORAGE";
    private static final String PRE_APPLIED_COUPON_CODE_PREFIX = "PRE_APPLIED_COUPON_CODE_";
    private static final String KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX = "KEY_EVENT_BASED_DISCOUNT_FINISHED_";
    private static final String EVENT_BASED_DISCOUNT_END_TIME_PREFIX = "EVENT_BASED_DISCOUNT_END_TIME_";
    private static final String EVENT_BASED_DISCOUNT_START_TIME_PREFIX = "EVENT_BASED_DISCOUNT_START_TIME_";
    private static final String KEY_API_NETWORK_DEBUGGING_ENABLED = "KEY_API_NETWORK_DEBUGGING_ENABLED";
    private static final String KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX =
        "KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_";
    private static final String NETWORK_STATUS = "NETWORK_STATUS";
    private static final String GUIDE_DEEPLINK_COUPON_CODE_PREFIX = "GUIDE_DEEPLINK_COUPON_CODE_";
    private static final String PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE =
        "PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE";
    private static final String PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE =
        "PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE";
    private static final String SHOW_PUSH_WARNING = "SHOW_PUSH_WARNING";
    private static final String TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME =
        "TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME";
    /**
     * The key text itself ends in "PREFIX", and trip ids are appended with no separator, so trip
     * 42 is stored under "TRIPS_LAST_SYNCED_SECONDS_PREFIX42".
     */
    private static final String TRIPS_LAST_SYNCED_SECONDS_PREFIX = "TRIPS_LAST_SYNCED_SECONDS_PREFIX";
    private static final String DATABASE_STORAGE_DIRECTORY_PATH = "DATABASE_STORAGE_DIRECTORY_PATH";
    private static final String FILE_STORAGE_DIRECTORY_PATH = "FILE_STORAGE_DIRECTORY_PATH";
    private static final String SHOW_NETWORK_SETTINGS_OVERLAY = "SHOW_NETWORK_SETTINGS_OVERLAY";
    private static final String SHOW_MAP_DEBUG_OVERLAY = "SHOW_MAP_DEBUG_OVERLAY";
    private static final String GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT = "GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT";
    private static final String LAST_SHOWN_MINIAPP_CONTAINER_UPSELL = "LAST_SHOWN_MINIAPP_CONTAINER_UPSELL";
    private static final String AB_TESTING_OVERRIDE_PREFIX = "AB_TESTING_OVERRIDE_";
    private static final String INSTALL_ID = "INSTALL_ID";
    private static final String MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX =
        "MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_";
    private static final String MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN =
        "MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN";
    private static final String IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED = "IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED";
    private static final String ARE_STARTUP_NOTIFICATIONS_ENABLED = "ARE_STARTUP_NOTIFICATIONS_ENABLED";
    private static final String USER_PREFERRED_STORAGE_PATH = "USER_PREFERRED_STORAGE_PATH";
    private static final String TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX = "TRIP_SYNC_ERROR_USER_MESSAGE_";
    private static final String LAST_START_MAP_VERSION = "LAST_START_MAP_VERSION";
    private static final String LAST_OPTIMIZED_DAY_PREFIX = "LAST_OPTIMIZED_DAY_";
    private static final String KEY_LAST_OPENED_PLACE_LIST_ID_PREFIX = "KEY_LAST_OPENED_PLACE_LIST_ID_";
    private static final String MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED = "MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED";
    private static final String KEY_CUSTOM_REQUEST_PARAMS = "KEY_CUSTOM_REQUEST_PARAMS";
    private static final String KEY_BACKGROUND_LOCATION_DISTANCE = "KEY_BACKGROUND_LOCATION_DISTANCE";
    private static final String KEY_BACKGROUND_LOCATION_TIME = "KEY_BACKGROUND_LOCATION_TIME";
    private static final String KEY_BACKGROUND_LOCATION_LAST_SENT = "KEY_BACKGROUND_LOCATION_LAST_SENT";
    private static final String KEY_BACKGROUND_LOCATION_LAST_LAT_LONG = "KEY_BACKGROUND_LOCATION_LAST_LAT_LONG";
    private static final String KEY_BACKGROUND_LOCATION_UPDATE_LOG = "KEY_BACKGROUND_LOCATION_UPDATE_LOG";
    private static final String DAY_TOUR_TIPS_ENABLED_PREFIX = "DAY_TOUR_TIPS_ENABLED_";
    private static final String KEY_TRAVEL_QUIZ_SCORE_PREFIX = "KEY_TRAVEL_QUIZ_SCORE_";
    private static final String KEY_TRAVEL_QUIZ_LAST_PLAYED_DIFFICULTY_PREFIX =
        "KEY_TRAVEL_QUIZ_LAST_PLAYED_DIFFICULTY_";
    private static final String KEY_TRAVEL_QUIZ_LAST_PLAYED_GUIDE_PREFIX = "KEY_TRAVEL_QUIZ_LAST_PLAYED_GUIDE_";
    private static final String KEY_DEVICE_PRIVACY_CONSENTS = "KEY_DEVICE_PRIVACY_CONSENTS";
    private static final String KEY_DEVICE_PRIVACY_CONSENTS_UNSENT = "KEY_DEVICE_PRIVACY_CONSENTS_UNSENT";
    private static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX =
        "CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_";
    private static final String KEY_STARTUP_COMPLETE = "KEY_STARTUP_COMPLETE";
    private static final String KEY_INITIAL_MAP_CONSENT_SHOWN = "KEY_INITIAL_MAP_CONSENT_SHOWN";
    private static final String KEY_PHRASEBOOK_CONTENT_UPDATE_MESSAGE_SHOWN_PREFIX =
        "PHRASEBOOK_CONTENT_UPDATE_MESSAGE_SHOWN_";
    private static final String KEY_GOOGLE_MAPS_WAYPOINT_LIMIT_WARNING_SHOWN =
        "KEY_GOOGLE_MAPS_WAYPOINT_LIMIT_WARNING_SHOWN";
    private static final String LAST_OPENED_GUIDE = "LAST_OPENED_GUIDE";
    private static final String LAST_OPENED_GUIDES_PREFIX = "LAST_OPENED_GUIDES_";
    private static final String LAST_OPENED_TRIPS_PREFIX = "LAST_OPENED_TRIPS_";
    public static final String GUIDE_OPEN_COUNT = "GUIDE_OPEN_COUNT_";

    /**
     * These two flags live only in memory on the singleton. They are never written to the
     * preferences file, so they start as false in each new process.
     */
    private boolean mOpenGuideAfterDownload;
    private boolean mGuideDownloadFinished;

    /**
     * A single formatter is shared by every background-location log entry. It writes
     * day.month.year and 24-hour hours:minutes, using the default locale and time zone captured
     * when the class loads.
     */
    @SuppressLint("SimpleDateFormat")
    static private final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Stays null until initialize runs, and every persisted accessor dereferences it.
     */
    private SharedPreferences preferences;
    private Context applicationContext;

    /**
     * Keeps the application context instead of the caller's, so the long-lived singleton does not
     * hold on to an Activity. Every key in this class lives in the single private file opened
     * here, so renaming the file would orphan all stored values.
     */
    public void initialize(Context ctx){
        applicationContext = ctx.getApplicationContext();
        preferences = applicationContext.getApplicationContext().getSharedPreferences("com.garsavex.activities.LoginActivity", Context.MODE_PRIVATE);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE the first time get() touches LazyHolder. Class
     * initialization guarantees this happens once, even when several threads call get() at the
     * same time.
     */
    private static class LazyHolder {
        private static final UserSharedPreferences INSTANCE = new UserSharedPreferences();
    }

    /**
     * Returns the same instance on every call. Its persisted accessors only work after initialize
     * has been called on it.
     */
    public static UserSharedPreferences get() {
        return LazyHolder.INSTANCE;
    }



    /**
     * The key ends with the fixed suffix "6.11.0", and the increment method below reads through
     * this getter. If the suffix is edited in only one of the two places, the increment would read
     * one key and write another.
     */
    public int getPhrasePlayCount(){
        return preferences.getInt(PHRASE_PLAY_COUNT + "6.11.0", 0);
    }

    /**
     * Reads the value, then writes it plus one: a stored 4 becomes 5. With no key present, the
     * getter yields 0, so the first call stores 1.
     */
    public void incrementPhrasePlayCount()
    {
        int playCount = getPhrasePlayCount();
        setInteger(PHRASE_PLAY_COUNT + "6.11.0", playCount + 1);
    }

    public int getPhraseSectionViewCount()
    {
        return preferences.getInt(PHRASE_SECTION_VIEW_COUNT + "6.11.0", 0);
    }

    /**
     * Uses the same suffixed key as getPhraseSectionViewCount, which supplies the 0 default on
     * first use.
     */
    public void incrementPhraseSectionViewCount()
    {
        int sectionViewCount = getPhraseSectionViewCount();
        setInteger(PHRASE_SECTION_VIEW_COUNT + "6.11.0", sectionViewCount + 1);
    }

    public int getPoiViewCount() {
        return preferences.getInt(POI_VIEW_COUNT + "6.11.0", 0);
    }

    public void incrementPoiViewCount()
    {
        int poiViewCount = getPoiViewCount();
        setInteger(POI_VIEW_COUNT + "6.11.0", poiViewCount + 1);
    }

    /**
     * Reads only the "_NEW" key, so a value saved solely under APP_PROMPT_ALREADY_RATED does not
     * count as rated here.
     */
    public boolean getAppPromptAlreadyRated() {
        return preferences.getBoolean(APP_PROMPT_ALREADY_RATED_NEW, false);
    }

    public void setAppPromptAlreadyRated() {
        setBoolean(APP_PROMPT_ALREADY_RATED_NEW, true);
    }

    /**
     * Like the rated flag, only the "_NEW" key is read and written.
     */
    public boolean appPromptOptedOut() {
        return preferences.getBoolean(APP_PROMPT_DONT_SHOW_AGAIN_NEW, false);
    }

    public void setAppPromptOptedOut() {
        setBoolean(APP_PROMPT_DONT_SHOW_AGAIN_NEW, true);
    }

    /**
     * Returns 0 when the prompt has never been recorded. Otherwise it returns whatever millisecond
     * value the setter was given.
     */
    public long getAppPromptLastDisplayed() {
        return preferences.getLong(APP_PROMPT_LAST_DISPLAYED, 0);
    }

    public void setAppPromptLastDisplayed(long currentTimeMillis) {
        setLong(APP_PROMPT_LAST_DISPLAYED, currentTimeMillis);
    }

    /**
     * Defaults to 1, unlike getAppStartCount's 0, so a missing count counts as first startup.
     * Trace: with no key, the value is 1, so this returns true. After one
     * incrementAppSessionCount, the stored count is 1, so it is still true. After the second, the
     * count is 2, so it returns false.
     */
    public boolean isFirstStartup() {
        return preferences.getInt(APP_START_COUNT, 1) == 1;
    }


    /**
     * Only sets the in-memory field; nothing is written to the preferences file.
     */
    public void setOpenGuideAfterDownload(boolean state)
    {
        mOpenGuideAfterDownload = state;
    }
    public boolean getOpenGuideAfterDownload()
    {
        return mOpenGuideAfterDownload;
    }

    public void setGuideDownloadFinished(boolean state)
    {
        mGuideDownloadFinished = state;
    }
    public boolean isGuideDownloadFinished()
    {
        return mGuideDownloadFinished;
    }

    public void setGuideVersion(int version)
    {
        setInteger(GUIDE_VERSION, version);
    }

    /**
     * Returns 0 until a version has been stored.
     */
    public int getGuideVersion()
    {
        return preferences.getInt(GUIDE_VERSION, 0);
    }

    public void setPushNotificationId(String gcmRegistrationId)
    {
        setString(NOTIFICATION_DEVICE_KEY, gcmRegistrationId);
    }

    /**
     * Returns null until an id has been stored.
     */
    public String getPushNotificationId()
    {
        return preferences.getString(NOTIFICATION_DEVICE_KEY, null);
    }

    /**
     * Each write helper uses apply(), which updates the in-memory copy at once, so a following
     * read in this process sees the new value. The disk write happens asynchronously, and any
     * failure is not reported back.
     */
    private void setBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Public, unlike the other write helpers, so callers can write any key in this file. Per
     * SharedPreferences, a null value removes the key, so the matching getString then returns its
     * default. The null-mapping setters below rely on this.
     */
    public void setString(String key, String value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void setInteger(String key, int value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void setLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void setFloat(String key, float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Defaults to true, so recommendations stay on until they are explicitly turned off.
     */
    public boolean areTourRecommendationsEnabled() {
        return preferences.getBoolean(ARE_TOUR_RECOMMENDATIONS_ENABLED, true);
    }

    public void setTourRecommendationsEnabled(boolean enabled) {
        setBoolean(ARE_TOUR_RECOMMENDATIONS_ENABLED, enabled);
    }

    public void setMapProviderName(String mapProviderName)
    {
        setString(MAP_PROVIDER_NAME, mapProviderName);
    }

    /**
     * With no stored name, the default comes from the string resource default_map_provider_name,
     * which needs applicationContext from initialize. An empty stored or default name yields null.
     * Any other text must match a MapProviderName constant exactly, because Enum.valueOf throws
     * IllegalArgumentException otherwise.
     */
    public MapProviderFactory.MapProviderName getMapProviderName()
    {
        String message = preferences.getString(MAP_PROVIDER_NAME, applicationContext.getString(R.string.default_map_provider_name));
        if (message.isEmpty()) {
            return null;
        }
        return MapProviderFactory.MapProviderName.valueOf(message);
    }

    /**
     * The key is the constant, "_" and the guide key, giving one flag per guide. It is false until
     * the setter marks it.
     */
    public boolean isSkobblerMetaDownloaded(String guideKey){
        return preferences.getBoolean(IS_SKOBBLER_META_DOWNLOADED + "_" + guideKey, false);
    }

    public void setSkobblerMetaDownloaded(String guideKey, boolean isDownloaded){
        setBoolean(IS_SKOBBLER_META_DOWNLOADED + "_" + guideKey, isDownloaded);
    }

    public boolean areDeveloperOptionsEnabled()
    {
        return preferences.getBoolean(DEVELOPER_OPTIONS_ENABLED, false);
    }

    public void setDeveloperOptionsEnabled(boolean enabled)
    {
        setBoolean(DEVELOPER_OPTIONS_ENABLED, enabled);
    }

    public void setSkobblerCurrentVersion(String skobblerCurrentVersion) {
        setString(SKOBBLER_CURRENT_VERSION, skobblerCurrentVersion);
    }

    public String getSkobblerCurrentVersion () {
        return preferences.getString(SKOBBLER_CURRENT_VERSION, null);
    }

    /**
     * A null path is stored as null, which removes the key, so the getter then returns null. On
     * read, the stored text is passed to valueOf, so it has to equal a constant name of
     * MapUpgradePath.
     */
    public void setCurrentMapsUpgradePath(MapUpgradeFragment.MapUpgradePath mapUpgradePath)
    {
        setString(CURRENT_MAPS_UPGRADE_PATH, (mapUpgradePath != null) ? mapUpgradePath.toString() : null);
    }

    /**
     * Returns null when nothing is stored, without calling valueOf.
     */
    public MapUpgradeFragment.MapUpgradePath getCurrentMapsUpgradePath()
    {
        String message = preferences.getString(CURRENT_MAPS_UPGRADE_PATH, null);
        if (message == null) {
            return null;
        }
        return MapUpgradeFragment.MapUpgradePath.valueOf(message);
    }

    /**
     * Keeps one flag per map version: marking version "x" as shown leaves the flags for all other
     * versions false.
     */
    public void setMapVersionUpgradeWizardShown(String mapVersion)
    {
        setBoolean(MAP_VERSION_UPGRADE_WIZARD_SHOWN + "_" + mapVersion, true);
    }

    public boolean mapVersionUpgradeWizardShown(String mapVersion)
    {
        return preferences.getBoolean(MAP_VERSION_UPGRADE_WIZARD_SHOWN+"_"+mapVersion, false);
    }

    /**
     * Uses the same fixed-suffix scheme as the phrase counters. The increment below reads through
     * this getter, so both must build the key the same way.
     */
    public int getGuideOpenCount() {
        return preferences.getInt(GUIDE_OPEN_COUNT + "6.11.0", 0);
    }

    public void incrementGuideOpenCount() {
        int openCount = getGuideOpenCount();
        setInteger(GUIDE_OPEN_COUNT + "6.11.0", openCount + 1);
    }

    /**
     * The fixed suffix keeps this count separate from the overall APP_START_COUNT. The two
     * counters are incremented by different methods.
     */
    public int getAppStartCountCurrentVersion() {
        return preferences.getInt(APP_START_COUNT_CURRENT_VERSION_PREFIX + "6.11.0", 0);
    }

    /**
     * Advances only the suffixed counter. The overall count changes only through
     * incrementAppSessionCount.
     */
    public void incrementAppSessionCountCurrentVersion() {
        int openCount = getAppStartCountCurrentVersion();
        setAppStartCountCurrentVersion(openCount + 1);
    }

    public void setAppStartCountCurrentVersion(int count)
    {
        setInteger(APP_START_COUNT_CURRENT_VERSION_PREFIX + "6.11.0", count);
    }

    /**
     * Returns 0 when the key is missing, while isFirstStartup treats that same missing key as 1.
     */
    public int getAppStartCount() {
        return preferences.getInt(APP_START_COUNT, 0);
    }

    public void incrementAppSessionCount() {
        int openCount = getAppStartCount();
        setAppStartCount(openCount + 1);
    }

    public void setAppStartCount(int count)
    {
        setInteger(APP_START_COUNT, count);
    }

    /**
     * Stores only the guide's string key. Passing null removes the entry, so getLastOpenedGuideKey
     * then returns null.
     */
    public void setLastOpenedGuide(Guide guide)
    {
        setString(LAST_OPENED_GUIDE, (guide != null) ? guide.getStringKey() : null);
    }

    public String getLastOpenedGuideKey()
    {
        return preferences.getString(LAST_OPENED_GUIDE, null);
    }

    /**
     * Uses 0 as the "unset" marker: 0 yields null, and any other value becomes a Date from epoch
     * milliseconds. The per-type key is the prefix plus type.name().
     */
    public Date getCrmReminderOptOutDate(CrmNotificationType type) {
        long time = preferences.getLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + type.name(), 0);

        // Carry over the opt-out date stored under the legacy no-guide reminder key
        if (type == CrmNotificationType.NO_GUIDE_REMINDER) {
            if (time == 0) {
                time = preferences.getLong(CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE, 0);
                // Writes the legacy value to the per-type key only when one exists, so later calls
                // find it there directly. The legacy key itself is left in place.
                if (time != 0) {
                    setLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + type.name(), time);
                }
            }
        }

        return time != 0 ? new Date(time) : null;
    }

    /**
     * Records the current time for whichever type is passed, not only the no-guide reminder.
     * getCrmReminderOptOutDate then returns this time for that type.
     */
    public void updateNoGuideReminderOptOutDate(CrmNotificationType type) {
        setLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + type.name(), System.currentTimeMillis());
    }

    public int getCrmNoGuideReminderNotificationCount() {
        return preferences.getInt(CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT, 0);
    }

    /**
     * Returns the new count, so on a fresh install the first call returns 1.
     */
    public int incrementCrmNoGuideReminderNotificationCount() {
        int notificationCount = getCrmNoGuideReminderNotificationCount() + 1;
        setInteger(CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT, notificationCount);
        return notificationCount;
    }

    /**
     * The key joins guide id, wanted guide id and language with "|". For example, ids 12 and 34
     * give the prefix plus "12|34|", followed by the language's string form.
     */
    public int getCrmPreviewUpgradeReminderNotificationCount(int guideId, int wantedGuideId, Language language) {
        return preferences.getInt(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + guideId + "|" +
                wantedGuideId + "|" + language, 0);
    }

    /**
     * The key is the prefix followed by guide.getStringKey(). It returns 0 when no entry exists.
     */
    public int getCrmPreviewUpgradeReminderNotificationCount(Guide guide) {
        return preferences.getInt(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + guide.getStringKey(), 0);
    }

    /**
     * Builds the key exactly as the three-argument getter does, so the read and the write hit the
     * same entry.
     */
    public int incrementCrmPreviewUpgradeReminderNotificationCount(int guideId, int wantedGuideId, Language language) {
        int notificationCount = getCrmPreviewUpgradeReminderNotificationCount(guideId, wantedGuideId, language) + 1;
        setInteger(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + guideId + "|" +
                wantedGuideId + "|" + language, notificationCount);
        return notificationCount;
    }

    public int getCrmEventBasedDiscountNotificationCount(String discountInternalName) {
        return preferences.getInt(CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX + discountInternalName, 0);
    }

    /**
     * Keeps one counter per discount internal name and returns the updated value, starting at 1.
     */
    public int incrementCrmEventBasedDiscountNotificationCount(String discountInternalName) {
        int notificationCount = getCrmEventBasedDiscountNotificationCount(discountInternalName) + 1;
        setInteger(CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX + discountInternalName, notificationCount);
        return notificationCount;
    }

    /**
     * One flag per CRM type. Clearing writes false rather than removing the key, which reads the
     * same as a key that was never set.
     */
    public void setPendingCrmReminderConversion(CrmNotificationType type) {
        setBoolean(CRM_PENDING_CONVERSION_PREFIX + type.name(), true);
    }

    public void clearPendingCrmReminderConversion(CrmNotificationType type) {
        setBoolean(CRM_PENDING_CONVERSION_PREFIX + type.name(), false);
    }

    public boolean isPendingCrmReminderConversion(CrmNotificationType type) {
        return preferences.getBoolean(CRM_PENDING_CONVERSION_PREFIX + type.name(), false);
    }

    /**
     * Returns null until a time zone id has been stored for that guide id.
     */
    public String getGuideTimeZoneId(int guideId) {
        return preferences.getString(GUIDE_TIMEZONE_ID_PREFIX + guideId, null);
    }

    public void setGuideTimeZoneId(int guideId, String timeZoneId) {
        setString(GUIDE_TIMEZONE_ID_PREFIX + guideId, timeZoneId);
    }
    /**
     * Returns 74 only while LAST_START_VERSION has never been written. After the first
     * updateLastStartAppVersion, it holds the previous CURRENT_START_VERSION, which is 0 on that
     * first run.
     */
    public int getLastStartAppVersion() {
        return preferences.getInt(LAST_START_VERSION, 74);
    }

    /**
     * The old current value must be read before it is overwritten, and it then moves into
     * LAST_START_VERSION. First call: LAST becomes 0 and CURRENT becomes 74. A second call leaves
     * LAST at 74 and CURRENT at 74.
     */
    public void updateLastStartAppVersion()
    {
        int currentStartVersion = preferences.getInt(CURRENT_START_VERSION, 0);
        setInteger(CURRENT_START_VERSION, 74);
        setInteger(LAST_START_VERSION, currentStartVersion);
    }

    public boolean shouldReloadSkobblerMapResources()
    {
        // The literal 74 is part of the key, so this is one flag per that suffix. It defaults to
        // true, so a reload is requested until the setter records that it is done.
        return preferences.getBoolean(SHOULD_RELOAD_SKOBBLER_MAP_RESOURCES_PREFIX + 74, true);
    }

    public void setSkobblerMapResourcesReloaded(boolean resourcesReloaded)
    {
        // Stores the inverse of its argument: passing true saves false, so the getter above
        // returns false. Passing false requests another reload.
        setBoolean(SHOULD_RELOAD_SKOBBLER_MAP_RESOURCES_PREFIX + 74, !resourcesReloaded);
    }

    /**
     * One flag per notification id. Clearing writes false, which reads the same as an id that was
     * never set.
     */
    public boolean isPendingNotification(int notificationId) {
        return preferences.getBoolean(PENDING_NOTIFICATION_ID_PREFIX + notificationId, false);
    }

    public void setPendingNotification(int notificationId) {
        setBoolean(PENDING_NOTIFICATION_ID_PREFIX + notificationId, true);
    }

    public void clearPendingNotification(int notificationId) {
        setBoolean(PENDING_NOTIFICATION_ID_PREFIX + notificationId, false);
    }


    public void setApiRequestServerUrlOverride(String apiRequestServerUrlOverride)
    {
        setString(API_REQUEST_SERVER_URL_OVERRIDE, apiRequestServerUrlOverride);
    }
    /**
     * Reads the same key that setApiRequestServerUrlOverride writes, and returns null when no
     * override is stored.
     */
    public String getApiRequestServerSpecOverride()
    {
        return preferences.getString(API_REQUEST_SERVER_URL_OVERRIDE, null);
    }

    public void setUserBillingCurrencyCode(String userBillingCurrencyCode) {
        setString(USER_BILLING_CURRENCY_CODE, userBillingCurrencyCode);
    }

    /**
     * A stored code takes priority. Otherwise the method falls back to the currency of the default
     * locale via NumberFormat: for example, a de_DE default yields "EUR". An empty detected code,
     * or "XXX" (the ISO 4217 code for no currency), yields null.
     */
    public String getUserBillingCurrencyCode() {
        String storedUserBillingCurrencyCode = preferences.getString(USER_BILLING_CURRENCY_CODE, null);
        if (storedUserBillingCurrencyCode != null) {
            return storedUserBillingCurrencyCode;
        }

        String detectedCurrencyCode = NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode();
        return TextUtils.isEmpty(detectedCurrencyCode) || "XXX".equals(detectedCurrencyCode) ? null : detectedCurrencyCode;
    }

    public void setPreferredCurrencyCode(String preferredCurrencyCode) {
        setString(PREFERRED_CURRENCY_CODE, preferredCurrencyCode);
    }

    /**
     * An unset or empty preferred code defers to getUserBillingCurrencyCode, so storing "" reverts
     * to the billing or locale fallback. The result can therefore be null.
     */
    public String getPreferredCurrencyCode() {
        String preferredCurrency = preferences.getString(PREFERRED_CURRENCY_CODE, null);
        return TextUtils.isEmpty(preferredCurrency) ? getUserBillingCurrencyCode() : preferredCurrency;
    }

    public String getApiPartnerIdOverride() {
        return preferences.getString(API_PARTNER_ID_OVERRIDE, null);
    }

    public void setApiPartnerIdOverride(String partnerId) {
        setString(API_PARTNER_ID_OVERRIDE, partnerId);
    }

    public String getApiUpSellPartnerIdOverride() {
        return preferences.getString(API_UP_SELL_PARTNER_ID_OVERRIDE, null);
    }

    public void setApiUpSellPartnerIdOverride(String partnerId) {
        setString(API_UP_SELL_PARTNER_ID_OVERRIDE, partnerId);
    }

    public void setShowChapterIdOnTap(boolean show) {
        setBoolean(SHOW_CHAPTER_ID_ON_TAP, show);
    }

    public boolean shouldShowChapterIdOnTap() {
        return preferences.getBoolean(SHOW_CHAPTER_ID_ON_TAP, false);
    }

    public void setSyncGuideNavigation(boolean sync) {
        setBoolean(SYNC_GUIDE_NAVIGATION, sync);
    }

    public boolean shouldSyncGuideNavigation() {
        return preferences.getBoolean(SYNC_GUIDE_NAVIGATION, false);
    }

    /**
     * Returns null until setUserLanguage has stored a value. The text is returned exactly as it
     * was given.
     */
    public String getUserLanguageKey(){
        return preferences.getString(USER_LANGUAGE_KEY, null);
    }

    public void setUserLanguage(String userLanguage){
        setString(USER_LANGUAGE_KEY, userLanguage);
    }

    /**
     * Keeps one count per tutorial id, which is 0 until the tutorial has been shown.
     */
    public int getTutorialDisplayCount(String tutorialId) {
        return preferences.getInt(TUTORIAL_DISPLAY_COUNT_PREFIX + tutorialId, 0);
    }

    /**
     * Scans every stored entry and zeros each one whose key starts with the prefix plus this id,
     * so id "map" also resets "mapDetails". Only Integer values are touched.
     */
    public void resetTutorialDisplayCount(String tutorialId) {
        for (Map.Entry<String, ?> entry: preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(TUTORIAL_DISPLAY_COUNT_PREFIX + tutorialId) && (entry.getValue() instanceof Integer)) {
                setInteger(entry.getKey(), 0);
            }
        }
    }

    /**
     * The same scan using the bare prefix. It sets every tutorial count to 0 rather than removing
     * the keys, which reads the same as the getter's default.
     */
    public void resetAllTutorialDisplayCounts() {
        for (Map.Entry<String, ?> entry: preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(TUTORIAL_DISPLAY_COUNT_PREFIX) && (entry.getValue() instanceof Integer)) {
                setInteger(entry.getKey(), 0);
            }
        }
    }

    /**
     * Zeros the last-synced value of every trip found by key prefix. Only Long entries are
     * rewritten, and keys stay in place with 0, matching the getter's default.
     */
    public void resetAllTripsLastSyncedSeconds() {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(TRIPS_LAST_SYNCED_SECONDS_PREFIX) && (entry.getValue() instanceof Long)) {
                setLong(entry.getKey(), 0);
            }
        }
    }

    /**
     * Builds the key once so the read and the write use exactly the same entry.
     */
    public void incrementTutorialDisplayCount(String tutorialId) {
        final String key = TUTORIAL_DISPLAY_COUNT_PREFIX + tutorialId;
        int displayCount = preferences.getInt(key, 0);
        setInteger(key, displayCount + 1);
    }

    /**
     * The key is the prefix plus warning.name(). It is false until setWasWarningShown runs, and no
     * method here sets it back.
     */
    public boolean wasWarningShown(Warning warning){
        return preferences.getBoolean(WAS_WARNING_SHOWN_PREFIX + warning.name(),false);
    }

    public void setWasWarningShown(Warning warning){
        setBoolean(WAS_WARNING_SHOWN_PREFIX + warning.name(),true);
    }

    /**
     * Unless a choice is stored, the default comes from the system configuration locale. Any
     * country whose ISO 3166 alpha-3 code differs from that of Locale.US defaults to metric: "GBR"
     * versus "USA" gives true. A locale with no country yields "", which also means metric.
     */
    public boolean shouldUseMetricSystem() {
        final String country = Resources.getSystem().getConfiguration().locale.getISO3Country();
        final String us = Locale.US.getISO3Country();
        final boolean isMetric = !country.equalsIgnoreCase(us);

        return preferences.getBoolean(USE_METRIC_SYSTEM, isMetric);
    }

    public void setUseMetricSystem(boolean shouldUseMetricSystem) {
        setBoolean(USE_METRIC_SYSTEM, shouldUseMetricSystem);
    }

    /**
     * Returns false until the setter marks that guide key.
     */
    public boolean deletedOldMapFiles(String guideKey) {
        return preferences.getBoolean(DELETED_OLD_MAP_FILES_PREFIX + guideKey, false);
    }

    public void setDeletedOldMapFiles(String guideKey) {
        setBoolean(DELETED_OLD_MAP_FILES_PREFIX + guideKey, true);
    }

    /**
     * Returns the stored type only if its name matches an entry of
     * MapFragment.SUPPORTED_TRANSPORT_TYPES. An unset value, or a name missing from that list,
     * falls back to PEDESTRIAN. The setter stores any type, so a saved type that is not listed
     * still reads back as PEDESTRIAN.
     */
    public MapProvider.TransportType getPreferredTransportType() {
        final String preferredTransportType = preferences.getString(PREFERRED_TRANSPORT_TYPE, null);
        for (MapProvider.TransportType transportType: MapFragment.SUPPORTED_TRANSPORT_TYPES) {
            if (transportType.name().equals(preferredTransportType)) {
                return transportType;
            }
        }

        return MapProvider.TransportType.PEDESTRIAN;
    }

    public void setPreferredTransportType(MapProvider.TransportType transportType) {
        setString(PREFERRED_TRANSPORT_TYPE, transportType.name());
    }

    /**
     * The int and String overloads share one prefix, so migration 5 and component "5" read the
     * same key. There is no int setter, so int migrations have to be marked through the String
     * form.
     */
    public boolean isMigrationPerformed(int migrationVersion) {
        return preferences.getBoolean(MIGRATION_PERFORMED_PREFIX + migrationVersion, false);
    }

    public void setMigrationPerformed(String componentID) {
        setBoolean(MIGRATION_PERFORMED_PREFIX + componentID, true);
    }

    public boolean isMigrationPerformed(String componentID) {
        return preferences.getBoolean(MIGRATION_PERFORMED_PREFIX + componentID, false);
    }

    public boolean shouldShowTestAds() {
        return preferences.getBoolean(SHOULD_SHOW_TEST_ADS, false);
    }

    public void setShowTestAds(boolean showTestAds) {
        setBoolean(SHOULD_SHOW_TEST_ADS, showTestAds);
    }

    public boolean shouldShowAdRequestToast() {
        return preferences.getBoolean(SHOULD_SHOW_AD_REQUEST_TOAST, false);
    }

    public void setShowAdRequestToast(boolean showAdRequestToast) {
        setBoolean(SHOULD_SHOW_AD_REQUEST_TOAST, showAdRequestToast);
    }

    public boolean isAppIntroductionShown() {
        return preferences.getBoolean(APP_INTRODUCTION_SHOWN, false);
    }

    public void setAppIntroductionShown(boolean introductionShown) {
        setBoolean(APP_INTRODUCTION_SHOWN, introductionShown);
    }

    public void setUaHash(String hash) {
        setString(UA_HASH, hash);
    }

    public String getUaHash() {
        return preferences.getString(UA_HASH, null);
    }

    /**
     * One flag per language key, false until set.
     */
    public boolean isSingleGuideAppMandatoryFirstGuideUpdateCompleted(Language language) {
        return preferences.getBoolean(IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX +
                language.getKey(), false);
    }

    /**
     * Writes the given value rather than always true, so a flag can be set back to false.
     */
    public void setSingleGuideAppMandatoryFirstGuideUpdateCompleted(Language language, boolean completed) {
        setBoolean(IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX + language.getKey(), completed);
    }

    public boolean fellBackToInternalStorage() {
        return preferences.getBoolean(FELL_BACK_TO_INTERNAL_STORAGE, false);
    }

    public void setFellBackToInternalStorage(boolean fellBack) {
        setBoolean(FELL_BACK_TO_INTERNAL_STORAGE, fellBack);
    }

    public void setPreAppliedCouponCode(String guideKey, String preAppliedCouponCode) {
        setString(PRE_APPLIED_COUPON_CODE_PREFIX + guideKey, preAppliedCouponCode);
    }

    /**
     * Keeps one code per guide key and returns null when none is stored. Setting null removes the
     * entry.
     */
    public String getPreAppliedCouponCode(String guideKey) {
        return preferences.getString(PRE_APPLIED_COUPON_CODE_PREFIX + guideKey, null);
    }

    public void setGuideDeeplinkCouponCode(String guideKey, String deeplinkCouponCode) {
        setString(GUIDE_DEEPLINK_COUPON_CODE_PREFIX + guideKey, deeplinkCouponCode);
    }

    public String getGuideDeeplinkCouponCode(String guideKey) {
        return preferences.getString(GUIDE_DEEPLINK_COUPON_CODE_PREFIX + guideKey, null);
    }

    public void setEventBasedDiscountEndTime(String internalName, long time) {
        setLong(EVENT_BASED_DISCOUNT_END_TIME_PREFIX + internalName, time);
    }

    /**
     * Start and end times are stored as longs, and 0 is returned when none was recorded.
     */
    public long getEventBasedDiscountEndTime(String internalName) {
        return preferences.getLong(EVENT_BASED_DISCOUNT_END_TIME_PREFIX + internalName, 0L);
    }

    public void setEventBasedDiscountStartTime(String internalName, long time) {
        setLong(EVENT_BASED_DISCOUNT_START_TIME_PREFIX + internalName, time);
    }

    public long getEventBasedDiscountStartTime(String internalName) {
        return preferences.getLong(EVENT_BASED_DISCOUNT_START_TIME_PREFIX + internalName, 0L);
    }

    public boolean isEventBasedDiscountFinished(String internalName) {
        return preferences.getBoolean(KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX + internalName, false);
    }

    public boolean isEventBasedDiscountEndOverrideApplied(String discountInternalName, int offerId) {
        // Appends "_" and the offer id after the internal name, so each offer of a discount has
        // its own override flag.
        return preferences.getBoolean(KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX + discountInternalName + "_" + offerId, false);
    }

    public void setEventBasedDiscountEndOverrideApplied(String discountInternalName, int offerId, boolean overrideApplied) {
        setBoolean(KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX + discountInternalName + "_" + offerId, overrideApplied);
    }

    public void setEventBasedDiscountFinished(String internalName, boolean finished) {
        setBoolean(KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX + internalName, finished);
    }

    public void setApiNetworkDebuggingEnabled(boolean enabled) {
        setBoolean(KEY_API_NETWORK_DEBUGGING_ENABLED, enabled);
    }

    public boolean isApiNetworkDebuggingEnabled() {
        return preferences.getBoolean(KEY_API_NETWORK_DEBUGGING_ENABLED, false);
    }

    public void setNetworkStatus(String status) {
        setString(NETWORK_STATUS, status);
    }

    public String getNetworkStatus() {
        return preferences.getString(NETWORK_STATUS, null);
    }

    public void setShowPushWarning(boolean showPushWarning) {
        setBoolean(SHOW_PUSH_WARNING, showPushWarning);
    }

    /**
     * Defaults to true, so the warning is shown until it is turned off.
     */
    public boolean shouldShowPushWarning() {
        return preferences.getBoolean(SHOW_PUSH_WARNING, true);
    }

    /**
     * Returns 0 when no preferred date is stored. Otherwise it returns the milliseconds given to
     * the setter.
     */
    public long getPreferredAccommodationBookingCheckInDate() {
        return preferences.getLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE, 0L);
    }

    public long getPreferredAccommodationBookingCheckOutDate() {
        return preferences.getLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE, 0L);
    }

    public void setPreferredAccommodationBookingCheckInDate(long millis) {
        setLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE, millis);
    }

    public void setPreferredAccommodationBookingCheckOutDate(long millis) {
        setLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE, millis);
    }

    public void setTripcloudAdvertisementLastDisplayedTime(long time) {
        setLong(TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME, time);
    }

    public long getTripcloudAdvertisementLastDisplayedTime() {
        return preferences.getLong(TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME, 0L);
    }

    /**
     * The key is the prefix directly followed by the trip id. The value is 0 when never synced or
     * after resetAllTripsLastSyncedSeconds.
     */
    public long getTripsLastSyncedSeconds(long tripId) {
        return preferences.getLong(TRIPS_LAST_SYNCED_SECONDS_PREFIX + tripId, 0);
    }

    public void setTripsLastSyncedSeconds(long tripId, long seconds) {
        setLong(TRIPS_LAST_SYNCED_SECONDS_PREFIX + tripId, seconds);
    }

    public void setDatabaseStorageDirectoryPath(String path) {
        setString(DATABASE_STORAGE_DIRECTORY_PATH, path);
    }

    public String getDatabaseStorageDirectoryPath() {
        return preferences.getString(DATABASE_STORAGE_DIRECTORY_PATH, null);
    }

    public void setFileStorageDirectoryPath(String path) {
        setString(FILE_STORAGE_DIRECTORY_PATH, path);
    }

    public String getFileStorageDirectoryPath() {
        return preferences.getString(FILE_STORAGE_DIRECTORY_PATH, null);
    }

    public boolean showNetworkSettingsOverlay() {
        // Defaults to true, so the overlay is shown until it is disabled.
        return preferences.getBoolean(SHOW_NETWORK_SETTINGS_OVERLAY, true);
    }

    public void setNetworkSettingsOverlay(boolean status) {
        setBoolean(SHOW_NETWORK_SETTINGS_OVERLAY, status);
    }

    /**
     * Stored as a long that callers set to an absolute value; there is no increment method here.
     */
    public long getGuideInternalIntersitialActionCount() {
        return preferences.getLong(GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT, 0L);
    }

    public void setGuideInternalInterstitialActionCount(long count) {
        setLong(GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT, count);
    }

    public long getLastShownMiniappContainerUpsell() {
        return preferences.getLong(LAST_SHOWN_MINIAPP_CONTAINER_UPSELL, 0L);
    }

    public void setLastShownMiniappContainerUpsell(long timeInMillis) {
        setLong(LAST_SHOWN_MINIAPP_CONTAINER_UPSELL, timeInMillis);
    }


    public void setAbTestingOverride(String experimentName, String experimentBranch) {
        setString(AB_TESTING_OVERRIDE_PREFIX + experimentName, experimentBranch);
    }

    public String getAbTestingOverride(String experimentName) {
        // Returns "" rather than null when no override exists for the experiment, so callers must
        // test for an empty string.
        return preferences.getString(AB_TESTING_OVERRIDE_PREFIX + experimentName, "");
    }

    public void setInstallId(String installId) {
        setString(INSTALL_ID, installId);
    }

    public String getInstallId() {
        return preferences.getString(INSTALL_ID, null);
    }

    public void setFirstSignInSession(int value) {
        setInteger(FIRST_SIGN_IN_SESSION, value);
    }

    public int getFirstSignInSession() {
        return preferences.getInt(FIRST_SIGN_IN_SESSION, 0);
    }

    /**
     * Keeps one last-shown time per city id, returning 0 if the overlay was never shown.
     */
    public long getMastercardPricelessCityPurchaseOverlayLastShown(int cityId) {
        return preferences.getLong(MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX + cityId, 0);
    }

    public void setMastercardPricelessCityPurchaseOverlayLastShown(int cityId, long timeMillis) {
        setLong(MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX + cityId, timeMillis);
    }

    public long getMastercardAustriaPostDownloadDialogLastShown() {
        return preferences.getLong(MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN, 0);
    }

    public void setMastercardAustriaPostDownloadDialogLastShown(long timeMillis) {
        setLong(MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN, timeMillis);
    }

    public boolean isGiftGarsavexUnlimitedBannerEnabled() {
        // Defaults to true, so the banner is enabled until it is switched off.
        return preferences.getBoolean(IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED, true);
    }

    public void setGiftGarsavexUnlimitedBannerEnabled(boolean isEnabled) {
        setBoolean(IS_GIFT_GARSAVEX_UNLIMITED_BANNER_ENABLED, isEnabled);
    }

    public boolean areStartupNotificationsEnabled() {
        return preferences.getBoolean(ARE_STARTUP_NOTIFICATIONS_ENABLED, true);
    }

    public void setStartupNotificationsEnabled(boolean areEnabled) {
        setBoolean(ARE_STARTUP_NOTIFICATIONS_ENABLED, areEnabled);
    }

    public String getUserPreferredStoragePath() {
        // The default is computed on every call, even when a path is stored, because Java
        // evaluates the argument before getString runs. That means StorageManager.getInstance() is
        // always consulted here.
        return preferences.getString(USER_PREFERRED_STORAGE_PATH, StorageManager.getInstance().getInternalFilesDir().getAbsolutePath());
    }

    public void setUserPreferredStoragePath(String storagePath) {
        setString(USER_PREFERRED_STORAGE_PATH, storagePath);
    }

    public String getTripSyncErrorUserMessagePrefix(long tripId) {
        // Returns the stored message for that trip id, or "" when none exists.
        return preferences.getString(TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX + tripId, "");
    }

    public void setTripSyncErrorUserMessagePrefix(long tripId, String userMessage) {
        setString(TRIP_SYNC_ERROR_USER_MESSAGE_PREFIX + tripId, userMessage);
    }

    public void setLastStartMapVersion(String mapVersion) {
        setString(LAST_START_MAP_VERSION, mapVersion);
    }

    public String getLastStartMapVersion() {
        // Returns "" when no map version was recorded.
        return preferences.getString(LAST_START_MAP_VERSION, "");
    }

    /**
     * A stored 0 marks "unset" and yields null. The folder id's toString forms the key suffix.
     */
    public Date getLastOptimizedDay(UUID placeListFolderId) {
        long time = preferences.getLong(LAST_OPTIMIZED_DAY_PREFIX + placeListFolderId.toString(), 0L);
        return time != 0L ? new Date(time) : null;
    }

    public void setLastOptimizedDay(UUID placeListFolderId, long instant) {
        setLong(LAST_OPTIMIZED_DAY_PREFIX + placeListFolderId.toString(), instant);
    }

    /**
     * The legacy single-trip entry, which getLastOpenedTrips reads only as a fallback. An empty
     * value gives null. Malformed text makes UUID.fromString throw IllegalArgumentException, which
     * the caller catches.
     */
    private UUID getLastOpenedTripId(long guideId) {
        String id = preferences.getString(KEY_LAST_OPENED_PLACE_LIST_ID_PREFIX + guideId, "");
        return id.isEmpty() ? null : UUID.fromString(id);
    }

    public boolean isPendingPushToSyncGuides() {
        return preferences.getBoolean(KEY_PENDING_PUSH_TO_SYNC_GUIDES, false);
    }

    public void setPendingPushToSyncGuides(boolean isPending) {
        setBoolean(KEY_PENDING_PUSH_TO_SYNC_GUIDES, isPending);
    }

    public boolean isPendingPushToSyncTrips() {
        return preferences.getBoolean(KEY_PENDING_PUSH_TO_SYNC_TRIPS, false);
    }

    public void setPendingPushToSyncTrips(boolean isPending) {
        setBoolean(KEY_PENDING_PUSH_TO_SYNC_TRIPS, isPending);
    }

    public void setSingleGuideAppGuideOpened(boolean value) {
        setBoolean(KEY_SINGLE_GUIDE_APP_GUIDE_OPENED, value);
    }

    public boolean isSingleGuideAppGuideOpened() {
        return preferences.getBoolean(KEY_SINGLE_GUIDE_APP_GUIDE_OPENED, false);
    }

    /**
     * Fetches a user-preference to show/not-show the map debug overlay on the UI
     *
     * @return boolean value indicating show map debug overlay or not
     */
    public boolean showMapDebugOverlay() {
        return preferences.getBoolean(SHOW_MAP_DEBUG_OVERLAY, false);
    }

    /**
     * Sets a user-preference to show/not-show the map debug overlay on the UI
     *
     * @param value indicating show map debug overlay or not
     */
    public void setMapDebugOverlay(boolean value) {
        setBoolean(SHOW_MAP_DEBUG_OVERLAY, value);
    }

    /**
     * Sets the path specified by user where map files should be stored.
     *
     * @param path -> String: User specified map storage directory path
     */
    public void setMapStoragePath(String path) {
        setString(MAP_STORAGE_PATH, path);
    }

    /**
     * Gets the directory path for map storage specified by user.
     *
     * @return -> String: user specified map storage directory path
     */
    public String getMapStoragePath() {
        // Returns "" rather than null when no path has been stored.
        return preferences.getString(MAP_STORAGE_PATH, "");
    }

    /**
     * Sets the path specified by user where image files should be stored.
     *
     * @param path -> String: Absolute path of the image files
     */
    public void setImageStoragePath(String path) {
        setString(IMAGES_STORAGE_PATH, path);
    }

    /**
     * Gets the directory path for image storage specified by user.
     *
     * @return -> String: user specified image storage directory path
     */
    public String getImageStoragePath() {
        return preferences.getString(IMAGES_STORAGE_PATH, "");
    }

    public void setMapAndImagesStorageMigrationUnmoved(String unmoved) {
        setString(MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED, unmoved);
    }

    public String getMapAndImagesStorageMigrationUnmoved() {
        // Returns "" when nothing has been recorded.
        return preferences.getString(MAP_AND_IMAGES_STORAGE_MIGRATION_UNMOVED, "");
    }

    /**
     * Gets all pending push notification IDs. The returned set is a copy of the set that is
     * stored internally.
     *
     * @return A set of unique push notification IDs.
     */
    public Set<Integer> getPendingPushNotificationIds() {
        // All ids are stored as one comma-joined string such as "3,17,42". An empty string yields
        // a fresh HashSet instead of being split.
        String values = preferences.getString(KEY_PENDING_PUSH_NOTIFICATIONS, "");
        return values.isEmpty() ? new HashSet<>() : CollectionUtils.mapUnique(StringUtils.split(values, ','),
                Mapper.STRING_INTEGER_MAPPER);
    }

    /**
     * Stores the specified IDs as the stored push notification IDs. The old set is overwritten.
     *
     * @param notificationIds A set of pending push notification IDs
     */
    public void setPendingPushNotificationIds(Set<Integer> notificationIds) {
        // The text order of the joined ids follows the iteration order of the given set.
        setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(notificationIds, ','));
    }

    /**
     * Appends the specified ID to the set of push notification IDs stored internally. If the ID
     * already exists, the new set will still contain it as it is backed by a set.
     *
     * @param notificationId The push notification ID that should be added.
     */
    public void addPendingPushNotificationId(int notificationId) {
        // Reads, modifies and rewrites the whole string. Reading "3,17" and adding 42 writes the
        // three ids in the set's iteration order. Adding 17 again writes the same ids as before.
        Set<Integer> pendingPushNotificationIds = getPendingPushNotificationIds();
        pendingPushNotificationIds.add(notificationId);
        setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(pendingPushNotificationIds, ','));
    }

    /**
     * Removes the specified ID from the set of push notification IDs stored internally. If the ID
     * does not exist, the stored set will remain unchanged.
     *
     * @param notificationId The push notification ID that should be removed.
     */
    public void removePendingPushNotificationId(int notificationId) {
        // Follows the same read-modify-write path as the add method, rewriting the joined string
        // even when nothing was removed.
        Set<Integer> pendingPushNotificationIds = getPendingPushNotificationIds();
        pendingPushNotificationIds.remove(notificationId);
        setString(KEY_PENDING_PUSH_NOTIFICATIONS, StringUtils.join(pendingPushNotificationIds, ','));
    }

    public void setCustomRequestParams(String customParams) {
        setString(KEY_CUSTOM_REQUEST_PARAMS, customParams);
    }

    public String getCustomRequestParams() {
        return preferences.getString(KEY_CUSTOM_REQUEST_PARAMS, "");
    }

    public long getBackgroundLocationDistance() {
        // Distance, time and last-sent all return 0 until the matching setter runs.
        return preferences.getLong(KEY_BACKGROUND_LOCATION_DISTANCE, 0);
    }

    public void setBackgroundLocationDistance(long distance) {
        setLong(KEY_BACKGROUND_LOCATION_DISTANCE, distance);
    }

    public long getBackgroundLocationTime() {
        return preferences.getLong(KEY_BACKGROUND_LOCATION_TIME, 0);
    }

    public void setBackgroundLocationTime(long time) {
        setLong(KEY_BACKGROUND_LOCATION_TIME, time);
    }

    public long getBackgroundLocationLastSent() {
        return preferences.getLong(KEY_BACKGROUND_LOCATION_LAST_SENT, 0);
    }

    public void setBackgroundLocationLastSent(long time) {
        setLong(KEY_BACKGROUND_LOCATION_LAST_SENT, time);
    }

    public Pair<Double, Double> getBackgroundLocationLastLatLong() {
        double lastLat = 0f;
        double lastLon = 0f;
        // The stored text is "lat,lon", and the default "0,0" parses to (0.0, 0.0). Text that does
        // not split into exactly two parts returns (0.0, 0.0) without logging.
        String values = preferences.getString(KEY_BACKGROUND_LOCATION_LAST_LAT_LONG, "0,0");
        String[] splitValues = values.split(",");
        if (splitValues.length == 2) {
            try {
                // If the latitude parses but the longitude does not, lastLat keeps its parsed
                // value and lastLon stays 0, because the first assignment finished before the
                // exception.
                lastLat = Double.valueOf(splitValues[0]);
                lastLon = Double.valueOf(splitValues[1]);
            }
            catch (NumberFormatException e) {
                TwLog.e(getClass(), "Failed to parse last background lat/long!", e);
            }
        }
        return new Pair<>(lastLat, lastLon);
    }

    public void setBackgroundLocationLastLatLong(double latitude, double longitude) {
        // Concatenating a double uses Double.toString, which always writes "." regardless of
        // locale, so the "," separator cannot clash: 48.2 and 16.37 become "48.2,16.37".
        setString(KEY_BACKGROUND_LOCATION_LAST_LAT_LONG, latitude + "," + longitude);
    }

    /**
     * Appends "timestamp: value" to the existing text, with "===ENTRY===" between entries. The
     * first entry gets no leading separator, so a log holding one entry has no separator at all.
     */
    public void appendBackgroundLocationUpdateLog(String value) {
        String currentValue = preferences.getString(KEY_BACKGROUND_LOCATION_UPDATE_LOG, "");
        StringBuilder newValue = new StringBuilder();
        if (!currentValue.isEmpty()) {
            newValue.append(currentValue).append("===ENTRY===");
        }
        newValue.append(DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis()))).append(": ").append(value);
        setString(KEY_BACKGROUND_LOCATION_UPDATE_LOG, newValue.toString());
    }

    public void clearBackgroundLocationUpdateLog() {
        // Empties the log by storing "", which the append method treats as having no previous
        // entries.
        setString(KEY_BACKGROUND_LOCATION_UPDATE_LOG, "");
    }

    public void setTravelQuizScore(long totalScore, long guideId, int quizSectionId, TravelQuizDifficulty difficulty) {
        // The key joins guide id, section id and difficulty.id with "_". For example, guide 12,
        // section 3 and difficulty id 2 give the prefix plus "12_3_2".
        setLong(KEY_TRAVEL_QUIZ_SCORE_PREFIX + guideId + "_" + quizSectionId + "_" + difficulty.id, totalScore);
    }

    public long getTravelQuizScore(long guideId, int quizSectionId, TravelQuizDifficulty difficulty) {
        return preferences.getLong(KEY_TRAVEL_QUIZ_SCORE_PREFIX + guideId + "_" + quizSectionId + "_" + difficulty.id, 0L);
    }

    public void setTravelQuizLastPlayedDifficulty(long guideId, TravelQuizDifficulty difficulty) {
        setInteger(KEY_TRAVEL_QUIZ_LAST_PLAYED_DIFFICULTY_PREFIX + guideId, difficulty.id);
    }

    public int getTravelQuizLastPlayedDifficulty(long guideId) {
        // Returns the difficulty's int id, or UNKNOWN.id when nothing is stored, rather than a
        // TravelQuizDifficulty value.
        return preferences.getInt(KEY_TRAVEL_QUIZ_LAST_PLAYED_DIFFICULTY_PREFIX + guideId, TravelQuizDifficulty.UNKNOWN.id);
    }

    public void setTravelQuizLastPlayedGuide(long quizSectionId, int guideId) {
        // Keyed by quiz section, storing the guide id. It reads back as 0 when unset.
        setInteger(KEY_TRAVEL_QUIZ_LAST_PLAYED_GUIDE_PREFIX + quizSectionId, guideId);
    }

    public int getTravelQuizLastPlayedGuide(long quizSectionId) {
        return preferences.getInt(KEY_TRAVEL_QUIZ_LAST_PLAYED_GUIDE_PREFIX + quizSectionId, 0);
    }

    public List<String> getBackgroundLocationUpdateLogEntries() {
        // Splits on the separator that appendBackgroundLocationUpdateLog inserts. An empty log
        // still yields a one-element list holding "", because "".split(...) returns [""]. The list
        // from Arrays.asList is fixed-size.
        String value = preferences.getString(KEY_BACKGROUND_LOCATION_UPDATE_LOG, "");
        String[] entries = value.split("===ENTRY===");
        return Arrays.asList(entries);
    }

    @SuppressLint("ApplySharedPref")
    public void setDevicePrivacyConsents(Set<PrivacyConsent> currentConsent) {
        // Encodes each consent as typeId:granted, with granted written as 1 or 0, and separates
        // consents with commas. For example, type 2 granted and type 5 denied give "2:1,5:0"; the
        // order follows the set's iteration.
        String result = CollectionUtils.foldIndexed(currentConsent, new StringBuilder(), new IndexedAccumulator<PrivacyConsent, StringBuilder>() {
            @Override
            public StringBuilder apply(int index, PrivacyConsent item, StringBuilder acc) {
                if (index > 0) {
                    acc.append(',');
                }
                acc.append(item.type.id);
                acc.append(":");
                acc.append(item.granted ? 1 : 0);
                return acc;
            }
        }).toString();

        // commit() writes synchronously, and the lint annotation above suppresses the warning
        // about that. The returned success flag is ignored.
        preferences.edit().putString(KEY_DEVICE_PRIVACY_CONSENTS, result).commit();
    }

    /**
     * Parsing is strict. A piece with fewer than two parts, a non-number, or a granted value other
     * than 0 or 1 discards the whole stored set and returns an empty one. Only unknown type ids
     * are skipped one by one, so "2:1,9:0" with 9 unknown yields one consent, while "2:1,5:x"
     * yields none.
     */
    public Set<PrivacyConsent> getDevicePrivacyConsents() {
        String rawValue = preferences.getString(KEY_DEVICE_PRIVACY_CONSENTS, "");
        if(rawValue.isEmpty()) {
            return Collections.emptySet();
        }

        String[] separated = StringUtils.split(rawValue, ',');
        HashSet<PrivacyConsent> result = new HashSet<>();
        for(String piece: separated) {
            String[] tuple = StringUtils.split(piece, ':');
            if(tuple.length < 2) {
                return Collections.emptySet();
            }
            int tupleType;
            int tupleGranted;
            try {
                tupleType = Integer.parseInt(tuple[0]);
                tupleGranted = Integer.parseInt(tuple[1]);
            } catch(NumberFormatException e) {
                TwLog.e(getClass(), "Failed to parse element of device privacy consent!", e);
                return Collections.emptySet();
            }

            if(tupleGranted != 1 && tupleGranted != 0) {
                TwLog.e(getClass(), "Invalid consent granted value: " + tupleGranted);
                return Collections.emptySet();
            }

            if(PrivacyConsentType.fromId(tupleType) == PrivacyConsentType.UNKNOWN) {
                TwLog.e(getClass(), "Unknown consent type ID: " + tupleType);
                // Skip unknown consent types
                continue;
            }
            // Turns the 1/0 flag back into a boolean for the rebuilt consent.
            result.add(new PrivacyConsent(tupleType, (tupleGranted == 1)));
        }
        return result;
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void setUnsentDevicePrivacyConsents(Set<PrivacyConsentType> unsentTypes) {
        String result = StringUtils.join(
                CollectionUtils.map(unsentTypes, new Mapper<PrivacyConsentType, Integer>() {
                    @Override
                    public Integer apply(PrivacyConsentType input) {
                        return input.id;
                    }
                })
        , ',');
        preferences.edit().putString(KEY_DEVICE_PRIVACY_CONSENTS_UNSENT, result).commit();
    }

    /**
     * More lenient than getDevicePrivacyConsents: the mapper returns null for a non-numeric id or
     * one that maps to UNKNOWN, instead of discarding the other ids. An empty value returns an
     * immutable empty set.
     */
    public Set<PrivacyConsentType> getUnsentDevicePrivacyConsents() {
        String rawValue = preferences.getString(KEY_DEVICE_PRIVACY_CONSENTS_UNSENT, "");
        if(rawValue.isEmpty()) {
            return Collections.emptySet();
        }

        return CollectionUtils.mapUniqueNotNull(StringUtils.split(rawValue, ','), new Mapper<String, PrivacyConsentType>() {
            @Override
            public PrivacyConsentType apply(String id) {
                try {
                    PrivacyConsentType result = PrivacyConsentType.fromId(Integer.parseInt(id));
                    return result != PrivacyConsentType.UNKNOWN ? result : null;
                } catch (NumberFormatException e) {
                    TwLog.e(UserSharedPreferences.class, "Failed to parse unsent consent type ID as number: " + id);
                    return null;
                }
            }
        });
    }

    public boolean isStartupComplete() {
        // Returns false until setStartupComplete stores true.
        return preferences.getBoolean(KEY_STARTUP_COMPLETE, false);
    }

    public void setStartupComplete(boolean wasStartupComplete) {
        setBoolean(KEY_STARTUP_COMPLETE, wasStartupComplete);
    }

    public boolean isInitialMapConsentShown() {
        return preferences.getBoolean(KEY_INITIAL_MAP_CONSENT_SHOWN, false);
    }

    public void setInitialMapConsentShown(boolean wasMapConsentShown) {
        setBoolean(KEY_INITIAL_MAP_CONSENT_SHOWN, wasMapConsentShown);
    }

    public boolean isPhrasebookContentUpdateMessageShown(String phrasebookId){
        // One flag per phrasebook id, false until set.
        return preferences.getBoolean(KEY_PHRASEBOOK_CONTENT_UPDATE_MESSAGE_SHOWN_PREFIX + phrasebookId, false);
    }

    public void setPhrasebookContentUpdateMessageShown(String phrasebookId, boolean shown){
        setBoolean(KEY_PHRASEBOOK_CONTENT_UPDATE_MESSAGE_SHOWN_PREFIX + phrasebookId, shown);
    }

    public boolean isGoogleMapsWayPointLimitWarningShown() {
        return preferences.getBoolean(KEY_GOOGLE_MAPS_WAYPOINT_LIMIT_WARNING_SHOWN, false);
    }

    public void setGoogleMapsWayPointLimitWarningShown() {
        // Only ever sets the flag to true; no method here clears it.
        setBoolean(KEY_GOOGLE_MAPS_WAYPOINT_LIMIT_WARNING_SHOWN, true);
    }

    public void setLastOpenedGuides(List<Integer> guideIds, long tripId) {
        // Wrapping the ids in a LinkedHashSet drops repeats while keeping first-seen order, so
        // [3,5,3,7] is stored as "3,5,7".
        setString(LAST_OPENED_GUIDES_PREFIX + tripId, StringUtils.join(new LinkedHashSet<>(guideIds), ','));
    }

    public List<Integer> getLastOpenedGuides(long tripId) {
        // Parses each comma-separated piece with Integer.valueOf. Any exception, such as from a
        // non-numeric piece, resets the stored list to empty and returns a new empty ArrayList.
        try {
            String value = preferences.getString(LAST_OPENED_GUIDES_PREFIX + tripId, "");
            return CollectionUtils.map(StringUtils.split(value, ','), new Mapper<String, Integer>() {
                @Override
                public Integer apply(String input) {
                    return Integer.valueOf(input);
                }
            });
        }
        catch (Exception e) {
            // Reset this as it is broken
            setLastOpenedGuides(Collections.emptyList(), tripId);
            return new ArrayList<>();
        }
    }

    public void setLastOpenedGuide(int guideId, long tripId) {
        // Moves the id to the end: [3,5,7] with guide 5 becomes [3,7,5].
        // remove(Integer.valueOf(...)) removes by value, whereas remove(int) would remove by
        // index. The list returned by getLastOpenedGuides must therefore be modifiable.
        List<Integer> lastOpenedGuides = getLastOpenedGuides(tripId);
        lastOpenedGuides.remove(Integer.valueOf(guideId));
        lastOpenedGuides.add(guideId);
        setLastOpenedGuides(lastOpenedGuides, tripId);
    }

    public Integer getLastOpenedGuide(long tripId) {
        // The most recently opened guide is the last element. Returns null when the list is empty.
        List<Integer> lastOpenedGuides = getLastOpenedGuides(tripId);
        return !lastOpenedGuides.isEmpty() ? lastOpenedGuides.get(lastOpenedGuides.size() - 1) : null;
    }

    public void setLastOpenedTrip(UUID tripId, long guideId) {
        // Copies into a new ArrayList because getLastOpenedTrips can return
        // Collections.singletonList or emptyList, and both reject remove and add. Removing first,
        // then appending, puts tripId last, so getLastOpenedTrip returns it.
        List<UUID> lastOpenedTrips = new ArrayList<>(getLastOpenedTrips(guideId));
        lastOpenedTrips.remove(tripId);
        lastOpenedTrips.add(tripId);
        setLastOpenedTrips(lastOpenedTrips, guideId);
    }

    public UUID getLastOpenedTrip(long guideId) {
        // The most recent trip is the last element, or null when there is none.
        List<UUID> lastOpenedTrips = getLastOpenedTrips(guideId);
        return !lastOpenedTrips.isEmpty() ? lastOpenedTrips.get(lastOpenedTrips.size() - 1) : null;
    }

    @Override
    public String toString() {
        // Produces one "key:value" line per stored entry, such as "APP_START_COUNT:3". The order
        // follows the map that getAll returns.
        Map<String, ?> allPrefs = preferences.getAll();
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : allPrefs.keySet()) {
            stringBuilder.append(key).append(':').append(allPrefs.get(key).toString()).append('\n');
        }
        return stringBuilder.toString();
    }

    public void setLastOpenedTrips(List<UUID> lastOpenedTrips, long guideId) {
        // Joins the UUIDs with commas in list order, oldest first. Unlike setLastOpenedGuides,
        // this does not remove duplicates; setLastOpenedTrip removes the id before appending it.
        setString(LAST_OPENED_TRIPS_PREFIX + guideId, StringUtils.join(lastOpenedTrips, ','));
    }

    public List<UUID> getLastOpenedTrips(long guideId) {
        // Each piece goes through UUID.fromString, so a malformed entry throws. The catch below
        // then resets the list to empty.
        try {
            String value = preferences.getString(LAST_OPENED_TRIPS_PREFIX + guideId, "");
            // Without a stored list, fall back to the legacy single last-opened trip id
            if(value.isEmpty()) {
                UUID lastTrip = getLastOpenedTripId(guideId);
                if(lastTrip != null) {
                    List<UUID> newValue = Collections.singletonList(lastTrip);
                    // Saving the migrated id under the list key means the legacy entry is
                    // consulted only while that list is empty. The legacy key itself is not
                    // removed.
                    setLastOpenedTrips(newValue, guideId);
                    return newValue;
                }
                return Collections.emptyList();
            }
            return CollectionUtils.map(StringUtils.split(value, ','), new Mapper<String, UUID>() {
                @Override
                public UUID apply(String input) {
                    return UUID.fromString(input);
                }
            });
        }
        catch (Exception e) {
            // Reset this as it is broken
            setLastOpenedTrips(Collections.emptyList(), guideId);
            return new ArrayList<>();
        }
    }

    public void setDayTourTipsEnabled(boolean enabled, UUID dayTour) {
        // The key is the prefix plus the UUID's string form. A null tour concatenates as "null".
        setBoolean(DAY_TOUR_TIPS_ENABLED_PREFIX + dayTour, enabled);
    }

    public boolean areDayTourTipsEnabled(UUID dayTour) {
        // Defaults to true, so tips are on for any tour that has never been toggled.
        return preferences.getBoolean(DAY_TOUR_TIPS_ENABLED_PREFIX + dayTour, true);
    }
}
