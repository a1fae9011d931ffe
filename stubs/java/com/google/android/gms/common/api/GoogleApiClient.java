// Stand-in for Play services' GoogleApiClient: a local connected/auto-managed flag; talks to nothing.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private FragmentActivity autoManageActivity;
    private boolean connected;

    private GoogleApiClient(FragmentActivity autoManageActivity) {
        this.autoManageActivity = autoManageActivity;
    }

    /**
     * Sets the flag at once; the SDK's connect is asynchronous.
     */
    public void connect() { connected = true; }

    public void disconnect() { connected = false; }

    public boolean isConnected() { return connected; }

    public void stopAutoManage(FragmentActivity activity) {
        if (activity == autoManageActivity) autoManageActivity = null;
    }

    public static final class Builder {
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {}

        /** Nothing here ever fails, so the listener is never called. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // Only records the activity; the SDK ties the client's connection to that activity's
            // lifecycle.
            autoManageActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(autoManageActivity); }
    }
}
