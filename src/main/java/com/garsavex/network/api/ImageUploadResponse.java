/*
 * The SAX handler given to XMLResponse stores the upload id while the reply is parsed, and
 * getFileUploadId returns it afterwards.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the id of the uploaded file from the <code>&lt;fileupload id="..."/&gt;</code> element.
 */
public class ImageUploadResponse extends XMLResponse {

	private static final String ELEMENT_FILE_UPLOAD = "fileupload";
	private static final String ATTRIBUTE_ID = "id";

	/**
	 * Stays 0 until a fileupload element is seen, and parseInt is called with 0 as the fallback
	 * for a missing id.
	 */
	private long mFileUploadId = 0;

	public ImageUploadResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
		super(request, response, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
				if (ELEMENT_FILE_UPLOAD.equals(localName)) {
					// Each fileupload element overwrites the field, so if there are several, the
					// last one wins.
					mFileUploadId = parseInt(attributes.getValue(ATTRIBUTE_ID), 0);
				}
			}
		};
	}

	public long getFileUploadId() {
		return mFileUploadId;
	}
}
