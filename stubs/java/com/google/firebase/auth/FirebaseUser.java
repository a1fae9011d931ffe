// Stand-in for Firebase Auth's FirebaseUser: the signed-in user's uid (and photo, never set here).
package com.google.firebase.auth;

import android.net.Uri;

public final class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) { this.uid = uid; }

    public String getUid() { return uid; }

    /** Credentials and email/password carry no photo, so there is none. */
    public Uri getPhotoUrl() { return null; }
}
