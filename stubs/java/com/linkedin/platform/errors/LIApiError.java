// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): an API request error.
package com.linkedin.platform.errors;

public class LIApiError extends Exception {
    public LIApiError(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String toString() {
        return "LIApiError: " + getMessage();
    }
}
