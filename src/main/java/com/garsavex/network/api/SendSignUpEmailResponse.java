/*
 * Wraps the reply to a sign-up email request and accepts any APIRequest; the empty content handler
 * leaves parsing to the base SAXContentHandler.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class SendSignUpEmailResponse extends XMLResponse {

	protected SendSignUpEmailResponse(final APIRequest<? extends APIResponse> request, final HttpResponse response, final Exception parsingException) {
		
		super(request, response, parsingException); 
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		
		return new SAXContentHandler() {
		};
	}
}
