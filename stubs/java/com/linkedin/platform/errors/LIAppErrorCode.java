// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): sign-in error codes.
package com.linkedin.platform.errors;

public enum LIAppErrorCode {
    USER_CANCELLED
}
