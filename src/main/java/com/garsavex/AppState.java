/*
 * Boots the application process: onCreate records the single instance, then initializes app-wide
 * singletons in a fixed order, each given the application context, and finally registers this
 * object with a ForegroundStateMonitor. Foreground and background transitions then drive consent
 * refresh, session extension, guide, trip and push sync, and background location settings. Server
 * configuration is cached in memory and backed by its serialized copy, while the startup-complete
 * flag lives in user shared preferences. Framework configuration changes are rebroadcast on the
 * default EventBus as ConfigurationChangeEvent objects.
 */
package com.garsavex;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AdjustAdEvenAnalyzer;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.MapAbTestSource;
import com.garsavex.analytics.firebase.FirebaseAbTestSource;
import com.garsavex.api.ApiManager;
import com.garsavex.deeplink.DeeplinkManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.ForegroundStateMonitor;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.location.LocationManager;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.PushNotificationRegistrar;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import de.greenrobot.event.EventBus;

/**
 * Main application class.
 * Handles initialization of all app-wide managers and monitors foreground/background state
 */
public class AppState extends MultiDexApplication implements ForegroundStateMonitor.Listener {

    //----------------------------------------------------------------------------------------------
    // Static Members
    //----------------------------------------------------------------------------------------------

    //The single app instance
    private static AppState sInstance;

    //----------------------------------------------------------------------------------------------
    // Class Members
    //----------------------------------------------------------------------------------------------

    private ServerConfig mServerConfig;

    /**
     * Created only at the very end of onCreate; until then it is null, so isInForeground must not
     * be reached earlier.
     */
    private ForegroundStateMonitor mForegroundStateMonitor;

