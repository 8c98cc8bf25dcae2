package com.garsavex.network.api;

import com.garsavex.helpers.TwLog;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An API response with an XML body, read by SAX with namespaces on (handlers match on localName).
 * Every reply carries the envelope attributes status, err_code, message, user_message, err_string
 * and expired on its root element (or on a response element); they are read for every subclass.
 * Parsing runs in {@link #parse()}, never in the constructor, so subclass fields are set up first.
 */
public abstract class XMLResponse extends APIResponse {

    @SuppressWarnings("unchecked")
    protected XMLResponse(APIRequest<?> request, HttpResponse response, Exception exception) {
        super((APIRequest) request, response, exception);
    }

    /** @return a new handler that reads this response's elements. */
    protected abstract SAXContentHandler newContentHandler();

    @Override
    public void parse() {
        if (getException() != null || getHttpResponse() == null || getHttpResponse().getEntity() == null) {
            return;
        }
        SAXContentHandler handler = newContentHandler();
        InputStream stream = getStream();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(stream), handler);
        } catch (Exception e) {
            TwLog.e(getClass(), "Could not parse the response of " + getRequest(), e);
            setException(e);
        } finally {
            // Closing the body gives the connection back to the pool.
            release();
        }
        if (handler.mEnvelopeFound) {
            setStatus(handler.mStatus);
            setResponseCode(handler.mResponseCode);
            setMessage(handler.mMessage);
            setUserMessage(handler.mUserMessage);
            setErrorString(handler.mErrorString);
            setExpired(handler.mExpired);
        }
    }

    /** @return the number, or the fallback when the text is null or not a number. */
    public static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** @return the number, or the fallback when the text is null or not a number. */
    public static long parseLong(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** @return the number, or the fallback when the text is null or not a number. */
    public static double parseDouble(String value, double fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** @return the attribute's value, or "" when it or the attributes are missing. */
    public static String parseString(String attributeName, Attributes attributes) {
        String value = attributes != null ? attributes.getValue(attributeName) : null;
        return value != null ? value : "";
    }

    /**
     * Base of the handlers of XML responses. It reads the envelope from the root element and from
     * any response element, then hands every element to {@link #doStartElement}. The other SAX
     * callbacks may be overridden freely; they keep no state here.
     */
    public static abstract class SAXContentHandler extends DefaultHandler {
        private boolean mRootSeen;
        private boolean mEnvelopeFound;
        private String mStatus;
        private int mResponseCode = -1;
        private String mMessage;
        private String mUserMessage;
        private String mErrorString;
        private boolean mExpired;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String name = localName != null && !localName.isEmpty() ? localName : qName;
            if (!mRootSeen || ELEMENT_RESPONSE.equals(name)) {
                mRootSeen = true;
                readEnvelope(attributes);
            }
            doStartElement(uri, name, qName, attributes);
        }

        private void readEnvelope(Attributes attributes) {
            if (attributes == null) {
                return;
            }
            String status = attributes.getValue(FIELD_STATUS);
            String responseCode = attributes.getValue(FIELD_RESPONSE_CODE);
            String message = attributes.getValue(FIELD_MESSAGE);
            String userMessage = attributes.getValue(FIELD_USER_MESSAGE);
            String errorString = attributes.getValue(FIELD_ERROR_STRING);
            String expired = attributes.getValue(FIELD_EXPIRED);
            if (status != null) {
                mStatus = status;
            }
            if (responseCode != null) {
                mResponseCode = parseInt(responseCode, -1);
            }
            if (message != null) {
                mMessage = message;
            }
            if (userMessage != null) {
                mUserMessage = userMessage;
            }
            if (errorString != null) {
                mErrorString = errorString;
            }
            if (expired != null) {
                mExpired = "1".equals(expired) || "true".equalsIgnoreCase(expired);
            }
            mEnvelopeFound = true;
        }

        /** Called for every element, after the envelope has been read from it. Does nothing here. */
        protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        }
    }
}
