/*
 * Parses the content-feedback reply with the default SAX handling only.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class ContentFeedbackResponse extends XMLResponse {
	protected ContentFeedbackResponse(final APIRequest<? extends APIResponse> request, final HttpResponse httpResponse, final Exception ex) {
		super(request, httpResponse, ex);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
		};
	}
}
