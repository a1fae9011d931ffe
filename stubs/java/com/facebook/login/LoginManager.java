// Stand-in for the Facebook SDK's LoginManager: starts the "login screen" for result and reads back its answer.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public final class LoginManager {
    /** Request code of the login screen, and the action of the Intent started with it. */
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** String extra of the started Intent: the permissions asked for. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** String extras of the result Intent (with RESULT_OK); EXTRA_ID is required for success. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_GENDER = "gender";
    /** Optional; a random token is made when absent. */
    public static final String EXTRA_TOKEN = "token";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {}

    public static LoginManager getInstance() { return INSTANCE; }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The SDK opens its own login activity or the Facebook app; this starts an implicit Intent
        // for whatever handles ACTION_LOGIN.
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions != null ? new ArrayList<>(permissions) : new ArrayList<String>());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_ID) != null) {
                    String token = data.getStringExtra(EXTRA_TOKEN);
                    callback.onSuccess(new LoginResult(new AccessToken(
                            token != null ? token : UUID.randomUUID().toString(),
                            data.getStringExtra(EXTRA_ID),
                            data.getStringExtra(EXTRA_NAME),
                            data.getStringExtra(EXTRA_EMAIL),
                            data.getStringExtra(EXTRA_GENDER))));
                } else {
                    // Every non-success ends in onCancel; the SDK reports errors through onError,
                    // which this stub never calls.
                    callback.onCancel();
                }
                return true;
            }
        });
    }
}
