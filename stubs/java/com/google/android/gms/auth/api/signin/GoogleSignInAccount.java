// Stand-in for Play services' GoogleSignInAccount: the account the sign-in screen returned.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {
    private final String id, email, displayName, idToken, photoUrl;

    GoogleSignInAccount(String id, String email, String displayName, String idToken, String photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
        this.photoUrl = photoUrl;
    }

    public String getId() { return id; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public String getIdToken() { return idToken; }

    /** Null when the result carried no photo URL. */
    public Uri getPhotoUrl() { return photoUrl != null ? Uri.parse(photoUrl) : null; }
}
