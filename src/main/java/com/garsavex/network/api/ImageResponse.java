/*
 * The response type that ImageRequest builds; it only forwards its arguments to BinaryResponse.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class ImageResponse extends BinaryResponse {

	public ImageResponse(APIRequest request, HttpResponse response, Exception exception) {
		super(request, response, exception);
	}

}
