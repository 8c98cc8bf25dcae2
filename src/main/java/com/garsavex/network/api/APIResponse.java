/*
 * Base for API replies. The constructor copies the request's application context and language and
 * starts the response code at -1, so a reply reads as failed until a parser stores a status or a 0
 * code through the protected setters and FIELD_ names. isApiStatusOK then combines the transport
 * exception, the status and the code into one verdict, and static helpers give reads that tolerate
 * a null response.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.models.Language;
import com.garsavex.network.Response;

import org.apache.http.HttpResponse;

public abstract class APIResponse extends Response {

    protected static final int RESPONSE_CODE_OK = 0;
    protected static final String ELEMENT_RESPONSE = "response";
    protected static final String FIELD_EXPIRED = "expired";
    protected static final String FIELD_STATUS = "status";
    protected static final String FIELD_RESPONSE_CODE = "err_code";
    protected static final String FIELD_MESSAGE = "message";
    protected static final String FIELD_USER_MESSAGE = "user_message";
    protected static final String FIELD_ERROR_STRING = "err_string";
    private static final String STATUS_FAIL = "FAIL";
    private static final String STATUS_OK = "OK";
    private String mStatus;
    private int mResponseCode = RESPONSE_CODE_OK;
    private String mMessage;
    private boolean mExpired;
    private String mUserMessage;
    private String mErrorString;
    private transient Context mContext;
    private Language mLanguage;


    protected APIResponse(APIRequest<? extends APIResponse> apiRequest, HttpResponse result, Exception e) {
        super(apiRequest, result, e);
        // The request must carry a context here; after deserialization its setContext has to be
        // called first, or this throws.
        mContext = apiRequest.getContext().getApplicationContext();
        mLanguage = apiRequest.getLanguage();
        // Overrides the field default of 0, which is RESPONSE_CODE_OK.
        mResponseCode = -1; // default to error
    }

    public boolean isApiStatusOK() {
        // True only with no exception, a status other than "FAIL", and either status "OK" or code
        // 0; e.g. status null with code -1 gives false, status null with code 0 gives true, and
        // "FAIL" with code 0 gives false.
        return getException() == null && !STATUS_FAIL.equals(mStatus) && (STATUS_OK.equals(mStatus) || mResponseCode == RESPONSE_CODE_OK);
    }

    protected void setStatus(String status) {
        mStatus = status;
    }

    protected void setMessage(String message) {
        mMessage = message;
    }

    protected void setUserMessage(String message) {
        mUserMessage = message;
    }

    public String getUserMessage() {
        return mUserMessage;
    }

    public void setErrorString(String errorString) {
        mErrorString = errorString;
    }

    public String getErrorString() {
        return mErrorString;
    }

    protected void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getApiResponseCode() {
        return mResponseCode;
    }

    public boolean isExpired() {
        return mExpired;
    }

    public void setExpired(boolean expired) {
        mExpired = expired;
    }

    @Override
    public String toString() {
        return "APIResponse{" +
                "mStatus='" + mStatus + '\'' +
                ", mResponseCode=" + mResponseCode +
                ", mMessage='" + mMessage + '\'' +
                ", mExpired=" + mExpired +
                ", mUserMessage='" + mUserMessage + '\'' +
                ", mErrorString='" + mErrorString + '\'' +
                "} " + super.toString();
    }

    public static String getUserMessage(APIResponse apiResponse) {
        return apiResponse != null ? apiResponse.getUserMessage() : null;
    }

    public static int getResponseCode(APIResponse apiResponse) {
        // A null response yields 0, the same value as RESPONSE_CODE_OK.
        return apiResponse != null ? apiResponse.getApiResponseCode() : 0;
    }

    public APIRequest getApiRequest() {
        // Casts the request handed to Response; this constructor only ever passes an APIRequest.
        return (APIRequest) getRequest();
    }

    public Context getContext() {
        return mContext;
    }

    public Language getLanguage() {
        return mLanguage;
    }
}
