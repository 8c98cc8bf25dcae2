package com.garsavex.billing.googleplayv3;

/**
 * A failed billing operation, with its {@link IabResult}.
 */
public class IabException extends Exception {

    private final IabResult mResult;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message), null);
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
