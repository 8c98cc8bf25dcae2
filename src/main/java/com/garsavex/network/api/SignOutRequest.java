/*
 * Describes the sign-out API call: construction adds the market id from resources, a fixed app
 * identifier and the device's user-agent hash as query parameters, and the API method name is
 * resolved from a string resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;

import org.apache.http.HttpResponse;

public class SignOutRequest extends APIRequest<SignOutResponse> {

    /**
     * Creates a new {@link SignOutRequest}.
     *
     * @param context The {@link android.content.Context} used to perform the request.
     */
    public SignOutRequest(final Context context) {
        super(context);
        // The market id comes from an integer resource, so this constructor needs a context with
        // working resources.
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_sign_out;
    }

    @Override
    public SignOutResponse buildResponse(final HttpResponse response, final Exception exception) {
        // Both a reply and a failure end up in the same SignOutResponse, with the unused argument
        // left null.
        return new SignOutResponse(this, response, exception);
    }
}
