/*
 * Launches the splash screen and checks how its start-up handles the permission answer and the
 * server's app version. Granted permissions lead to the login panel, and denied ones finish the
 * screen. A newer server version sends the user to the market, while an unreadable reply or
 * version 99999 stops without a login. answerPermissions feeds a permission result back as the
 * system would, and sentToTheMarket holds the shared checks for a higher version.
 */
package com.fenmero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.fenmero.AppTest;
import com.fenmero.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class StartTest extends AppTest {

    @Test
    public void grantedPermissionsPassTheVersionCheckAndShowTheLoginPanel() {
        SplashActivity splash = launch();
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        waitUntil(() -> splash.findViewById(R.id.bottom_rl).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deniedPermissionsShowTheMessageAndFinish() {
        SplashActivity splash = launch();
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        // TedPermission shows the denied message; closing it reports the denial.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // The denial is reported only after the message dialog closes, so the finish is waited for
        // after dismiss.
        waitUntil(splash::isFinishing);
        assertEquals(splash.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aHigherServerVersionSendsTheUserToTheMarketAndFinishes() {
        server.setAppVersion("1.0.1");
        sentToTheMarket();
    }

    @Test
    public void aHigherServerVersionWithFewerPartsAlsoSendsTheUserToTheMarket() {
        // 1.1 has two parts against the installed three. Comparing part by part, 1 equals 1, then
        // 1 beats 0, so the server version counts as higher.
        server.setAppVersion("1.1"); // installed: 1.0.0
        sentToTheMarket();
    }

    @Test
    public void anUnreadableVersionReplyStopsTheLoadingAndSaysSo() {
        server.breakPath("app/vcheck.php");
        device(16.82571, 96.158999);
        launch();
        waitForError("<html>");
    }

    private void sentToTheMarket() {
        device(16.82571, 96.158999);
        SplashActivity splash = launch();
        // The splash shows the toast, starts the market page for the app's package, and finishes.
        waitUntil(splash::isFinishing);
        assertEquals("Sorry, Updating the server.\nWe apologize for any inconvenience.", ShadowToast.getTextOfLatestToast());
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.fenmero", market.getDataString());
    }

    @Test
    public void version99999SaysTheServiceIsBeingCheckedAndShowsNoLogin() {
        server.setAppVersion("99999");
        device(16.82571, 96.158999);
        SplashActivity splash = launch();
        waitForToast("Sorry. Service is being checked.");
        // Two more seconds of main-looper time show that the panel stays hidden and the activity
        // open, not just that they are late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.bottom_rl).getVisibility());
        assertFalse(splash.isFinishing());
    }

    private void answerPermissions(Activity activity, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The location permission must be among those requested, and every requested permission
        // gets the same answer.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        // A grant is also recorded on the application, so that later permission checks by the app
        // see it and not just this callback.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
