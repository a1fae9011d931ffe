// Stand-in for Play services' ConnectionResult: why a GoogleApiClient connection failed.
package com.google.android.gms.common;

/**
 * Empty, unlike the SDK's, which carries an error code and a resolution.
 */
public final class ConnectionResult {
}
