/*
 * Request for the add-device-to-coupon method. It sends the device's UA hash, the product id and
 * an optional search query as query parameters, and buildResponse hands the reply to
 * AddDeviceToCouponResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class AddDeviceToCouponRequest extends APIRequest<AddDeviceToCouponResponse> {

	private static final long serialVersionUID = 1325294894734451408L;

	public AddDeviceToCouponRequest  (Context context, Language language, String query, String productId) {
		super(context, language);
		
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		addQueryParams("ua_hash", deviceInfo.getUaHash());
		addQueryParams("product_id",  productId);
		
		// A null or empty query is left out rather than sent as an empty parameter.
		if(query != null && query.length() > 0) {
			addQueryParams("query",  query);
		}
	}

	@Override
	public AddDeviceToCouponResponse buildResponse (HttpResponse result, Exception exception) {
		return new AddDeviceToCouponResponse(this, result, exception);
	}

	@Override
	protected int getMethodNameResourceId () {
		return R.string.network_api_add_device_to_coupon;
	}

}
