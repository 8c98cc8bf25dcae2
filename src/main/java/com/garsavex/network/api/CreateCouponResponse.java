/*
 * Parses the reply to a coupon-creation call. The SAX handler from newContentHandler reads the
 * attributes of the response element into a new CreateCouponModel and an error code. Callers then
 * read these through getModel and getErrorCode. A missing or empty attribute leaves the matching
 * model field as the model was constructed. Until a response element has been parsed, getModel
 * returns null, and getErrorCode returns -1 unless setErrorCode has been called.
 */
package com.garsavex.network.api;

import com.garsavex.models.CreateCouponModel;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CreateCouponResponse extends XMLResponse {
    
    /**
     * Attribute names looked up on the response element, each mapped to one model setter or to the
     * error code.
     */
    public static final String ATTR_APP_LINK = "app_link";
    public static final String ATTR_COUPON = "coupon";
    public static final String ATTR_INFO_TEXT = "info_text";
    public static final String ATTR_DIALOG_TITLE_TEXT = "dialog_title_text";
    public static final String ATTR_FACEBOOK_TEXT = "facebook_text";
    public static final String ATTR_FACEBOOK_TITLE = "facebook_title";
    public static final String ATTR_FACEBOOK_CAPTION = "facebook_caption";
    public static final String ATTR_FACEBOOK_DESCRIPTION = "facebook_description";
    public static final String ATTR_ERROR_STR = "err_str";
    public static final String ATTR_ERROR_CODE = "err_code";
    
    private CreateCouponModel mModel;
    /**
     * Starts at -1 and keeps that value when no response element is parsed; -1 is also the default
     * passed to parseInt for err_code.
     */
    private int mErrorCode = -1;
    
    protected CreateCouponResponse(APIRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }
    
    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                if ("response".equals(localName)) {
                    // A fresh model is built for each response element, so if several appear only
                    // the last one's values are kept.
                    mModel = new CreateCouponModel();
                    
                    // Each attribute is copied only when it is present and non-empty; getValue
                    // returns null for an absent attribute, and an empty string is skipped the
                    // same way.
                    String value = attributes.getValue(ATTR_APP_LINK);
                    if (value != null && value.length() > 0) {
                        mModel.setAppLink(value);
                    }
                    value = attributes.getValue(ATTR_COUPON);
                    if (value != null && value.length() > 0) {
                        mModel.setCoupon(value);
                    }
                    value = attributes.getValue(ATTR_INFO_TEXT);
                    if (value != null && value.length() > 0) {
                        mModel.setInfoText(value);
                    }
                    value = attributes.getValue(ATTR_DIALOG_TITLE_TEXT);
                    if (value != null && value.length() > 0) {
                        mModel.setDialogTitleText(value);
                    }
                    value = attributes.getValue(ATTR_FACEBOOK_TEXT);
                    if (value != null && value.length() > 0) {
                        mModel.setFacebookText(value);
                    }
                    value = attributes.getValue(ATTR_FACEBOOK_TITLE);
                    if (value != null && value.length() > 0) {
                        mModel.setFacebookTitle(value);
                    }
                    value = attributes.getValue(ATTR_FACEBOOK_CAPTION);
                    if (value != null && value.length() > 0) {
                        mModel.setFacebookCaption(value);
                    }
                    value = attributes.getValue(ATTR_FACEBOOK_DESCRIPTION);
                    if (value != null && value.length() > 0) {
                        mModel.setFacebookDescription(value);
                    }
                    
                    value = attributes.getValue(ATTR_ERROR_CODE);
                    // err_code goes straight to parseInt without the emptiness check, relying on
                    // the -1 default argument for the fallback.
                    mErrorCode = XMLResponse.parseInt(value, -1);
                }
            }
        };
    }
    
    public int getErrorCode () {
        return mErrorCode;
    }
    
    
    /**
     * Overwrites whatever code was parsed, or the -1 default if none was.
     */
    public void setErrorCode(int mErrorCode) {
        this.mErrorCode = mErrorCode;
    }
    
    /**
     * Null until a response element has been handled by the content handler.
     */
    public CreateCouponModel getModel () {
        return mModel;
    }
}
