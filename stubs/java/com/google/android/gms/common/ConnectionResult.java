// Stand-in for Play services' ConnectionResult: why a GoogleApiClient connection failed.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;
    private final String message;

    public ConnectionResult(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override public String toString() { return "ConnectionResult{errorCode=" + errorCode + ", message=" + message + "}"; }
}
