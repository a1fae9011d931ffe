/*
 * Checks runtime permissions and, for those missing, adds a headless RequestFragment to the
 * calling activity; the fragment asks the system and hands the answer back to onResult. Set the
 * listener, message and permissions before check(), and pass a FragmentActivity as context, or the
 * cast in check throws. If all are granted, onPermissionGranted runs; if any is denied, a dialog
 * shows the denied message and onPermissionDenied runs once that dialog is dismissed.
 */
package com.fenmero.library.tedpermission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

/**
 * Asks for runtime permissions and reports the answer to a PermissionListener. It runs the whole
 * request and result loop itself, through a headless fragment of the calling activity.
 */
public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        // With nothing missing, including an empty permission list, the listener is answered at
        // once and no fragment is added.
        if (needed.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        fragment.needed = needed.toArray(new String[0]);
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(fragment, "ted_permission").commit();
    }

    void onResult(String[] asked, int[] results) {
        final ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            // A permission with no matching result entry counts as denied.
            if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(asked[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(deniedMessage)
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onPermissionDenied(denied);
                    }
                })
                .show();
    }

    public static class RequestFragment extends Fragment {
        /**
         * Set by check before the fragment is added; null when the system recreates the fragment,
         * since these fields are not saved.
         */
        TedPermission request;
        String[] needed;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (request == null) {
                // Recreated by the system after the request that made it was gone.
                getFragmentManager().beginTransaction().remove(this).commit();
                return;
            }
            requestPermissions(needed, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // The fragment removes itself before reporting, so each request's fragment lives only
            // until its answer.
            getFragmentManager().beginTransaction().remove(this).commit();
            request.onResult(permissions, grantResults);
        }
    }
}
