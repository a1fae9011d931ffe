// Stand-in for Firebase Auth's GoogleAuthProvider: wraps a Google id/access token as a credential.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null) throw new IllegalArgumentException("idToken and accessToken are both null");
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
    }
}
