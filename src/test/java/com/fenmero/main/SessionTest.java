/*
 * Drives the main screen after a login and checks the logged-in session. The session check runs
 * when the drawer opens and logs out a user the server no longer knows. A missing contact number
 * is asked for in a dialog and saved both on the server and in the "login" preferences. Logging
 * out clears those preferences and the server token, the drawer rows start their screens, and a
 * second back press leaves. loggedIn waits out the start-up session check, openDrawer steps the
 * drawer's slide by hand, numberDialog waits for the prompt, and back sends one full key press.
 */
package com.fenmero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmero.AppTest;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.order.OrderListActivity;
import com.fenmero.rider.RiderActivity;
import com.fenmero.shop.MoreActivity;
import com.fenmero.user.MyCardActivity;
import com.fenmero.user.ProfileActivity;
import com.fenmero.user.UserNumberDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The logged-in session on the main screen: session check, contact number, log-out, drawer and exit. */
public class SessionTest extends AppTest {

    @Test
    public void aUserTheServerNoLongerKnowsIsLoggedOutOnTheNextDrawerOpen() throws Exception {
        MainActivity main = loggedIn("premium@fenmero.test", "premium1234");
        server.data().getJSONArray("users").remove(1); // premium@, user 2
        openDrawer(main);
        waitForToast("No such user.");
        SharedPreferences sp = prefs();
        // The log-out rewrites the stored login: autologin becomes the string "false", and the
        // other two keys read as empty rather than the "x" default, so they are present but blank,
        // not removed.
        assertEquals("false", sp.getString("autologin", ""));
        assertEquals("", sp.getString("logintype", "x"));
        assertEquals("", sp.getString("user_grade", "x"));
        assertTrue(main.isFinishing());
        // The main screen finishes and starts the splash screen, whose login panel becomes visible
        // once its start-up checks have run.
        SplashActivity splash = next(main, SplashActivity.class);
        waitUntil(() -> splash.findViewById(R.id.bottom_rl).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMissingContactNumberIsAskedForAndSaved() throws Exception {
        login("nophone@fenmero.test", "nophone1234");
        UserNumberDialog dialog = numberDialog();
        // Eleven digits are accepted here, while anEmptyOrShortContactNumberIsRefused shows that
        // eight are not.
        enterNumber(dialog, "09420066666");
        waitForToast("Update Success");
        assertFalse(dialog.isShowing());
        // User 6 is the seeded nophone account, so the new number must be on the server and in the
        // local preferences alike.
        assertEquals("09420066666", server.user(6).getString("contact_number"));
        assertEquals("09420066666", prefs().getString("contact_number", ""));
    }

    @Test
    public void anEmptyOrShortContactNumberIsRefused() throws Exception {
        login("nophone@fenmero.test", "nophone1234");
        UserNumberDialog dialog = numberDialog();
        // Both refusals are asserted right after the click without waiting, so they are decided
        // before any request; the dialog stays open and the server's number stays empty.
        enterNumber(dialog, "");
        assertEquals("Please enter contact number.", ShadowToast.getTextOfLatestToast());
        enterNumber(dialog, "09420066");
        assertEquals("Invalid Contact number.\nPlease try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("", server.user(6).getString("contact_number"));
    }

    @Test
    public void logOutFromTheProfileShowsTheLoginPanelAgain() throws Exception {
        MainActivity main = loggedIn("consumer@fenmero.test", "consumer1234");
        // A live token before log-out lets the later empty-token assertion prove that the log-out
        // reached the server.
        assertFalse(server.user(1).getString("cur_token").isEmpty());
        main.findViewById(R.id.mycard).performClick();
        MyCardActivity card = next(main, MyCardActivity.class);
        // The card screen loads the user's name asynchronously, so the click on edit_profile_ll
        // waits for it.
        waitUntil(() -> "Aung Aung".equals(((TextView) card.findViewById(R.id.user_name)).getText().toString()));
        card.findViewById(R.id.edit_profile_ll).performClick();
        ProfileActivity profile = next(card, ProfileActivity.class);
        waitUntil(() -> "Aung Aung".equals(((EditText) profile.findViewById(R.id.et_username)).getText().toString()));
        profile.findViewById(R.id.logout).performClick();
        SplashActivity splash = next(profile, SplashActivity.class);
        assertEquals("", server.user(1).getString("cur_token"));
        assertEquals("false", prefs().getString("autologin", ""));
        assertEquals("", prefs().getString("logintype", "x"));
        assertEquals("", prefs().getString("user_grade", "x"));
        waitUntil(() -> splash.findViewById(R.id.bottom_rl).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theDrawerRowsOpenTheirScreens() {
        MainActivity main = loggedIn("rider@fenmero.test", "rider1234");
        ListView rows = openDrawer(main);
        // Six rows, checked in order below: 0 is HOME, 1 the favorites list, 2 the order list, 3
        // promotions, 4 a dial row and 5 the rider screen.
        assertEquals(6, rows.getAdapter().getCount());
        // No row view is passed; the position alone selects the row.
        rows.performItemClick(null, 1, 1);
        assertEquals("favorite", next(main, MoreActivity.class).getIntent().getStringExtra("type"));
        rows.performItemClick(null, 2, 2);
        next(main, OrderListActivity.class);
        rows.performItemClick(null, 3, 3);
        next(main, PromotionActivity.class);
        rows.performItemClick(null, 4, 4);
        // The dial row starts a system intent rather than one of the app's activities, so its
        // intent is read directly instead of through next.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://0900000000", dial.getDataString());
        rows.performItemClick(null, 5, 5);
        next(main, RiderActivity.class);
        // A row view handed back for another position shows that position's entry.
        TextView home = rows.getAdapter().getView(0, null, rows).findViewById(R.id.menu_title);
        // Handing position 5's view back as the recycled view checks that getView resets both the
        // title and its colour rather than keeping the old row's.
        TextView recycled = rows.getAdapter().getView(0, rows.getAdapter().getView(5, null, rows), rows).findViewById(R.id.menu_title);
        assertEquals("HOME", recycled.getText().toString());
        assertEquals(home.getCurrentTextColor(), recycled.getCurrentTextColor());
    }

    @Test
    public void aShopLinkWithoutAnIdOpensOnlyTheMainScreen() {
        device(16.82571, 96.158999);
        // The link names the shop detail path but carries no id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fenmero://shop/detail"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        waitUntil(() -> splash.findViewById(R.id.bottom_rl).getVisibility() == View.VISIBLE);
        ((EditText) splash.findViewById(R.id.et_id)).setText("consumer@fenmero.test");
        ((EditText) splash.findViewById(R.id.et_pw)).setText("consumer1234");
        splash.findViewById(R.id.login).performClick();
        MainActivity main = next(splash, MainActivity.class);
        // Waiting for the stored email and for the overlay to end gives the main screen time to
        // act on the link before the test asserts that nothing was started.
        waitUntil(() -> "consumer@fenmero.test".equals(prefs().getString("email", "")) && !BaseCompatActivity.isAnim);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unreadableUserInfoAndNumberRepliesStopTheLoadingAndSaySo() {
        MainActivity main = login("nophone@fenmero.test", "nophone1234");
        UserNumberDialog dialog = numberDialog();
        // The broken number update must leave the dialog open. The user-info path is broken next,
        // so the drawer's session check fails the same way.
        server.breakPath("riders/updateRiderInfo");
        enterNumber(dialog, "09420066666");
        waitForError("<html>");
        assertTrue(dialog.isShowing());
        server.breakPath("users/getUserInfoByUserId");
        openDrawer(main);
        waitForError("<html>");
    }

    @Test
    public void promotionsPulledToAnEmptyOrUnreadableListShowItAndStop() throws Exception {
        MainActivity main = loggedIn("consumer@fenmero.test", "consumer1234");
        openDrawer(main).performItemClick(null, 3, 3);
        PromotionActivity promo = next(main, PromotionActivity.class);
        RecyclerView rv = promo.findViewById(R.id.rv);
        SwipeRefreshLayout srl = promo.findViewById(R.id.srl);
        // The seeded banners give two rows. After the server's banner list is emptied, a pull must
        // leave no rows and stop both the spinner and the overlay.
        waitUntil(() -> rv.getChildCount() == 2);
        server.data().put("banners", new JSONArray());
        pull(srl);
        waitUntil(() -> frame(promo) && rv.getChildCount() == 0 && !srl.isRefreshing() && !BaseCompatActivity.isAnim);
        server.breakPath("banners/getAllBanners");
        pull(srl);
        waitUntil(() -> frame(promo) && !srl.isRefreshing());
        waitForError("<html>");
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesAndOnceOnlyWarns() {
        MainActivity main = loggedIn("consumer@fenmero.test", "consumer1234");
        back(main);
        // The first press only shows the finish message. The second follows with no clock advance,
        // so it falls inside the two-second window and finishes the activity.
        assertEquals(main.getString(R.string.finish_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    private SharedPreferences prefs() {
        // This is the preferences file the app stores the login in; every assertion on autologin,
        // logintype, user_grade, email and contact_number reads it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** Logs in and waits until the main screen's session check on start is done and its loading overlay gone. */
    private MainActivity loggedIn(String email, String pw) {
        MainActivity main = login(email, pw);
        // The stored email shows that the check saved this user, and isAnim being false shows that
        // the overlay is gone; a test acting earlier would race the check.
        waitUntil(() -> email.equals(prefs().getString("email", "")) && !BaseCompatActivity.isAnim);
        return main;
    }

    /** Taps the toolbar's menu button and waits until the drawer has slid open. */
    private ListView openDrawer(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView rows = main.findViewById(R.id.drawer);
        ArrayList<View> menu = new ArrayList<>();
        // The menu button has no id of its own, so it is found by its content description, the
        // drawer_open string.
        toolbar.findViewsWithText(menu, main.getString(R.string.drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        menu.get(0).performClick();
        // Nothing draws here, so the test runs the drawer's slide as the frames would.
        waitUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(rows);
        });
        return rows;
    }

    private UserNumberDialog numberDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UserNumberDialog && ShadowDialog.getLatestDialog().isShowing());
        // The prompt always comes with this toast, so every caller is sure to hold the dialog for
        // a missing number.
        assertEquals("User contact number doesn't exist.", ShadowToast.getTextOfLatestToast());
        return (UserNumberDialog) ShadowDialog.getLatestDialog();
    }

    private void enterNumber(Dialog dialog, String number) {
        ((EditText) dialog.findViewById(R.id.et_contact_number)).setText(number);
        dialog.findViewById(R.id.update).performClick();
    }

    private void back(MainActivity main) {
        // A full press, down and then up, is sent; each call to back counts as one press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
