/*
 * Parses the session-check reply using only the base SAX handler's behaviour, because no element
 * callbacks are overridden.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class CheckSessionResponse extends XMLResponse {
	protected CheckSessionResponse(final CheckSessionRequest request, final HttpResponse httpResponse, final Exception ex) {
		super(request, httpResponse, ex);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
		};
	}
}
