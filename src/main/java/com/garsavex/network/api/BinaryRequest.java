package com.garsavex.network.api;

import com.garsavex.network.Request;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

/**
 * A Request subclass that builds a BinaryResponse instance every request.
 *
 * All the parsing of the binary data is left to the feature-specific classes, so this does
 * nothing but return an instance of a BinaryResponse class.
 */
public class BinaryRequest extends Request<BinaryResponse> {

	public BinaryRequest(final String uri, final String contentType) throws MalformedURLException {
		super(uri);

		if (!contentType.isEmpty()) {
			addQueryParams("content-type", contentType);
		}
	}

	public BinaryRequest(final String uri) throws MalformedURLException {
		this(uri, "");
	}

	@Override
	public BinaryResponse buildResponse(final HttpResponse httpResponse, final Exception ex) {
		return new BinaryResponse(this, httpResponse, ex);
	}
}
