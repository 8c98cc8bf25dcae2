package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.http.HttpResponse;

public class ImageRequest extends APIRequest<ImageResponse> {

	public static final String PARAMETER_REQUEST_PLACEHOLDER = "placeholder";
	private static final long serialVersionUID = 2172796446469903573L;

	/**
	 * @param id reference to the image file
	 * @param format desired transformation
	 */
	public ImageRequest(Context context, String id, ImageFormat format) {
		super(context);

		// A null id becomes an empty string, so the object id is then just the format suffix, or
		// empty.
		StringBuilder sb = new StringBuilder((id == null) ? "" : id);
		if (format != null) {
			// For example, id 42 with F100x100 yields the object id "42/100x100". A null format
			// leaves the id without a suffix.
			sb.append(format.getUrlPart());
		}

		// Every image request carries placeholder=0, whichever constructor is used.
		addQueryParams(PARAMETER_REQUEST_PLACEHOLDER, 0);

		setObjectId(sb.toString());
	}

	/**
	 * @param id reference to the image file
	 * @param format desired transformation
	 */
	public ImageRequest(Context context, long id, ImageFormat format) {
		this(context, String.valueOf(id), format);
	}

	/**
	 * Create object request using conditional GET with an <strong>If-Modified-Since</strong> header.
	 * @param mediaId
	 * @param format
	 * @param lastModifiedDate time in milliseconds
	 */
	public ImageRequest(Context context, int mediaId, ImageFormat format, long lastModifiedDate) {
		// The int mediaId widens and goes through the long constructor, so object id and params
		// are set before the header.
		this(context, mediaId, format);
		// lastModifiedDate is read as milliseconds since the epoch.
		addIfModifiedSinceHeader(new Date(lastModifiedDate));
	}

	@Override
	public String build() throws MalformedURLException {
		String result = super.build();
		TwLog.i(getClass(), "Preparing image request: " + result);
		return result;
	}

	@Override
	public boolean supportCompression() {
		return false;
	}

	@Override
	public ImageResponse buildResponse(HttpResponse response, Exception exception) {
		return new ImageResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_img_by_mediaid;
	}

	@Override
	protected String getOverrideProtocol() {
		// Always https, whatever protocol the base request would use.
		return "https";
	}

}
