package com.garsavex.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.network.api.SetUpsellIntentResponse;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Which API server the app talks to and as which partner. The defaults come from resources; the
 * overrides kept in {@link UserSharedPreferences} (the developer settings) win when set, and are
 * read on every call, so a change applies to the next request.
 */
public class ApiManager {

    private static final ApiManager INSTANCE = new ApiManager();

    private URL mDefaultApiRequestServerUrl;
    private String mDefaultApiPartnerId = "";
    private String mDefaultApiUpSellPartnerId = "";
    private String mAss = "";

    private ApiManager() {
    }

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the defaults from resources, then starts refreshing the server configuration.
     */
    public void initialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        try {
            mDefaultApiRequestServerUrl = new URL(applicationContext.getString(R.string.api_request_server_url));
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid R.string.api_request_server_url", e);
        }
        mDefaultApiPartnerId = applicationContext.getString(R.string.api_partner_id);
        mDefaultApiUpSellPartnerId = applicationContext.getString(R.string.api_upsell_partner_id);
        mAss = applicationContext.getString(R.string.api_shared_secret);

        ServerConfig.refresh();
    }

    /** @return the server URL override when set and valid, else the default. */
    public URL getApiRequestServerUrl() {
        String override = UserSharedPreferences.get().getApiRequestServerSpecOverride();
        if (!TextUtils.isEmpty(override)) {
            try {
                return new URL(override.trim());
            } catch (MalformedURLException e) {
                TwLog.w(getClass(), "Ignoring invalid API server URL override: " + override);
            }
        }
        return getDefaultApiRequestServerUrl();
    }

    public URL getDefaultApiRequestServerUrl() {
        return mDefaultApiRequestServerUrl;
    }

    public String getApiPartnerId() {
        String override = UserSharedPreferences.get().getApiPartnerIdOverride();
        return !TextUtils.isEmpty(override) ? override : getDefaultApiPartnerId();
    }

    public String getDefaultApiPartnerId() {
        return mDefaultApiPartnerId;
    }

    /** @return the up-sell partner id, or "" when there is none. */
    public String getApiUpSellPartnerId() {
        String override = UserSharedPreferences.get().getApiUpSellPartnerIdOverride();
        return override != null ? override : getDefaultApiUpSellPartnerId();
    }

    public String getDefaultApiUpSellPartnerId() {
        return mDefaultApiUpSellPartnerId;
    }

    /** @return whether API requests ask the server for debug output. */
    public boolean isApiNetworkDebuggingEnabled() {
        return UserSharedPreferences.get().isApiNetworkDebuggingEnabled();
    }

    /** @return the secret the request hmacs are computed with. */
    public String getAss() {
        return mAss;
    }

    /**
     * Tells the server what the user meant to buy, to be read back through the server
     * configuration. Blocks; call it off the main thread.
     */
    public SetUpsellIntentResponse setUpsellIntent(Context context, Language language, int guideId, IdentityProvider identityProvider,
                                                   SetUpsellIntentRequest.UpsellIntentType upsellIntentType) {
        return NetworkManager.getInstance().execute(new SetUpsellIntentRequest(context, language, guideId, identityProvider, upsellIntentType));
    }

    /** Like {@link #setUpsellIntent}, on the network thread pool. */
    public void setUpsellIntentAsync(Context context, Language language, int guideId, IdentityProvider identityProvider,
                                     SetUpsellIntentRequest.UpsellIntentType upsellIntentType) {
        NetworkManager.getInstance().executeAsync(new SetUpsellIntentRequest(context, language, guideId, identityProvider, upsellIntentType), null);
    }
}
