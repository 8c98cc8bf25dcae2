/*
 * Wraps the reply to a voucher request; the empty content handler adds nothing to the base
 * SAXContentHandler parsing.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class SendVoucherResponse extends XMLResponse {

	protected SendVoucherResponse(final SendVoucherRequest request, final HttpResponse response,
			final Exception parsingException) { 

		super(request, response, parsingException);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		
		return new SAXContentHandler() {
		};
	}
}
