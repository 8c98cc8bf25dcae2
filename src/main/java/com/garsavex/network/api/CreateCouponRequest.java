/*
 * Registers a coupon for a location by sending the device's ua hash, a millisecond timestamp, the
 * location id and the acquisition type as query parameters. It signs them with an MD5 digest of a
 * semicolon-joined string that includes the API partner id and a shared secret. The server
 * presumably recomputes that digest to accept the request.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;

public class CreateCouponRequest extends APIRequest<CreateCouponResponse> {

	public enum AcquisitionType {
		PURCHASE("purchase"),
		ENTERED_CODE("entered_code"),
		SERVER_COUPON("server_coupon");

		private AcquisitionType(final String value) {
			mValue = value;
		}

		private String mValue;

		private String getUrlParameter() {
			return mValue;
		}
	}

	private static final String CREATE_COUPON_SHARED_SECRET = "YOUR_CREATE_COUPON_SHARED_SECRET";
	private static final long serialVersionUID = 3713646764664225010L;

	public CreateCouponRequest(final Context context, final Language language, final int locationId,
			final AcquisitionType type) {
		super(context, language, null);

		// The ua hash is read from the DeviceInfo singleton at construction time.
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());

		// The same timestamp string goes into both the query parameter and the signed string, so
		// the two must come from this one value.
		String timestamp = Long.toString(System.currentTimeMillis());

		addQueryParams("timestamp", timestamp);
		addQueryParams("location_id", locationId);
		addQueryParams("acquisition_type", type.getUrlParameter());

		// Signature over location id, timestamp, partner id and the shared secret
		String hash = String.format("%d;%s;%s;%s", locationId, timestamp,
				ApiManager.getInstance().getApiPartnerId(),
				CREATE_COUPON_SHARED_SECRET);

		String digest = null;
		try {
			digest = StringUtils.digest(hash, "md5");

			addQueryParams("hmac", digest);
		} catch (final NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the exception is only printed and the request carries no hmac
			// parameter.
			e.printStackTrace();
		}
	}

	@Override
	public CreateCouponResponse buildResponse(final HttpResponse httpResponse, final Exception ex) {
		return new CreateCouponResponse(this, httpResponse, ex);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_create_coupon;
	}
}
