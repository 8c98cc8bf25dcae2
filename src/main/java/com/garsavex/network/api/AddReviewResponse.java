/*
 * Reads the new review's id from the "id" attribute of the "comment" element, keeping 0 when no
 * such element is seen.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AddReviewResponse extends XMLResponse {

	public static final String REVIEW_ID = "id";
	public static final String ELEMENT_COMMENT = "comment";
	private int mReviewId = 0;

	protected AddReviewResponse (APIRequest<AddReviewResponse> apiRequest, HttpResponse result, Exception e) {
		super(apiRequest, result, e);
	}

	@Override
	protected SAXContentHandler newContentHandler () {

		return new SAXContentHandler () {

			@Override
			protected void doStartElement (String uri, String localName, String name, Attributes attributes) throws SAXException {
				if (!ELEMENT_COMMENT.equals(localName)) {
					return;
				}
				
				// Every comment element overwrites the id, so with several of them the last one
				// wins; 0 is the fallback passed to parseInt.
				mReviewId = parseInt(attributes.getValue(REVIEW_ID), 0);
			}
		};
	}

	public int getReviewId () {
		return mReviewId;
	}

}
