/*
 * Calls the coupon API through a URL suffix built from the request type and an optional location
 * id. Product id, code, market id or startup counts are added as query parameters. The product id
 * and code, together with the location id, are passed on to CouponResponse so the caller can read
 * them alongside the server's answer.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class CouponRequest extends AbstractDeviceInfoRequest<CouponResponse> {
	public enum CouponRequestType {
		HAS_VALID("has_valid"),
		REDEEM("redeem"),
		NOTIFICATION("notification");

		private final String mValue;

		private CouponRequestType(final String value) {
			mValue = value;
		}

		/**
		 * Appends "/id" only for a nonzero id. For example, HAS_VALID with 42 gives
		 * "has_valid/42", and REDEEM with 0 gives "redeem".
		 */
		private String getUrlSuffix(int id) {
			return mValue + (id != 0 ? "/" + id : "");
		}
	}

	private static final long serialVersionUID = 525227861383522901L;

	private CouponRequestType mType;
	private int mLocationId;
	private String mProductId;
	private String mCode;

	public CouponRequest(final Context context,
						 final Language language,
						 final CouponRequestType type,
						 final int locationId,
						 final String productId,
						 final String code) {
		super(context, language, type.getUrlSuffix(locationId));
		this.mLocationId = locationId;

		mType = type;

		// A null product id or code adds no query parameter.
		if (productId != null) {
			mProductId = productId;
			addQueryParams("product_id", productId);
		}

		mCode = code;

		if (code != null) {
			addQueryParams("code", code);
		}

		// The market id comes from an integer resource, so it differs per build configuration
		// rather than per call.
		addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
	}

	/**
	 * Requests the coupon notification, passing the app's startup counts.
	 */
	public CouponRequest(final Context context,
						 final Language language,
						 final int startupCount,
						 final int currentVersionStartupCount) {
		// The suffix is always "notification/1". This constructor sets none of the type, location,
		// product or code fields, so its response gets location 0 and null product and code.
		super(context, language, CouponRequestType.NOTIFICATION.getUrlSuffix(1));

		addQueryParams("startup_count", startupCount);
		addQueryParams("current_version_startup_count", currentVersionStartupCount);
		addQueryParams("app_version", "6.11.0");
	}

	@Override
	public CouponResponse buildResponse(final HttpResponse httpResponse, final Exception ex) {
		return new CouponResponse(mLocationId, mProductId, mCode, this, httpResponse, ex);
	}

	public CouponRequestType getType() {
		return mType;
	}

	public String getCode() {
		return mCode;
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_coupon;
	}
}
