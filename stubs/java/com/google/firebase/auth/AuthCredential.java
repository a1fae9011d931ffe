// Stand-in for Firebase Auth's AuthCredential: which provider vouched for the user, and its token.
package com.google.firebase.auth;

public final class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    @Override public String toString() { return "AuthCredential{provider=" + provider + "}"; }
}
