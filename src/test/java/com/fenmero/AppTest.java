/*
 * Base of the app's Robolectric tests: before each test it clears BaseCompatActivity.isAnim and
 * starts a StubServer on the port of the app's server URL, and it stops the server after. Helpers
 * set up the device (permissions, providers, location), start screens the way Android does, log in
 * through the splash screen, and run the main looper until a condition, toast or started activity
 * appears. Subclasses chain these helpers; login, for one, calls device, launch, waitUntil and
 * next in turn.
 */
package com.fenmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmero.main.MainActivity;
import com.fenmero.main.SplashActivity;

import com.fenmero.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs the app's screens under Robolectric against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The loading flag is static: each test starts with it clear, as a new process would.
        BaseCompatActivity.isAnim = false;
        // The server listens on the port that the app's server setting names.
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The device: every permission granted, location on, and its position at the given point. */
    protected void device(double lat, double lng) {
        // Granting these up front means permission checks, such as TedPermission.check, pass
        // without any request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Only the network provider gets a last known fix; the GPS provider is merely enabled.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Starts the launcher as Android does. */
    protected SplashActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenmero");
        // setup runs create, start, post-create and resume and makes the screen visible, so its
        // views are laid out.
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** A user on a device in Yangon starts the app and logs in with e-mail; the main screen opens. */
    protected MainActivity login(String email, String password) {
        device(16.82571, 96.158999);
        SplashActivity splash = launch();
        waitUntil(() -> splash.findViewById(R.id.bottom_rl).getVisibility() == View.VISIBLE);
        ((EditText) splash.findViewById(R.id.et_id)).setText(email);
        ((EditText) splash.findViewById(R.id.et_pw)).setText(password);
        splash.findViewById(R.id.login).performClick();
        return next(splash, MainActivity.class);
    }

    /** Lets the main looper run, a little at a time, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) {
        // The 15 s bound is real time, not looper time.
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            try {
                // A condition that throws, for example on a view not yet present, is treated as
                // not yet met.
                if (Boolean.TRUE.equals(condition.call())) return;
            } catch (Exception ignored) {
                // not there yet
            }
            // Each round advances the main looper's clock by 20 ms, running due tasks and delayed
            // posts, then sleeps 5 ms of real time so work on other threads, such as server calls,
            // can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not reached in time");
    }

    protected void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the loading has stopped and a toast holding the text shows; the toasts are then cleared for the next step. */
    protected void waitForError(String text) {
        // String.valueOf turns a missing toast into "null", so nothing throws while no toast has
        // shown yet.
        waitUntil(() -> !BaseCompatActivity.isAnim && String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
        // Clearing the toasts makes the next waitForError wait for a fresh toast instead of
        // matching this one again.
        ShadowToast.reset();
    }

    /**
     * Draws one frame, as the display does: a legacy view animation, such as the pull's that starts
     * a refresh, only ends on a drawn frame.
     */
    protected static boolean frame(Activity a) {
        View decor = a.getWindow().getDecorView();
        // The attach info holds the drawing time that view animations read; setting it to now lets
        // a running animation advance to the current time on this draw.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // The bitmap takes the decor's size, so the window must already be laid out with a
        // non-zero width and height.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** A finger pulls the list down. */
    protected static void pull(SwipeRefreshLayout srl) {
        long t = SystemClock.uptimeMillis();
        // All events share one time t; the finger goes down at y 10, makes 49 moves in 20 px steps
        // from 30 to 990, and lifts at 1000, a pull long enough to start a refresh.
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 1000; y += 20) srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
        assertTrue(srl.isRefreshing());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A menu list's shown rows: header texts and product names. */
    protected static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so rows scrolled off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.item_menu_header_tv);
            // A row with a header view gives its header text; any other row gives its menu_name
            // text.
            rows.add((header != null ? header : (TextView) list.getChildAt(i).findViewById(R.id.menu_name)).getText().toString());
        }
        return rows;
    }

    /** The next screen the activity started, started as Android starts it. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // peek leaves the intent queued while waiting; getNextStartedActivity then takes it off,
        // so each started screen is handed out only once.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
