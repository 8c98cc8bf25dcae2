package com.garsavex.network.api;

import com.garsavex.network.Request;
import com.garsavex.network.Response;

import org.apache.http.HttpResponse;

/**
 * Receives binary data from the response stream of the HTTP client.  Only gets the raw data, so there's no default
 * mechanism for parsing.  Whatever is interested in using this should implement that parsing of the data separately.
 */
public class BinaryResponse extends Response {
	protected BinaryResponse(final Request request, final HttpResponse httpResponse, final Exception ex) {
		super(request, httpResponse, ex);
	}

	@Override
	public void parse() {
		// The parsing will be left up to subclasses.
	}
}
