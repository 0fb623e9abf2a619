// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): callback of the sign-in.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
