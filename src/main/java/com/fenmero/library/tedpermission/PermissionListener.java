/*
 * Receives a permission request's outcome: all granted, or the denied ones.
 */
package com.fenmero.library.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
