package com.garsavex.billing.googleplayv3;

/**
 * The outcome of a billing operation: a response code (0 = OK; the store's codes are positive,
 * the helper's own are negative, e.g. -1005 = cancelled by the user) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message != null && message.trim().length() > 0
                ? message + " (response: " + IabHelper.describeResponse(response) + ")"
                : IabHelper.describeResponse(response);
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
