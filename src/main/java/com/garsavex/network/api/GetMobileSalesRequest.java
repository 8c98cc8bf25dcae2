/*
 * Requests mobile sales, optionally limited to given sale ids and to changes after a given time.
 * Both filters are sent as form parameters of a POST built on the result of build(), and replies
 * go to GetMobileSalesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class GetMobileSalesRequest extends APIRequest<GetMobileSalesResponse> {

    /**
     * Null or empty means no id filter is sent.
     */
    private final List<Long> mMobileSaleIds;
    /**
     * Zero or negative means no modified_since filter is sent.
     */
    private final long mModifiedSince;

    public GetMobileSalesRequest(List<Long> mobileSaleIds, long modifiedSince, Context context, Language language) {
        super(context, language);
        mMobileSaleIds = mobileSaleIds;
        mModifiedSince = modifiedSince;
    }

    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        final HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(build());
        if (mMobileSaleIds != null && !mMobileSaleIds.isEmpty()) {
            // Ids are joined with semicolons, so [12, 34] becomes 12;34.
            builder.addParameter("mobile_sale_ids", StringUtils.join(mMobileSaleIds, ';'));
        }
        if (mModifiedSince > 0) {
            builder.addParameter("modified_since", mModifiedSince);
        }
        return builder.build();
    }

    @Override
    public GetMobileSalesResponse buildResponse(HttpResponse result, Exception e) {
        return new GetMobileSalesResponse(this, result, e);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tripcloud_get_mobile_sales;
    }
}
