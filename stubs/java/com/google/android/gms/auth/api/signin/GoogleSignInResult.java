// Stand-in for Play services' GoogleSignInResult: the signed-in account, or a failure status.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) { this.account = account; }

    public boolean isSuccess() { return account != null; }

    public GoogleSignInAccount getSignInAccount() { return account; }

    public Status getStatus() {
        // Built from the account alone; the SDK's Status holds the result's status code.
        return account != null ? new Status(true, null) : new Status(false, "no account in the sign-in result");
    }
}
