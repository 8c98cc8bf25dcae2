package com.garsavex.network;

import android.content.Context;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.ads.AdNetwork;
import com.garsavex.helpers.ExchangeRatesManager;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Publisher;
import com.garsavex.network.api.ServerConfigRequest;
import com.garsavex.network.api.ServerConfigResponse;
import com.garsavex.notification.TwNotificationManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Represents the configuration fetched from the backend that contains server-side controlled application behaviours.
 */
public final class ServerConfig implements Serializable {

    /** The file name to use for serializing server configuration objects. */
    public static final String SERVER_CONFIG_FILE_NAME = "server.cfg";
    /** For serialization. */
    private static final long  serialVersionUID        = -6262028705523010875L;
    /** Invalid server configuration object which can be used to create an empty object in scenarios when a server configuration was not loaded. */
    public static final  ServerConfig        EMPTY                   = new ServerConfig((ServerConfigResponse)null);

    /**
     * All fields keep Java defaults (0, false, null) when built from a null response, as EMPTY is.
     * Collection and string getters substitute empty values for null, so callers never get null
     * from them.
     */
    private int mGuideVersion = 0;
    private List<String>                    mSkobblerAvailableVersions;
    private List<AdNetwork>                 mAdNetworkPrioritiesFree;
    private List<AdNetwork>                 mAdNetworkPrioritiesPaid;
    private boolean                         mIsStatusOk;
    private String                          mExchangeRatesFromEURcsv;
    private String                          mBlogUrl;
    private Map<String, String>             mCrmNotificationStrings;
    private Map<String, Integer>            mCrmNotificationInts;
    private boolean                         mEnhancedRatingEnabled;
    /**
     * Zero means unset. The getters then fall back to 600 seconds (10 minutes) for session checks
     * and 900 seconds (15 minutes) for mobile sales requests.
     */
    private long                            mSessionCheckHoldoffSeconds;
    private long                            mGetMobileSalesHoldoffSeconds;
    private boolean                         mFlightBookingEnabled;
    /**
     * A null blacklist makes isFlightBookingBlacklisted return true for every city, while an empty
     * set blacklists none.
     */
    private Set<Integer>                    mFlightBookingLocationBlacklist;
    private boolean mOpenHelpAsEmail;
    private Map<String, String> mAbTestEntries;
    private Set<Integer> mChapterIdBlackList;
    /**
     * Maps a publisher id to its author ids. An author listed under several publishers resolves to
     * whichever entry iteration reaches first.
     */
    private Map<Integer, Set<Integer>>      publisherIdToAuthorIds;
    private Map<String, String>             stringTransliterations;
    private Map<String, Set<String>>        googleSignInClientIds;
    private String                          instagramUrl;
    /**
     * Unlike the holdoff values, these two have no fallback, so EMPTY reports 0 for both.
     */
    private long                            backgroundLocationDistance;
    private long                            backgroundLocationTime;

