/*
 * Drives the splash screen's account flows against the StubServer and checks the toasts shown,
 * which screens start next, and what ends up in the "login" preferences and in the server's user
 * records. Facebook and Google sign-in are played by answering the intents they start for a result
 * with a chosen account. Many tests rely on users the server already holds: user 1, user 2, and
 * the rider with id 3, each with a known e-mail and password.
 */
package com.fenmero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fenmero.AppTest;
import com.fenmero.R;
import com.fenmero.user.ProfileActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Sign-up, log-in (e-mail, Facebook, Google), auto-login and find password, on the splash screen. */
public class AccountTest extends AppTest {

    @Test
    public void signUpWithEmailStoresTheLoginAndOpensMainThenProfile() throws Exception {
        SplashActivity splash = openSignUp();
        signUp(splash, "Nilar", "nilar@fenmero.test", "nilar1234", "nilar1234");
        // A new sign-up opens MainActivity, which in turn opens ProfileActivity.
        MainActivity main = next(splash, MainActivity.class);
        next(main, ProfileActivity.class);
        JSONObject user = server.findUser("nilar@fenmero.test");
        assertEquals("Nilar", user.getString("profile_name"));
        // The stored e-mail and password are what a later start logs in with; autologin is kept as
        // the string "true", not as a boolean.
        SharedPreferences sp = prefs();
        assertEquals("nilar@fenmero.test", sp.getString("email_id", ""));
        assertEquals("nilar1234", sp.getString("pw", ""));
        assertEquals("true", sp.getString("autologin", ""));
        assertEquals("email", sp.getString("logintype", ""));
        assertEquals("consumer", sp.getString("user_grade", ""));
        assertEquals(user.getString("user_id"), sp.getString("user_id", ""));
    }

