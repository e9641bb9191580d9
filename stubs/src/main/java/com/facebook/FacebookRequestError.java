// Stand-in for com.facebook.FacebookRequestError (Facebook SDK core): the error a Graph API request answered with.
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + errorCode + ", errorType: " + errorType + ", errorMessage: "
                + errorMessage + "}";
    }
}
