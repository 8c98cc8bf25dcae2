package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <pre>&lt;response status="OK" user_id="42" code="123456" email="jane@example.com"/&gt;</pre>
 */
public class VerifyCodeResponse extends XMLResponse {

	private long mUserId;
	private String mCode;
	private String mEmail;

	public VerifyCodeResponse(final VerifyCodeRequest request, final HttpResponse response, final Exception exception) {
		super(request, response, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (ELEMENT_RESPONSE.equals(localName)) {
					mUserId = parseLong(attributes.getValue("user_id"), 0);
					mCode = attributes.getValue("code");
					mEmail = attributes.getValue("email");
				}
			}
		};
	}

	/** @return the id of the user signing up, or 0 if the reply had none. */
	public long getUserId() {
		return mUserId;
	}

	/** @return the verified code, to be passed on when signing up. */
	public String getCode() {
		return mCode;
	}

	/** @return the e-mail address the code was sent to, or null. */
	public String getEmail() {
		return mEmail;
	}
}
