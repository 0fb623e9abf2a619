// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): callback of an API request.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {
    void onApiSuccess(ApiResponse apiResponse);

    void onApiError(LIApiError liApiError);
}
