/*
 * Reply to the add-device-to-coupon call; its content handler overrides nothing, so it reads no
 * fields of its own.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class AddDeviceToCouponResponse extends XMLResponse {

	protected AddDeviceToCouponResponse (APIRequest<AddDeviceToCouponResponse> apiRequest, HttpResponse result, Exception e) {
		super(apiRequest, result, e);
	}

	@Override
	protected SAXContentHandler newContentHandler () {

		return new SAXContentHandler () {

		};
	}

}
