// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): a sign-in error.
package com.linkedin.platform.errors;

public class LIAuthError {
    private final LIAppErrorCode errorCode;
    private final String message;

    public LIAuthError(LIAppErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public LIAppErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "LIAuthError: " + errorCode + " " + message;
    }
}
