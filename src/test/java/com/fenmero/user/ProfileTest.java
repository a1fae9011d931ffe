/*
 * Robolectric tests for the consumer's profile screens: My card, edit profile and the profile
 * photo, checked against the fake server from AppTest. Each test logs in and opens My card, then
 * goes on to the profile and photo screens through helpers that wait for the started activity and
 * for BaseCompatActivity.isAnim to clear. Native graphics mode and the replacement getBitmap make
 * photo uploads work on real pixels, so size and colour can be checked on what the server
 * received. The error test breaks one endpoint at a time with server.breakPath and waits for an
 * error containing "<html>".
 */
package com.fenmero.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fenmero.AppTest;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

/** Profile screens: edit profile, profile photo, my card. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProfileTest.RealGetBitmap.class)
public class ProfileTest extends AppTest {

    /** Android's getBitmap decodes the picked stream (Robolectric's gives a blank 100x100 bitmap). */
    @Implements(MediaStore.Images.Media.class)
    public static class RealGetBitmap {
        /**
         * Try-with-resources closes the stream after decoding, and decodeStream returns null when
         * the bytes are not an image.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            try (InputStream in = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Logs in and opens My card from the main screen's mycard button. */
    private MyCardActivity myCard(String email, String password) {
        Activity main = login(email, password);
        // The test waits until isAnim is cleared before tapping, and again before returning, so no
        // tap is made while it is set.
        waitUntil(() -> !BaseCompatActivity.isAnim);
        main.findViewById(R.id.mycard).performClick();
        MyCardActivity card = next(main, MyCardActivity.class);
        waitUntil(() -> !BaseCompatActivity.isAnim);
        return card;
    }

    private ProfileActivity profile(MyCardActivity card) {
        card.findViewById(R.id.edit_profile_ll).performClick();
        ProfileActivity profile = next(card, ProfileActivity.class);
        // The profile is filled in asynchronously, so a non-empty name marks the end of the load.
        waitUntil(() -> text(profile, R.id.et_username).length() > 0 && !BaseCompatActivity.isAnim);
        return profile;
    }

    /**
     * gender is a spinner position: 0 fails the gender check and 2 selects Female, as the tests
     * below show.
     */
    private static void fill(ProfileActivity p, String name, int gender, String birth, String phone) {
        ((EditText) p.findViewById(R.id.et_username)).setText(name);
        ((Spinner) p.findViewById(R.id.spinner_gender)).setSelection(gender);
        ((EditText) p.findViewById(R.id.et_birth)).setText(birth);
        ((EditText) p.findViewById(R.id.et_phone)).setText(phone);
    }

    /**
     * The spinners are compared by their selected items, i.e. the displayed labels.
     */
    private static void assertShows(Activity p, String name, String birth, String phone, String gender, String town) {
        assertEquals(name, text(p, R.id.et_username));
        assertEquals(birth, text(p, R.id.et_birth));
        assertEquals(phone, text(p, R.id.et_phone));
        assertEquals(gender, ((Spinner) p.findViewById(R.id.spinner_gender)).getSelectedItem());
        assertEquals(town, ((Spinner) p.findViewById(R.id.spinner_township)).getSelectedItem());
    }

    @Test
    public void editProfileLoadsUpdatesAndShowsTheNewValues() throws Exception {
        MyCardActivity card = myCard("consumer@fenmero.test", "consumer1234");
        ProfileActivity profile = profile(card);
        assertShows(profile, "Aung Aung", "19900512", "09420011111", "Male", "Bahan");

        // The birth date is typed as yyyyMMdd and stored as 1991-02-03; gender position 2 is
        // stored as Female.
        fill(profile, "Aung Ko", 2, "19910203", "09420099999");
        ((Spinner) profile.findViewById(R.id.spinner_township)).setSelection(16);
        profile.findViewById(R.id.update).performClick();
        waitForToast("Update Success");
        assertTrue(profile.isFinishing());
        JSONObject u = server.user(1);
        assertEquals("Aung Ko", u.getString("profile_name"));
        assertEquals("1991-02-03", u.getString("b_day"));
        assertEquals("Female", u.getString("gender"));
        assertEquals("Yankin", u.getString("town"));
        assertEquals("09420099999", u.getString("contact_number"));

        // A second profile screen from the same card loads the saved values back from the server.
        assertShows(profile(card), "Aung Ko", "19910203", "09420099999", "Female", "Yankin");
    }

    @Test
    public void updateChecksStopAtTheFirstFailure() throws Exception {
        ProfileActivity profile = profile(myCard("consumer@fenmero.test", "consumer1234"));
        // Columns are name, gender position, birth date, phone and expected toast. Each row passes
        // the checks before the one it is meant to fail, which proves their order; the first row
        // also has a phone but stops at the empty name.
        String[][] cases = {
                {"", "1", "19900512", "094200", "Enter Username"},
                {"Aung", "0", "", "", "Enter your Gender"},
                {"Aung", "1", "", "", "Enter your Date of Birth.\nex)19890111"},
                {"Aung", "1", "18991231", "", "Wrong Date of Birth.\nex)19890111"},
                {"Aung", "1", "1990-05-12", "", "Wrong Date of Birth.\nex)19890111"},
                {"Aung", "1", "20170101", "", "It's too young.\nex)19890111"},
                {"Aung", "1", "19900512", "", "Enter your Contact Number(Phone)"},
        };
        for (String[] c : cases) {
            fill(profile, c[0], Integer.parseInt(c[1]), c[2], c[3]);
            profile.findViewById(R.id.update).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // No row reached the server: the screen stays open and the name is unchanged.
        assertFalse(profile.isFinishing());
        assertEquals("Aung Aung", server.user(1).getString("profile_name"));
    }

    private PhotoActivity photo(ProfileActivity profile) {
        profile.findViewById(R.id.iv_profile).performClick();
        return next(profile, PhotoActivity.class);
    }

    /** Opens the gallery picker through "change", answering TedPermission's storage request. */
    private Intent change(PhotoActivity photo, int answer) {
        // Denying first makes the permission library ask, so a request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        photo.findViewById(R.id.change).performClick();
        // Runs the posted request so it exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest r = shadowOf(photo).getLastRequestedPermission();
        assertTrue(Arrays.asList(r.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, answer);
        // Granting only on a granted answer keeps the permission check consistent with the result
        // handed back.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        photo.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        ShadowActivity.IntentForResult started, pick = null;
        // Drains every started-for-result intent and keeps the pick with request code 9189; on
        // denial none is started and null is returned.
        while ((started = shadowOf(photo).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_PICK.equals(started.intent.getAction()) && started.requestCode == 9189) pick = started;
        }
        return pick == null ? null : pick.intent;
    }

    @Test
    public void profilePhotoIsUploadedShownAndDeleted() throws Exception {
        PhotoActivity photo = photo(profile(myCard("consumer@fenmero.test", "consumer1234")));
        ImageView iv = photo.findViewById(R.id.iv);
        waitUntil(() -> iv.getDrawable() != null); // the current photo, user_1.png, from the server
        Intent pick = change(photo, PackageManager.PERMISSION_GRANTED);

        // The gallery hands back a content URI of a real 2400x1200 PNG.
        File file = new File(photo.getCacheDir(), "picked.png");
        // A 2400 by 1200 solid blue PNG; PNG is lossless, so the quality argument does not matter.
        Bitmap picked = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(photo.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitForToast("Upload Success");

        String name = server.user(1).getString("main_photo");
        // The stored name must match digits, _fenmero_, eight digits, an underscore, six digits,
        // then .png; on failure the name is the assertion message.
        assertTrue(name, name.matches("\\d+_fenmero_\\d{8}_\\d{6}\\.png"));
        byte[] uploaded = server.upload("profile_photo", name);
        Bitmap sent = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // 2400 and 1200 halved twice give 600 and 300.
        assertEquals(600, sent.getWidth()); // halved twice
        assertEquals(300, sent.getHeight());
        // Scaling must keep the colour.
        assertEquals(Color.BLUE, sent.getPixel(10, 10));
        // The local copy is gone, so what the screen shows now comes from static/uploaded/profile_photo/.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "fenmero").exists());
        waitUntil(() -> iv.getDrawable() != null);
        // The reloaded picture must be the blue upload.
        assertEquals(Color.BLUE, ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1));

        photo.findViewById(R.id.delete).performClick();
        // Deleting empties main_photo on the server and closes the photo screen.
        waitForToast("Delete Success");
        assertTrue(photo.isFinishing());
        assertEquals("", server.user(1).getString("main_photo"));
    }

    @Test
    public void photoChecksDefaultPictureDeniedPermissionAndCancelledPicker() throws Exception {
        // Unlike profile(), this opens the profile without waiting for it to load.
        MyCardActivity card = myCard("consumer@fenmero.test", "consumer1234");
        card.findViewById(R.id.edit_profile_ll).performClick();
        ProfileActivity profile = next(card, ProfileActivity.class);
        // Tapped before the profile has loaded: no photo is known, so the default picture's int id goes.
        PhotoActivity photo = photo(profile);
        // With no known photo the int extra carries the default drawable's id.
        assertEquals(R.drawable.img_profile_default, photo.getIntent().getIntExtra("path", 0));
        ImageView iv = photo.findViewById(R.id.iv);
        waitUntil(() -> iv.getDrawable() != null);

        // A denied request starts no picker, so change returns null.
        assertNull(change(photo, PackageManager.PERMISSION_DENIED));
        // The permission library shows a dialog on denial; dismissing it leads to the toast
        // checked next.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text contains a backslash followed by n, not a line break.
        assertEquals("For access the photo gallery to update profile photo.\\n\\nPlease set permissions in [Application Information] to use.",
                ShadowToast.getTextOfLatestToast());

        Intent pick = change(photo, PackageManager.PERMISSION_GRANTED);
        shadowOf(photo).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // Three seconds of idling lets any delayed work run before the test checks that nothing
        // was uploaded and the photo name is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(server.uploads().isEmpty());
        assertEquals("user_1.png", server.user(1).getString("main_photo"));
        assertFalse(photo.isFinishing());
    }

    @Test
    public void unreadableProfileCardAndPhotoRepliesStopTheLoadingAndSaySo() throws Exception {
        MyCardActivity card = myCard("consumer@fenmero.test", "consumer1234");
        ProfileActivity profile = profile(card);
        server.breakPath("users/updateUserInfo");
        profile.findViewById(R.id.update).performClick();
        waitForError("<html>");
        // Logout fails when the token endpoint can't be read, and the profile stays open.
        server.breakPath("auth/DestroyfcmTokenByUserId");
        profile.findViewById(R.id.logout).performClick();
        waitForError("<html>");

        PhotoActivity photo = photo(profile);
        server.breakPath("images/delUserProfilePhoto");
        photo.findViewById(R.id.delete).performClick();
        waitForError("<html>");
        server.breakPath("images/updateUserProfilePhoto");
        // The permission flow still opens the picker; the failure comes only when the upload reply
        // arrives.
        Intent pick = change(photo, PackageManager.PERMISSION_GRANTED);
        File file = new File(photo.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://media/external/images/media/8");
        shadowOf(photo.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitForError("<html>");

        server.breakPath("users/getUserInfoByUserId");
        card.findViewById(R.id.edit_profile_ll).performClick();
        next(card, ProfileActivity.class);
        waitForError("<html>");
        // A fresh My card from the same intent loads through the broken endpoint and reports the
        // error too.
        Robolectric.buildActivity(MyCardActivity.class, card.getIntent()).setup(); // My card opened again
        waitForError("<html>");
        // No screen closes on any of these failures.
        assertFalse(profile.isFinishing() || photo.isFinishing());
    }

    private static int shown(Activity a, int id) {
        // Returns the resource id the drawable was inflated from, so it can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertPremiumViews(Activity card, int visibility) {
        // The six premium views always share one visibility.
        for (int id : new int[]{R.id.premium_bg, R.id.premium_bg2, R.id.premium_bg3, R.id.premium_p, R.id.premium_date_ll, R.id.cooperation_logo}) {
            assertEquals(visibility, card.findViewById(id).getVisibility());
        }
    }

    @Test
    public void myCardShowsThePremiumMembership() {
        MyCardActivity card = myCard("premium@fenmero.test", "premium1234");
        assertEquals("Su Su", text(card, R.id.user_name));
        assertEquals("0000000002", text(card, R.id.user_number));
        // A premium user gets the premium badge and every premium view visible.
        assertEquals(R.drawable.membership_premium, shown(card, R.id.iv_grade));
        assertPremiumViews(card, View.VISIBLE);
        // The active log entry (id 2, type kogam), not the first one.
        assertEquals("01/01/2025", text(card, R.id.premium_date_start));
        assertEquals("31/12/2026", text(card, R.id.premium_date_end));

        card.findViewById(R.id.benefit_ll).performClick();
        assertEquals("Coming Soon.", ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.join_ll).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://00000000000", dial.getDataString());
    }

    @Test
    public void myCardShowsTheNormalMembership() {
        MyCardActivity card = myCard("consumer@fenmero.test", "consumer1234");
        assertEquals("Aung Aung", text(card, R.id.user_name));
        assertEquals("0000000001", text(card, R.id.user_number));
        assertEquals(R.drawable.membership_normal, shown(card, R.id.iv_grade));
        // A normal user gets the normal badge and every premium view GONE, not just INVISIBLE.
        assertPremiumViews(card, View.GONE);
    }
}
