/*
 * Parses the user-input check reply. Its start-element hook only forwards to the base handler, so
 * the result is the same as the default handling.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CheckUserInputResponse extends XMLResponse {
	protected CheckUserInputResponse(final CheckUserInputRequest request, final HttpResponse httpResponse, final Exception ex) {
		super(request, httpResponse, ex);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(final String namespaceURI, final String localName, final String qName,
										  final Attributes atts) throws SAXException {
				super.doStartElement(namespaceURI, localName, qName, atts);
			}
		};
	}
}
