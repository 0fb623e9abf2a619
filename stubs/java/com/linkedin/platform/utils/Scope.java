// Stand-in for the LinkedIn mobile SDK (com.linkedin.platform, not served): the permissions asked for at sign-in.
package com.linkedin.platform.utils;

public class Scope {
    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission W_SHARE = new LIPermission("w_share");

    private Scope(LIPermission... permissions) {
    }

    public static Scope build(LIPermission... permissions) {
        return new Scope(permissions);
    }

    public static class LIPermission {
        public LIPermission(String name) {
        }
    }
}
