package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.Language;

import java.io.File;

import org.apache.http.HttpResponse;

/**
 * Uploads a JPEG image to the server.
 */
public class ImageUploadRequest extends FileUploadRequest<ImageUploadResponse> {

	private static final long serialVersionUID = 8178529734044565224L;

	/**
	 * @param context
	 * @param locationId POI ID
	 * @param location Optional geo-location, may be <code>null</code>
	 * @param checkJpegStructure set to <code>true</code> to validate the pic
	 */
	public ImageUploadRequest(Context context, Language language, File file, int locationId, Location location, boolean checkJpegStructure) {
		super(context, language, file);

		addQueryParams("caller", "flash");
		// The POI id is sent as a decimal string, e.g. 1234 becomes location=1234.
		addQueryParams("location", Integer.toString(locationId));

		// Latitude and longitude are sent together or not at all.
		if (location != null) {
			addQueryParams("latitude", location.getLatitude());
			addQueryParams("longitude", location.getLongitude());
		}

		// When validation is not wanted the parameter is omitted rather than sent as 0.
		if (checkJpegStructure) {
			addQueryParams("check_image", 1);
		}

		// The content type is fixed to JPEG whatever the file actually holds.
		setContentType("image/jpeg");
	}

	@Override
	public ImageUploadResponse buildResponse(HttpResponse response, Exception exception) {
		return new ImageUploadResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_upload_photo;
	}

}
