// Stand-in for com.google.android.ump.FormError (Google User Messaging Platform 2.1+): code and message of a failed
// consent request or form.
package com.google.android.ump;

public class FormError {
    private final int errorCode;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }


    public static final class ErrorCode {
        public static final int INVALID_OPERATION = 3;

        private ErrorCode() {
        }
    }
}
