// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): an access token of the local account.
package com.linkedin.platform;

public class AccessToken {
    private final String value;
    private final long expiresOn;

    public AccessToken(String value, long expiresOn) {
        this.value = value;
        this.expiresOn = expiresOn;
    }

    public String getValue() {
        return value;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresOn;
    }
}