    @Test
    public void signUpChecksEachFieldThePasswordsAndATakenEmail() {
        SplashActivity splash = openSignUp();
        // Each check stops at the first empty or mismatched field and toasts at once, before any
        // request, so no wait is needed; a repeat that is one character longer still counts as
        // different.
        signUp(splash, "", "nilar@fenmero.test", "nilar1234", "nilar1234");
        assertEquals("Enter Username please.", ShadowToast.getTextOfLatestToast());
        signUp(splash, "Nilar", "", "nilar1234", "nilar1234");
        assertEquals("Enter E-Mail please.", ShadowToast.getTextOfLatestToast());
        signUp(splash, "Nilar", "nilar@fenmero.test", "", "nilar1234");
        assertEquals("Enter Password please.", ShadowToast.getTextOfLatestToast());
        signUp(splash, "Nilar", "nilar@fenmero.test", "nilar1234", "");
        assertEquals("Enter Password again please.", ShadowToast.getTextOfLatestToast());
        signUp(splash, "Nilar", "nilar@fenmero.test", "nilar1234", "nilar12345");
        assertEquals("Password is differnt.\nEnter Password again please.", ShadowToast.getTextOfLatestToast());
        // No account exists after the rejected attempts.
        assertNull(server.findUser("nilar@fenmero.test"));
        // This e-mail already belongs to a user on the server, so the server's reply, awaited with
        // waitForToast, rejects it and no screen starts.
        signUp(splash, "Nilar", "consumer@fenmero.test", "nilar1234", "nilar1234");
        waitForToast("This e-mail is already registered.");
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void emailLoginStoresTheSessionSubscribesTheGradeTopicAndOpensMain() {
        login("rider@fenmero.test", "rider1234");
        SharedPreferences sp = prefs();
        // The rider user holds id 3 and grade rider; the grade is the last FCM topic subscribed.
        assertEquals("3", sp.getString("user_id", ""));
        assertEquals("rider", sp.getString("user_grade", ""));
        assertEquals("true", sp.getString("autologin", ""));
        List<String> topics = FirebaseMessaging.getInstance().getTopics();
        assertEquals("rider", topics.get(topics.size() - 1));
    }

    @Test
    public void emailLoginWithAnEmptyFieldOrAWrongPasswordStaysOnTheSplashScreen() {
        SplashActivity splash = loginPanel();
        // An empty password is rejected on the screen with no request, while a wrong one needs the
        // server's reply, hence waitForToast.
        typeLogin(splash, "consumer@fenmero.test", "");
        assertEquals("Email or Password is Wrong.", ShadowToast.getTextOfLatestToast());
        typeLogin(splash, "consumer@fenmero.test", "wrong");
        waitForToast("Wrong password.");
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The splash screen stays open so the user can try again.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void facebookLoginWithANewAccountGoesOnToProfile() throws Exception {
        SplashActivity splash = loginPanel();
        facebook(splash, "fb-777", "Thida", "thida@fenmero.test");
        newAccountOnProfile(splash, "facebook", "fb-777", "Thida", "thida@fenmero.test");
    }

    @Test
    public void googleLoginWithANewAccountGoesOnToProfile() throws Exception {
        SplashActivity splash = loginPanel();
        google(splash, "g-888", "Kyaw", "kyaw@fenmero.test");
        newAccountOnProfile(splash, "google", "g-888", "Kyaw", "kyaw@fenmero.test");
    }

    @Test
    public void googleLoginWithoutAProfilePhotoGoesOnToProfile() throws Exception {
        SplashActivity splash = loginPanel();
        splash.findViewById(R.id.login_google).performClick();
        // This answer has no photoUrl extra, unlike the one from the google helper.
        answer(splash, "com.google.android.gms.auth.GOOGLE_SIGN_IN", 9189,
                new Intent().putExtra("id", "g-999").putExtra("displayName", "Mya").putExtra("email", "mya@fenmero.test").putExtra("idToken", "tok-g-999"));
        newAccountOnProfile(splash, "google", "g-999", "Mya", "mya@fenmero.test");
    }

    @Test
    public void unreadableLoginAndSignInRepliesStopTheLoadingAndSaySo() {
        SplashActivity splash = loginPanel();
        // A path is broken before each attempt; the toast is expected to contain "<html>", and
        // waitForError also waits for the loading flag to clear.
        server.breakPath("auth/login");
        typeLogin(splash, "consumer@fenmero.test", "consumer1234");
        waitForError("<html>");
        server.breakPath("auth/google_auth");
        google(splash, "g-1", "Aung Aung", "consumer@fenmero.test");
        waitForError("<html>");
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void knownFacebookAccountGoesToMainAndLogsInAgainByItself() throws Exception {
        // Giving user 2 this facebook_id makes the Facebook answer match an existing account, so
        // no new one is made.
        server.user(2).put("facebook_id", "fb-2");
        SplashActivity splash = loginPanel();
        facebook(splash, "fb-2", "Su Su", "premium@fenmero.test");
        knownAccountOnMainTwice(splash, 2);
    }

    @Test
    public void knownGoogleAccountGoesToMainAndLogsInAgainByItself() throws Exception {
        // Likewise, user 1 now carries the Google id that the answer will give.
        server.user(1).put("google_id", "g-1");
        SplashActivity splash = loginPanel();
        google(splash, "g-1", "Aung Aung", "consumer@fenmero.test");
        knownAccountOnMainTwice(splash, 1);
    }

    @Test
    public void aNewStartLogsInAgainWithTheStoredEmailAndPassword() throws Exception {
        login("premium@fenmero.test", "premium1234");
        // Clearing the server's token for user 2 shows whether the relaunch logs in again, since a
        // fresh login fills cur_token.
        server.user(2).put("cur_token", "");
        next(launch(), MainActivity.class);
        assertFalse(server.user(2).getString("cur_token").isEmpty());
    }

    @Test
    public void withTheStoredPasswordClearedTheLoginPanelShows() {
        login("premium@fenmero.test", "premium1234");
        // The MainActivity start left by login is dropped, so it cannot be mistaken for one from
        // the new launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // With an empty stored password, the launcher does not log in by itself and shows the
        // login panel instead.
        prefs().edit().putString("pw", "").commit();
        SplashActivity splash = launch();
        waitUntil(() -> splash.findViewById(R.id.bottom_rl).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void findPasswordShowsTheMessageAndDials() {
        SplashActivity splash = loginPanel();
        splash.findViewById(R.id.findpw).performClick();
        assertEquals("Sorry. You can't find password from App yet. Call to Fenmero Please.", ShadowToast.getTextOfLatestToast());
        Intent dial = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://0000000000", dial.getDataString());
    }

    private SharedPreferences prefs() {
        // The same "login" preferences file, in private mode, that the app's screens write.
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** Starts the app on a device in Yangon and waits for the login panel. */
    private SplashActivity loginPanel() {
        device(16.82571, 96.158999);
        SplashActivity splash = launch();
        waitUntil(() -> splash.findViewById(R.id.bottom_rl).getVisibility() == View.VISIBLE);
        return splash;
    }

    private void typeLogin(SplashActivity splash, String email, String pw) {
        ((EditText) splash.findViewById(R.id.et_id)).setText(email);
        ((EditText) splash.findViewById(R.id.et_pw)).setText(pw);
        splash.findViewById(R.id.login).performClick();
    }

    /** Opens the sign-up panel from the login panel. */
    private SplashActivity openSignUp() {
        SplashActivity splash = loginPanel();
        splash.findViewById(R.id.signup_title).performClick();
        // The panel counts as open only once signup_name is enabled as well as visible.
        waitUntil(() -> splash.findViewById(R.id.signup_ll).getVisibility() == View.VISIBLE
                && splash.findViewById(R.id.signup_name).isEnabled());
        return splash;
    }

    private void signUp(SplashActivity splash, String name, String email, String pw, String pwAgain) {
        ((EditText) splash.findViewById(R.id.signup_name)).setText(name);
        ((EditText) splash.findViewById(R.id.signup_email)).setText(email);
        ((EditText) splash.findViewById(R.id.signup_pw)).setText(pw);
        ((EditText) splash.findViewById(R.id.signup_pw_re)).setText(pwAgain);
        splash.findViewById(R.id.signup).performClick();
    }

    /** Taps the Facebook button; the Facebook login screen answers with the account the user gave. */
    private void facebook(SplashActivity splash, String id, String name, String email) {
        splash.findViewById(R.id.login_facebook).performClick();
        Intent result = new Intent().putExtra("id", id).putExtra("name", name).putExtra("email", email).putExtra("token", "tok-" + id);
        answer(splash, "com.facebook.LOGIN", 64206, result);
    }

    /** Taps the Google button; the Google sign-in screen answers with the account the user gave. */
    private void google(SplashActivity splash, String id, String name, String email) {
        splash.findViewById(R.id.login_google).performClick();
        Intent result = new Intent().putExtra("id", id).putExtra("displayName", name).putExtra("email", email)
                .putExtra("idToken", "tok-" + id).putExtra("photoUrl", "https://photos.example/" + id + ".png");
        answer(splash, "com.google.android.gms.auth.GOOGLE_SIGN_IN", 9189, result);
    }

    private void answer(Activity activity, String action, int requestCode, Intent result) {
        // A for-result start is queued both as a for-result start and as a plain start; asserting
        // that the plain queue's next intent is the same one also removes it, so later next()
        // calls see only the screens that follow.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        assertEquals(started.intent, shadowOf(activity).getNextStartedActivity());
        // receiveResult delivers RESULT_OK and the account extras to the splash screen's
        // onActivityResult under the recorded request code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /** The server made the account (exist_code 0): MainActivity, then ProfileActivity, open. */
    private void newAccountOnProfile(SplashActivity splash, String kind, String id, String name, String email) throws Exception {
        // MainActivity must start from the splash screen, then ProfileActivity from MainActivity.
        next(next(splash, MainActivity.class), ProfileActivity.class);
        JSONObject user = server.findUser(email);
        // The provider id is stored under kind plus "_id", e.g. facebook_id or google_id.
        assertEquals(id, user.getString(kind + "_id"));
        assertEquals(name, user.getString("profile_name"));
        assertEquals(kind, prefs().getString("logintype", ""));
        // For these logins autologin_id holds the provider id.
        assertEquals(id, prefs().getString("autologin_id", ""));
        assertEquals(user.getString("user_id"), prefs().getString("user_id", ""));
    }

    /** A known account opens only MainActivity, and so does the next start of the launcher, by itself. */
    private void knownAccountOnMainTwice(SplashActivity splash, int userId) throws Exception {
        // Counting the users before and after shows that neither login made a new account.
        int users = server.data().getJSONArray("users").length();
        onlyMainOpens(splash);
        assertEquals(String.valueOf(userId), prefs().getString("user_id", ""));
        // The second check starts the launcher afresh, which must reach MainActivity by itself,
        // using what the first login stored, with no tap.
        onlyMainOpens(launch());
        assertEquals(users, server.data().getJSONArray("users").length());
    }

    private void onlyMainOpens(SplashActivity splash) {
        MainActivity main = next(splash, MainActivity.class);
        // A second of looper time lets any delayed start, such as ProfileActivity after a new
        // account, show up before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
