package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

/**
 * A guide's cover image, by the guide's location id. Sent like {@link ImageRequest}: the object id is the location id followed by the
 * format's URL part.
 */
public class GuideCoverImageRequest extends ImageRequest {

	private static final long serialVersionUID = 535170718L;

	public GuideCoverImageRequest(Context context, int locationId, ImageFormat format) {
		super(context, (long) locationId, format);
	}

	/**
	 * Conditional GET: the server answers 304 when the image has not changed since lastModified
	 * (epoch milliseconds).
	 */
	public GuideCoverImageRequest(Context context, int locationId, ImageFormat format, long lastModified) {
		super(context, locationId, format, lastModified);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_guide_cover;
	}
}