    /**
     * A null response gives an object whose isStatusOK is false and whose getters return only
     * fallbacks. EMPTY is built this way.
     */
    public ServerConfig(ServerConfigResponse serverConfigResponse) {
        if(serverConfigResponse == null) {
            return;
        }

        // True only when both the HTTP status and the API status are OK. The remaining fields are
        // copied either way.
        mIsStatusOk = serverConfigResponse.isHttpStatusOk() && serverConfigResponse.isApiStatusOK();
        mGuideVersion = serverConfigResponse.getGuideVersion();
        mSkobblerAvailableVersions = serverConfigResponse.getSkobblerAvailableVersions();
        mAdNetworkPrioritiesFree = serverConfigResponse.getAdNetworkFree();
        mAdNetworkPrioritiesPaid = serverConfigResponse.getAdNetworkPaid();
        mExchangeRatesFromEURcsv = serverConfigResponse.getExchangeRatesFromEURcsv();
        mBlogUrl = serverConfigResponse.getBlogUrl();
        mCrmNotificationInts = serverConfigResponse.getCrmNotificationInts();
        mCrmNotificationStrings = serverConfigResponse.getCrmNotificationStrings();
        mEnhancedRatingEnabled = serverConfigResponse.isEnhancedRatingEnabled();
        mSessionCheckHoldoffSeconds = serverConfigResponse.getSessionCheckHoldoffSeconds();
        mGetMobileSalesHoldoffSeconds = serverConfigResponse.getGetMobileSalesHoldoffSeconds();
        mFlightBookingEnabled = serverConfigResponse.isFlightBookingEnabled();
        mFlightBookingLocationBlacklist = serverConfigResponse.getFlightBookingLocationBlacklist();
        mOpenHelpAsEmail = serverConfigResponse.shouldOpenHelpAsEmail();
        mAbTestEntries = serverConfigResponse.getAbTestEntries();
        mChapterIdBlackList = serverConfigResponse.getChapterIdBlacklist();
        publisherIdToAuthorIds = serverConfigResponse.getPublisherIdToAuthorIds();
        stringTransliterations = serverConfigResponse.getStringTransliterations();
        googleSignInClientIds = serverConfigResponse.getGoogleSignInClientIds();
        instagramUrl = serverConfigResponse.getInstagramUrl();

        backgroundLocationDistance = serverConfigResponse.getBackgroundLocationDistance();
        backgroundLocationTime = serverConfigResponse.getBackgroundLocationTime();
    }

    /** @return The guide version. */
    public int getGuideVersion() { return mGuideVersion; }

    /** @return The available Skobbler versions. */
    public List<String> getSkobblerAvailableVersions() { return mSkobblerAvailableVersions != null ? mSkobblerAvailableVersions : Collections.<String>emptyList(); }

    /** @return The ad network priorities for free guides. */
    public List<AdNetwork> getAdNetworkPrioritiesFree() { return mAdNetworkPrioritiesFree != null ? mAdNetworkPrioritiesFree : Collections.<AdNetwork>emptyList(); }

    /** @return The ad network priorities for paid guides. */
    public List<AdNetwork> getAdNetworkPrioritiesPaid() { return mAdNetworkPrioritiesPaid != null ? mAdNetworkPrioritiesPaid : Collections.<AdNetwork>emptyList(); }

    /** @return The CRM notification integer values. */
    public Map<String, Integer> getCrmNotificationInts() { return mCrmNotificationInts != null ? mCrmNotificationInts : Collections.<String, Integer>emptyMap(); }

    /** @return The CRM notification string values. */
    public Map<String, String> getCrmNotificationStrings() { return mCrmNotificationStrings != null ? mCrmNotificationStrings : Collections.<String, String>emptyMap(); }

    /** @return Whether enhanced rating is enabled. */
    public boolean isEnhancedRatingEnabled() { return mEnhancedRatingEnabled; }

    /** @return The latest exchange rates from EUR in CSV format. */
    public String getExchangeRatesFromEURcsv() { return mExchangeRatesFromEURcsv != null ? mExchangeRatesFromEURcsv : ""; }

    /** @return The blog URL. */
    public String getBlogUrl() { return mBlogUrl != null ? mBlogUrl : ""; }

    /** @return The Instagram URL. */
    public String getInstagramUrl() { return instagramUrl != null ? instagramUrl : ""; }

