/*
 * Reports a market error code and a product id to the server as two query parameters; the reply is
 * read as an EmptyResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import org.apache.http.HttpResponse;

public class MarketErrorReportRequest extends APIRequest<EmptyResponse> {

	private static final long serialVersionUID = -3686991716365463663L;

	public MarketErrorReportRequest(Context context, MarketError error, String iapProductId) {
		super(context);
		// The constant's name is sent, e.g. "timeout_in_app_notify". A null error throws
		// NullPointerException here.
		addQueryParams("error", error.toString());
		addQueryParams("productId", iapProductId);
	}

	@Override
	public EmptyResponse buildResponse(HttpResponse response, Exception exception) {
		return new EmptyResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_market_error_report;
	}

	public enum MarketError {
		timeout_in_app_notify
	}

}
