/*
 * Builds the details request for one location. The id is passed to the base constructor, and the
 * optional tag, chapter name and flags are added as query parameters only when present. The id is
 * also kept so that LocationDetailsResponse can read it back and stamp it on each tour it parses.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;

import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Get details about a POI listed in the app's location catalog.
 */
public class LocationDetailsRequest extends APIRequest<LocationDetailsResponse> {

	/**
	 * Flag names are lower-cased and comma-joined into the flags parameter, so {FORCE_HOTELS} is
	 * sent as "force_hotels".
	 */
	public enum Flag {
		FORCE_HOTELS
	}

	private static final long serialVersionUID = -1668092833546640178L;

	private int mLocationId;

	public LocationDetailsRequest(Context context, Language language, int locationId, String tag,
			String chapterCommonName, Set<Flag> flags) {
		super(context, language, String.valueOf(locationId));

		// Read by LocationDetailsResponse through getLocationId when it builds tours.
		mLocationId = locationId;

		// Null or empty values for tag and chapter name are left out rather than sent blank.
		if (!TextUtils.isEmpty(tag)) {
			addQueryParams("tag", tag);
		}

		if (!TextUtils.isEmpty(chapterCommonName)) {
			addQueryParams("chapter_common_name", chapterCommonName);
		}

		if (flags != null && !flags.isEmpty()) {
			// Locale.US keeps the lower-casing the same on every device locale. The join order
			// follows the iteration order of the given Set.
			addQueryParams("flags", StringUtils.join(flags, ',').toLowerCase(Locale.US));
		}
	}

	public int getLocationId() {
		return mLocationId;
	}

	@Override
	public LocationDetailsResponse buildResponse(HttpResponse response, Exception exception) {
		return new LocationDetailsResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_location_details;
	}

}
