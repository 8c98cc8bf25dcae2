/*
 * Builds the request for purchasable packages in a language. It sends the market id, the
 * user-agent hash, the user's preferred currency when set, and the package type ids this build
 * supports. Replies go to GetListedPackagesResponse, which reads the same type id array to filter
 * deals.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetListedPackagesRequest extends APIRequest<GetListedPackagesResponse> {

    public GetListedPackagesRequest(final Context context, final Language language) {
        super(context, language);
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
        final String preferredCurrencyCode = DataController.getInstance().getUserSharedPreferences()
                .getPreferredCurrencyCode();
        // With no preferred currency, the currency parameter is left out entirely.
        if (preferredCurrencyCode != null) {
            addQueryParams("currency", preferredCurrencyCode);
        }
        final int[] supportedPackageTypeIds = context.getResources().getIntArray(
                R.array.supported_package_type_ids);
        // An empty type id array sends no type_ids; otherwise the ids are joined with commas, so
        // {1, 4} becomes 1,4.
        if (supportedPackageTypeIds.length != 0) {
            addQueryParams("type_ids", StringUtils.join(supportedPackageTypeIds, ','));
        }
    }

    @Override
    public GetListedPackagesResponse buildResponse(HttpResponse result, Exception e) {
        return new GetListedPackagesResponse(this, result, e);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_packages;
    }
}
