// Stand-in for the Facebook SDK's AccessToken: the token and user id a login returned, with that user's profile.
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String userId;
    /**
     * The SDK's AccessToken holds no profile; here GraphRequest reads these fields.
     */
    final String name, email, gender;

    public AccessToken(String token, String userId, String name, String email, String gender) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.gender = gender;
    }

    public String getToken() { return token; }

    public String getUserId() { return userId; }

    @Override public String toString() { return "{AccessToken userId:" + userId + "}"; }
}