    /** @return The minimum number of seconds between consecutive session status checks. */
    public long getSessionCheckHoldoffSeconds() { return mSessionCheckHoldoffSeconds != 0 ? mSessionCheckHoldoffSeconds : TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES); }

    /** @return The minimum number of seconds between consecutive get mobile sales requests. */
    public long getGetMobileSalesHoldoffSeconds() { return mGetMobileSalesHoldoffSeconds != 0 ? mGetMobileSalesHoldoffSeconds : TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES); }

    /** @return If the user should open the help pages in email. By default this is false. */
    public boolean shouldOpenHelpAsEmail() { return mOpenHelpAsEmail; }

    /** @return The A/B test entries. */
    public Map<String, String> getAbTestEntries() { return mAbTestEntries == null ? new HashMap<String, String>() : mAbTestEntries; }

    /**
     * Returns a deserialized server config object.
     * @return The deserialized object.
     */
    public static ServerConfig getSerialized() {
        // Reads from StorageManager's internal files directory, where serialize writes. Changing
        // serialVersionUID makes previously written files unreadable as this class.
        return (ServerConfig)FileHelper.loadObject(new File(StorageManager.getInstance().getInternalFilesDir(), SERVER_CONFIG_FILE_NAME));
    }

    /**
     * Serializes this object.
     * @param context The context to use for creating the file.
     */
    public void serialize(Context context) {
        // Every field value must be serializable at runtime for this write to succeed.
        FileHelper.writeObject(this, new File(StorageManager.getInstance().getInternalFilesDir(), SERVER_CONFIG_FILE_NAME));
    }

    /** @return If the request status was ok. */
    public boolean isStatusOK() { return mIsStatusOk; }

    /** @return If the flight book button shall be enabled for the app. */
    public boolean isFlightBookingEnabled() { return mFlightBookingEnabled; }

    /**
     * Whether flight booking is blacklisted for the given location.
     * @param cityId The location id.
     * @return <code>true</code> if no blacklist is available or the location is on it.
     */
    public boolean isFlightBookingBlacklisted(final int cityId) { return mFlightBookingLocationBlacklist == null || mFlightBookingLocationBlacklist.contains(cityId); }

    /** @return The chapter id's which are currently disabled in the application. */
    public Set<Integer> getChapterIdBlackList() { return mChapterIdBlackList != null ? mChapterIdBlackList : Collections.<Integer>emptySet(); }

    /**
     * Whether the chapter with the given id is blacklisted.
     * @return <code>true</code> if the chapter with the given id is blacklisted; <code>false</code> otherwise.
     */
    public boolean isChapterBlacklisted(final int chapterId) { return getChapterIdBlackList().contains(chapterId); }

    /**
     * Gets the publisher for a given author id.
     * @param authorId The author id.
     * @return The publisher.
     */
    public Publisher getPublisherForAuthorId(final int authorId) {
        if(publisherIdToAuthorIds != null) {
            for(Map.Entry<Integer, Set<Integer>> entry : publisherIdToAuthorIds.entrySet()) {
                if(entry.getValue().contains(authorId)) {
                    return Publisher.fromPublisherId(entry.getKey());
                }
            }
        }
        // Returned when there is no mapping or no publisher lists the author id.
        return Publisher.NONE;
    }

    /**
     * Get author for a given publisher.
     * @param publisher The publisher.
     * @return An id.
     */
    public Integer getAuthorIdForPublisher(final Publisher publisher) {
        if(publisherIdToAuthorIds != null) {
            final Set<Integer> ids = publisherIdToAuthorIds.get(publisher.id);
            if(ids != null) {
                // Picks one author from the set, and which one depends on the set's iteration
                // order.
                return ids.iterator().next();
            }
        }
        // Null when there is no mapping or the publisher has no entry.
        return null;
    }

    /** @return The string transliterations. */
    public Map<String, String> getStringTransliterations() { return stringTransliterations != null ? stringTransliterations : Collections.<String, String>emptyMap(); }

    /**
     * Gets a Google Sign In Client Id for a given scope.
     * @param scope The scope.
     * @return The Google Sign In Client Id.
     */
    public String getGoogleSignInClientId(final String scope) {
    	if(googleSignInClientIds == null) {
    		return "";
	    }
	    // Keys are client ids and values their scopes, so the result is the first client id whose
	    // scopes contain the given one. An empty string means no match.
	    for(Map.Entry<String, Set<String>> entry : googleSignInClientIds.entrySet()) {
	    	if(entry.getValue().contains(scope)) {
	    		return entry.getKey();
		    }
	    }
	    return "";
    }

    /** @return The background location update distance. */
    public long getBackgroundLocationDistance() { return backgroundLocationDistance; }

    /** @return The background location update time. */
    public long getBackgroundLocationTime() { return backgroundLocationTime; }

    /**
     * Refreshes the server configuration.
     */
    public static void refresh() {
        final ServerConfigRequest request = new ServerConfigRequest(AppState.getInstance().getApplicationContext(), LanguageManager.getInstance().getAppLanguage());
        // Runs asynchronously. The result arrives through ServerConfigListener, which posts a
        // sticky ServerConfigRefreshedEvent on finish or on error.
        NetworkManager.getInstance().executeAsync(request, new ServerConfigListener());
    }

    /**
     * A listener for the server config requests.
     */
    private static final class ServerConfigListener implements ConnectionListener<ServerConfigResponse> {
        @Override
        public void onStart(Request<ServerConfigResponse> request) {
            // Do nothing.
        }

        /**
         * Cancellation posts no event, so subscribers receive nothing for a cancelled refresh.
         */
        @Override
        public void onCancel(Request<ServerConfigResponse> request) {
            // Do nothing.
        }

        @Override
        public void onFinish(Request<ServerConfigResponse> request, ServerConfigResponse response) {
            final ServerConfig config = new ServerConfig(response);
            // A failed refresh keeps the current config. A transport failure was already reported
            // through onError; a failure reply is reported the same way here.
            if (!config.isStatusOK()) {
                if (response.getException() == null) {
                    onError(request, null);
                }
                return;
            }

            final AppState appState = AppState.getInstance();
            // Set before the steps below, so anything reading AppState's config from here on sees
            // this one.
            appState.setServerConfig(config);

            final UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
            prefs.setGuideVersion(config.getGuideVersion());
            // Taken straight from the response. The constructor copies the same getters, so these
            // match the config's values.
            prefs.setBackgroundLocationDistance(response.getBackgroundLocationDistance());
            prefs.setBackgroundLocationTime(response.getBackgroundLocationTime());

            if(config.getExchangeRatesFromEURcsv() != null) {
                // A parse failure is only printed, so location setup, notification scheduling and
                // the event still run.
                try {
                    ExchangeRatesManager.getInstance().parseAndStoreEuroExchangeRates(config.getExchangeRatesFromEURcsv());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            LocationManager.getInstance().configureBackgroundLocationUpdates(response.getBackgroundLocationDistance(), response.getBackgroundLocationTime());


            TwNotificationManager.scheduleNoGuideReminders(appState.getApplicationContext());
            TwNotificationManager.scheduleEventBasedDiscount(appState.getApplicationContext());

            TwLog.i(getClass(), "Server configuration processed.");
            // Sticky, so subscribers that register later still receive the latest result. EventBus
            // keeps one sticky event per type and replaces the previous one.
            EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(config, response, true));
        }

        @Override
        public void onError(Request<ServerConfigResponse> request, Exception e) {
            // AppState keeps its current config. The event repeats that config with a null
            // response, so consumers must check isSuccess before reading getServerConfigResponse.
            EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(AppState.getInstance().getServerConfig(), null, false));
        }
    }

    /**
     * Event posted after a server configuration refresh attempt, successful or not.
     */
    public static final class ServerConfigRefreshedEvent {
        /**
         * Immutable, since sticky delivery hands this same instance to every subscriber.
         */
        private final ServerConfig mServerConfig;
        private final ServerConfigResponse mServerConfigResponse;
        private final boolean mIsSuccess;

        /**
         * Create a new refreshed server config event.
         * @param serverConfig The refreshed server config, or the current one if the request failed.
         * @param serverConfigResponse The refreshed server config response (if the request was successful).
         * @param isSuccess If the request was successful.
         */
        public ServerConfigRefreshedEvent(final ServerConfig serverConfig, final ServerConfigResponse serverConfigResponse, final boolean isSuccess) {
            mServerConfig = serverConfig;
            mServerConfigResponse = serverConfigResponse;
            mIsSuccess = isSuccess;
        }

        /** @return The refreshed server config, or the current one if the request failed. */
        public ServerConfig getServerConfig() { return mServerConfig; }
        /** @return The refreshed server config response (if the request was successful). */
        public ServerConfigResponse getServerConfigResponse() { return mServerConfigResponse; }

        /** @return If the request was successful. */
        public boolean isSuccess() { return mIsSuccess; }
    }
}
