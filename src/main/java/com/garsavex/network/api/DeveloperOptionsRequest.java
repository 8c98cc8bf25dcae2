/*
 * Builds a developer-options call whose URL suffix is chosen by an Action. The device's ua hash,
 * the market id and a fixed app identifier are always added as query parameters. Optional setters
 * add a push notification template, an ssc id or a user id on top of these.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class DeveloperOptionsRequest extends APIRequest<DeveloperOptionsResponse> {
    
    public enum Action {
        SEND_PUSH_NOTIFICATION("send_push_notification"),
        RESET_DEVICE("reset_device"),
        SET_LAST_VISITED_SSC_ID("set_last_visited_ssc_id"),
        UNLINK_MOBILE_SALES("unlink_mobile_sales"),
        WIPE_USER("wipe_user");

        private String mValue;

        Action(String value) {
            mValue = value;
        }

        /**
         * Appends a slash, so RESET_DEVICE yields "reset_device/" as the URL suffix.
         */
        private String getUrlSuffix() {
            return mValue + "/";
        }
    }

    private static final long serialVersionUID = 525227861383522901L;
    
    public DeveloperOptionsRequest(Context context, Language language, Action action) {
        super(context, language, action.getUrlSuffix());
        
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
        // market_id comes from an integer resource, so it is set by the app's resources rather
        // than at runtime.
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");
    }
    
    /**
     * Each setter adds one more query parameter next to those added in the constructor.
     */
    public void setPushNotificationTemplate(String templateId) {
        addQueryParams("push_notification_template", templateId);
    }
    
    public void setSscId(int sscId) {
        addQueryParams("ssc_id", sscId);
    }
    
    public void setUserId(long userId) {
        addQueryParams("user_id", userId);
    }
    
    @Override
    public DeveloperOptionsResponse buildResponse(HttpResponse response, Exception exception) {
        return new DeveloperOptionsResponse(this, response, exception);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_developer_options;
    }
}