    //----------------------------------------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        // sInstance is assigned before any manager is initialized, so any code that calls
        // getInstance during the sequence below gets this object rather than null.
        super.onCreate();
        //Init static
        sInstance = this;
        //User shared preferences are initialized first
        initializeUserSharedPreferences();
        initializeStorage();
        // Must stay ahead of initializeElneViaSdk, which passes the current app language to the
        // SDK.
        initializeLanguage();
        initializeDeviceInfo();
        initializeNetwork();
        initializeApiManager();
        initializeLocationManager();
        initializePrivacyManager();
        // Placed after the privacy manager setup because it reads the remote config consent from
        // PrivacyManager.
        initializeAbTestingConfig();
        initializeAdjustSdk();
        initializeCrashLogging();
        initializeAnalytics();
        initializeDeveloperOptions();
        initializeAccountManager();
        initializeGuideManager();
        initializePreviewRestriction();
        initializeDeeplinkManager();
        initializeImageLoading();
        initializeDefaultTypeFace();
        initializeMigrationManager();
        initializeSscVisualIdentities();
        initializeColors();
        initializeElneViaSdk();
        //Setup foreground state monitoring
        mForegroundStateMonitor = new ForegroundStateMonitor(getApplicationContext());
        // The listener is registered only after every manager above is initialized, since both
        // transition callbacks call into those managers.
        mForegroundStateMonitor.addListener(this);
    }

    //----------------------------------------------------------------------------------------------
    // Manager Initialization
    //----------------------------------------------------------------------------------------------

    /**
     * Initializes the Adjust SDK.
     */
    private void initializeAdjustSdk() {
        final AdjustAdEvenAnalyzer adjustAdEvenAnalyzer = new AdjustAdEvenAnalyzer();
        adjustAdEvenAnalyzer.initialize(getApplicationContext());
    }

    private void initializePrivacyManager() {
        PrivacyManager.INSTANCE.initialize(getApplicationContext());
    }

    private void initializeElneViaSdk() {
        final ElneViaSdkManager elneViaSdkManager = ElneViaSdkManager.getInstance();
        final LanguageManager languageManager = LanguageManager.getInstance();
        elneViaSdkManager.initialize(getApplicationContext(), languageManager.getAppLanguage());
    }

    private void initializeDeeplinkManager() {
        DeeplinkManager.get().initialize(getApplicationContext());
    }

    private void initializeGuideManager() {
        GuideManager.getInstance().initialize(getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change, such as a locale or orientation change, is first handled by
        // the framework and then forwarded to subscribers of the default EventBus wrapped in a
        // ConfigurationChangeEvent.
        EventBus.getDefault().post(new ConfigurationChangeEvent(newConfig));
    }

    /**
     * Initializes device information.
     */
    private void initializeDeviceInfo() {
        DeviceInfo.getInstance().initialize(getApplicationContext());
    }

    /**
     * Sets up local storage for the application.
     */
    private void initializeStorage() {
        StorageManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * Initializes the network manager.
     */
    private void initializeNetwork() {
        NetworkManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * Initializes the user shared preferences.
     */
    private void initializeUserSharedPreferences() {
        UserSharedPreferences.get().initialize(getApplicationContext());
    }

    /**
     * Initializes the preview restriction manager.
     */
    private void initializePreviewRestriction() {
        PreviewRestrictionManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * Initializes the location manager.
     */
    private void initializeLocationManager() {
        LocationManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * Prepares the API manager for server communication.
     */
    private void initializeApiManager() {
        ApiManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * Initializes image loading library (Glide).
     */
    private void initializeImageLoading() {
        // Glide.get builds the Glide singleton on its first call, so image loading is set up here
        // instead of on the first image request.
        Glide.get(getApplicationContext());
    }

    /**
     * No custom typeface is set.
     */
    private void initializeDefaultTypeFace() {
    }

    /**
     * Sets up developer options.
     */
    private void initializeDeveloperOptions() {
        // These preferences are read only after initializeUserSharedPreferences has run at the
        // start of onCreate.
        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        if (!userSharedPreferences.areDeveloperOptionsEnabled())
            userSharedPreferences.setDeveloperOptionsEnabled(false);

        //Make sure developer options updates are executed on a separate thread other than UI
        if (userSharedPreferences.areDeveloperOptionsEnabled()) {
            // The task is started only when developer options are stored as enabled, and runs on
            // the shared thread pool executor rather than the default serial executor of
            // AsyncTask.
            new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Initializes user account management system.
     */
    private void initializeAccountManager() {
        UserAccountManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * @see AnalyticsManager
     */
    private void initializeAnalytics() {
        AnalyticsManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * Configures A/B testing with Firebase Remote Config, or a map based source when A/B testing is disabled.
     */
    public void initializeAbTestingConfig() {
        AbTestConfig abTestConfig = AbTestConfig.get();

        final boolean consentGranted = PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.FIREBASE_REMOTE_CONFIG);

        // The resource flag picks the source. Example: flag true and consent false gives
        // FirebaseAbTestSource(false); flag false gives a MapAbTestSource whatever the consent is.
        abTestConfig.initialize(getResources().getBoolean(R.bool.ab_testing_enabled) ? new FirebaseAbTestSource(consentGranted) : new MapAbTestSource());
        // The enabled state follows the consent alone, whichever source was chosen above.
        abTestConfig.setEnabled(consentGranted);
    }

    //====================================================================================================================
    // Migration Manager
    //====================================================================================================================

    /**
     * Initializes the migration manager.
     */
    public void initializeMigrationManager() {
        final MigrationManager migrationManager = MigrationManager.getInstance();
        migrationManager.initialize(getApplicationContext());
    }

    //====================================================================================================================
    // Ssc
    //====================================================================================================================

    /**
     * Initializes the SSC visual identities.
     */
    private void initializeSscVisualIdentities() {
        final SscVisualIdentityManager sscVisualIdentityManager = SscVisualIdentityManager.getInstance();
        sscVisualIdentityManager.initialize(getApplicationContext());
    }

    /**
     * Initializes the color manager.
     */
    private void initializeColors() {
        final ColorManager colorManager = ColorManager.getInstance();
        colorManager.initialize(getApplicationContext());
    }

    /**
     * Sets up crash reporting and logging.
     */
    private void initializeCrashLogging() {
        final CrashLogger crashLogger = CrashLogger.getInstance();
        crashLogger.initialize(getApplicationContext());
    }

    /**
     * Initializes the language manager.
     */
    private void initializeLanguage() {
        LanguageManager.getInstance().initialize(getApplicationContext());
    }

    //----------------------------------------------------------------------------------------------
    // Getters+Setters
    //----------------------------------------------------------------------------------------------

    public ServerConfig getServerConfig() {
        // Storage is read again when nothing is cached or the cached copy does not report an OK
        // status; a cached config with an OK status is reused without touching storage.
        if (mServerConfig == null || !mServerConfig.isStatusOK()) {
            mServerConfig = ServerConfig.getSerialized();
        }
        // Callers never get null: if storage also yields null, ServerConfig.EMPTY is returned but
        // not stored, so the field stays null and the next call tries storage again.
        return mServerConfig != null ? mServerConfig : ServerConfig.EMPTY;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        mServerConfig = serverConfig;
        // A null argument clears the in-memory copy without writing anything, so the next
        // getServerConfig falls back to whatever config was last serialized.
        if (mServerConfig != null) mServerConfig.serialize(getApplicationContext());
    }

    public static AppState getInstance() {
        // Null until onCreate has run.
        return sInstance;
    }

    //----------------------------------------------------------------------------------------------
    // Foreground State
    //----------------------------------------------------------------------------------------------

    @Override
    public void onTransitionedToForeground() {
        final UserSharedPreferences preferences = UserSharedPreferences.get();
        final PrivacyManager privacyManager = PrivacyManager.INSTANCE;
        privacyManager.updateSystemManagedConsentsState();
        // Consents are refreshed and sent on every foreground transition, even before startup
        // completes, because this runs ahead of the startup check.
        privacyManager.sendConsentsToServerAsync();
        //Don't set up anything else until startup is complete
        if (!isStartupComplete()) return;
        //Read and clear the pending sync flags
        final boolean isPendingPushToSyncTrips = preferences.isPendingPushToSyncTrips();
        final boolean isPendingPushToSyncGuides = preferences.isPendingPushToSyncGuides();
        // Both flags are cleared right after being read and before any sync is started, so a given
        // pending push leads to at most one sync request from this method.
        preferences.setPendingPushToSyncGuides(false);
        preferences.setPendingPushToSyncTrips(false);
        final Language appLanguage = LanguageManager.getInstance().getAppLanguage();
        //Extend session
        final UserAccountManager accountManager = UserAccountManager.getInstance();
        // Connectivity is sampled at this moment and passed in as a plain boolean.
        accountManager.extendSessionAsync(false, true, NetworkManager.getInstance().isActiveNetworkConnected(), appLanguage);
        //Sync guides
        GuideManager.getInstance().syncDownAsync(accountManager.getSignedInUserId(), isPendingPushToSyncGuides, appLanguage);
        //Register for push notifications
        PushNotificationRegistrar.registerAsync(getApplicationContext(), appLanguage);
        //Sync trips
        if (isPendingPushToSyncTrips)
            TripPlannerDataHelper.syncTrips(accountManager.getSignedInUserId(), false, getApplicationContext(), appLanguage, true);
        //Trigger default background location updates config
        LocationManager.getInstance().configureBackgroundLocationUpdates(
                preferences.getBackgroundLocationDistance(), preferences.getBackgroundLocationTime());
    }

    @Override
    public void onTransitionedToBackground() {
        //Trigger default background location updates config
        final UserSharedPreferences preferences = UserSharedPreferences.get();
        // The same stored distance and time are applied here and in onTransitionedToForeground, so
        // each transition reapplies the current preference values.
        LocationManager.getInstance().configureBackgroundLocationUpdates(
                preferences.getBackgroundLocationDistance(), preferences.getBackgroundLocationTime());
    }

    public boolean isInForeground() {
        // Delegates to the monitor, so calling this before onCreate has created it throws a
        // NullPointerException.
        return mForegroundStateMonitor.isInForeground();
    }

    public void setStartupComplete(boolean startupComplete) {
        // Kept in shared preferences, so the flag survives process restarts and decides whether
        // onTransitionedToForeground goes past the consent steps.
        UserSharedPreferences.get().setStartupComplete(startupComplete);
    }

    public boolean isStartupComplete() {
        return UserSharedPreferences.get().isStartupComplete();
    }

    /**
     * Posted when configuration of the app changes.
     */
    public static class ConfigurationChangeEvent {

        /**
         * Holds the configuration passed to onConfigurationChanged as it was received.
         */
        private Configuration mConfiguration;

        /**
         * Package-private, so only code in this package, such as onConfigurationChanged, can
         * create these events.
         */
        ConfigurationChangeEvent(Configuration configuration) {
            mConfiguration = configuration;
        }

        public Configuration getConfiguration() {
            return mConfiguration;
        }
    }
}
