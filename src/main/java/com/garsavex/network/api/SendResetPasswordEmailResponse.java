/*
 * Wraps the reply to a reset-password email request; its content handler adds no element handling,
 * so only the base SAXContentHandler behaviour applies.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class SendResetPasswordEmailResponse extends XMLResponse {

	protected SendResetPasswordEmailResponse(final SendResetPasswordEmailRequest request, final HttpResponse response,
			final Exception parsingException) {

		super(request, response, parsingException);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		
		return new SAXContentHandler() {
		};
	}
}
