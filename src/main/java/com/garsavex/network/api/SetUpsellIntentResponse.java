/*
 * Holds the reply to a set-upsell-intent call. Its handler ignores every element, so only what
 * XMLResponse itself records is available.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SetUpsellIntentResponse extends XMLResponse {
	
	public SetUpsellIntentResponse (final APIRequest request, final HttpResponse httpResponse, final Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler () {
		// This handler lets the base parse run without storing anything.
		return new SAXContentHandler() {
			@Override
			protected void doStartElement (String uri, String localName, String name, Attributes attributes) throws SAXException {
			}
		};
	}
}
