// Stand-in for com.facebook.AccessToken (Facebook SDK core): the token of a logged-in Facebook user, and the current
// one. A test makes one (with this shorter constructor) to give LoginManager.setAccount.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String userId;

    // Only the user id is read here (the Graph stand-in answers /me from it).
    public AccessToken(String accessToken, String applicationId, String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
