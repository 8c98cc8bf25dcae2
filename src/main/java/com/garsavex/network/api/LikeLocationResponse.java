/*
 * Accepts the reply to a like request but takes nothing from it: the start-element hook is empty,
 * so any outcome is left to XMLResponse.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LikeLocationResponse extends XMLResponse {

	public LikeLocationResponse(APIRequest request, HttpResponse response, Exception exception) {
		super(request, response, exception);
	}


	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String name, Attributes attributes) throws SAXException {}
		};
	}

}
