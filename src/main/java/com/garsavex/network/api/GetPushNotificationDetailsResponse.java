/*
 * Parses the push-notification details reply. The "push_notification" element supplies the
 * message, URL and type id, and the root "response" element supplies an error code. Fields keep
 * their starting values until parsing reaches those elements, and the getters expose whatever was
 * parsed.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetPushNotificationDetailsResponse extends XMLResponse {
	public static final String ELEMENT_PUSH_NOTIFICATION = "push_notification";
	public static final String ATTR_MESSAGE = "message";
	public static final String ATTR_URL = "url";
	public static final String ATTR_TYPE_ID = "type_id";
	public static final String ATTR_ERROR_CODE = "err_code";
	public static final String ATTR_ERROR_STR = "err_str";

	private String mMessage, mUrl;
	private int mTypeId;
	/**
	 * Starts at -1, and parsing also stores -1 when the "response" element has no parseable
	 * "err_code", so -1 marks a reply with no error code. setErrorCode lets callers replace it
	 * afterwards.
	 */
	private int mErrorCode = -1;

	protected GetPushNotificationDetailsResponse(APIRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
				if (ELEMENT_PUSH_NOTIFICATION.equals(localName)) {
					mMessage = attributes.getValue(ATTR_MESSAGE);
					mUrl = attributes.getValue(ATTR_URL);

					final String typeIdString = attributes.getValue(ATTR_TYPE_ID);

					// The type id changes only when the attribute is present, so a missing
					// "type_id" keeps the earlier value, 0 by default.
					if (typeIdString != null) {
						mTypeId = parseInt(typeIdString, 0);
					}
				}

				// This is a separate check, not an else branch, so both element names are tested
				// for every start tag.
				if ("response".equals(localName)) {
					final String errorCodeString = attributes.getValue(ATTR_ERROR_CODE);
					mErrorCode = parseInt(errorCodeString, -1);
				}
			}
		};
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	/**
	 * Replaces the inherited getMessage, so callers of this type get the notification text, which
	 * is null until a "push_notification" element is parsed.
	 */
	@Override
	public String getMessage() {
		return mMessage;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getTypeId() {
		return mTypeId;
	}
}
