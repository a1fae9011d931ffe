// Stand-in for Firebase Auth's FacebookAuthProvider: wraps a Facebook access token as a credential.
package com.google.firebase.auth;

public final class FacebookAuthProvider {
    private FacebookAuthProvider() {}

    public static AuthCredential getCredential(String accessToken) {
        if (accessToken == null) throw new IllegalArgumentException("accessToken is null");
        return new AuthCredential("facebook.com", accessToken);
    }
}
