// Stand-in for Firebase Auth's AuthResult: the outcome type of sign-in tasks (the app reads nothing from it).
package com.google.firebase.auth;

public final class AuthResult {
    private AuthResult() {}
}
