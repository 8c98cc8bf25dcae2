/*
 * Binary response for the guide download request; it adds nothing to BinaryResponse beyond its
 * constructor.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

public class GuideDownloadResponse extends BinaryResponse {
	protected GuideDownloadResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}
}
