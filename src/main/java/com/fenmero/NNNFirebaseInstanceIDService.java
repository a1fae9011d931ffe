/*
 * Reacts to instance ID token refreshes by asking the instance ID library for the current token,
 * without keeping the result.
 */
package com.fenmero;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NNNFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }

}
