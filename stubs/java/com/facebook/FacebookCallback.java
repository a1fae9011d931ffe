// Stand-in for the Facebook SDK's FacebookCallback: the app's hook for a login outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
