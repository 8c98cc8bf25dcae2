/*
 * Builds the request for the guide list in a given language. It tags the request with the market
 * id from resources and the device's user-agent hash, plus the upsell partner and the mobile
 * carrier when these are known. Replies are parsed by GetListedGuidesResponse, which receives the
 * same language.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.TwPair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetListedGuidesRequest extends APIRequest<GetListedGuidesResponse> {

    private static final long serialVersionUID = -244355018420353943L;

    public GetListedGuidesRequest(final Context context, final Language language) {
        super(context, language);

        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));

        final String upsellPartnerId = ApiManager.getInstance().getApiUpSellPartnerId();
        // TextUtils.isEmpty covers both null and the empty string, so the parameter is sent only
        // with a real id.
        if (!TextUtils.isEmpty(upsellPartnerId)) {
            addQueryParams("upsell_partner_id", upsellPartnerId);
        }

        final DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // Carrier id and name are checked separately, so either can be sent without the other.
        final TwPair<String, String> pair = deviceInfo.newMostCompleteOperatorIdAndNamePair();
        if (pair.first != null) {
            addQueryParams("carrier_id", pair.first);
        }
        if (pair.second != null) {
            addQueryParams("carrier_name", pair.second);
        }
        // Unlike the optional values above, ua_hash is always added.
        addQueryParams("ua_hash", deviceInfo.getUaHash());
    }

    @Override
    public GetListedGuidesResponse buildResponse(HttpResponse result, Exception e) {
        return new GetListedGuidesResponse(getLanguage(), this, result, e);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_search_guides;
    }

}
