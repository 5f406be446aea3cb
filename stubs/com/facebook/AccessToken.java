/* Stand-in for Facebook's AccessToken: the signed-in account's id and email. */
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String userId;
    private final String email;

    public AccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The public AccessToken has no getEmail; this stub adds one.
     */
    public String getEmail() {
        return email;
    }
}
