/*
 * The response that MapDownloadRequest builds; it forwards its arguments to BinaryResponse
 * unchanged.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

public class MapDownloadResponse extends BinaryResponse {

	protected MapDownloadResponse(Request request, HttpResponse response, Exception exception) {
		super(request, response, exception);
	}

}
