package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Carries the envelope only (status, codes and messages).
 */
public class SendEmailChangeEmailResponse extends XMLResponse {

	public SendEmailChangeEmailResponse(final SendEmailChangeEmailRequest request, final HttpResponse response, final Exception exception) {
		super(request, response, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
		};
	}
}
