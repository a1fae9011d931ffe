/*
 * Robolectric tests that drive the browsing screens through real taps and then check the views,
 * started intents, dialogs, toasts and the JSON held by server.data(). Each test reaches a screen
 * through main, loaded, restaurants or shop, which also wait for loading to finish, so a test
 * usually starts from a settled state. The text, texts and row helpers read laid-out views and
 * find them by their text, shown and press find and answer dialogs, and opened consumes the next
 * started intent as a short string. The list field is shared by restaurants, shop, pick and
 * assertListed, so a test must fill it before using the other three. Expected values are mostly
 * computed from server.data(), so editing that data changes what the tests expect.
 */
package com.fenmero.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.fenmero.AppTest;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.MyanmarTime;
import com.fenmero.library.photoview.PhotoView;
import com.fenmero.map.CustomMapActivity;
import com.fenmero.picture.PictureActivity;
import com.fenmero.shop.DetailActivity;
import com.fenmero.shop.MoreActivity;
import com.fenmero.shop.SearchActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;
import java.util.function.Predicate;

/** Browsing: main screen, banners, popup, map, promotions, shop list, filters, search, favourites, detail, deep link. */
public class BrowseTest extends AppTest {
    /**
     * The list screen the current test works on. It is null until restaurants() runs or a test
     * assigns it, and JUnit builds a new instance for each test, so it never carries over between
     * tests.
     */
    private MoreActivity list;

    /**
     * Logs in with the consumer account and returns the main screen only after loaded() has
     * settled it.
     */
    private MainActivity main() {
        return loaded(login("consumer@fenmero.test", "consumer1234"));
    }

    /** Waits for the banners and the user info (taps are ignored under the loading overlay). */
    private MainActivity loaded(MainActivity main) {
        // The wait needs all three parts at once: the pager holding exactly two banner pages, more
        // than 700 ms since this call, and isAnim cleared.
        ViewPager pager = main.findViewById(R.id.pager);
        // Read before waiting, so the 700 ms counts from this call and not from the login.
        long opened = SystemClock.uptimeMillis();
        waitUntil(() -> pager.getChildCount() == 2 && SystemClock.uptimeMillis() > opened + 700 && !BaseCompatActivity.isAnim);
        return main;
    }

    private MainActivity reopen(Activity from) {
        // Builds a new MainActivity and runs setup on it. The activity passed in is not finished
        // here, so tests can keep reading the old screen's preferences.
        return Robolectric.buildActivity(MainActivity.class, new Intent(from, MainActivity.class)).setup().get();
    }

    private MoreActivity restaurants() {
        // Logs in without loaded(): the restaurant tap does not wait for the banners.
        MainActivity main = login("consumer@fenmero.test", "consumer1234");
        main.findViewById(R.id.restaurant).performClick();
        // Stores the started list in the field, which shop(), pick() and assertListed() then read.
        list = next(main, MoreActivity.class);
        // The count text starts with "TOTAL" only once the list reply has been shown, so this
        // marks the end of loading.
        waitUntil(() -> text(list, R.id.total_count).startsWith("TOTAL") && !BaseCompatActivity.isAnim);
        return list;
    }

    /** Taps the shop in the restaurant list and waits for its detail. */
    private DetailActivity shop(String name) {
        // Opens the list lazily and then reuses it, so several shops can be opened one after
        // another from the same list.
        if (list == null) restaurants();
        // If the name is not among the rows currently laid out, row returns null and the click
        // throws.
        row(list.findViewById(R.id.rv), R.id.name, name).performClick();
        DetailActivity detail = next(list, DetailActivity.class);
        // Matching the shown shop name confirms that the detail loaded the shop that was tapped.
        waitUntil(() -> text(detail, R.id.shop_name).equals(name) && !BaseCompatActivity.isAnim);
        return detail;
    }

    /** What the next started intent opens: "DetailActivity <id>", or the action and its URI. */
    private String opened(Activity from) {
        // Only peeks while waiting, so the intent is consumed just once, on the next line.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Consuming it means a second call to opened() sees the intent started after this one.
        Intent i = shadowOf(from).getNextStartedActivity();
        // The regex drops everything up to the last dot; for example,
        // com.fenmero.shop.DetailActivity with extra id 11 gives "DetailActivity 11". A missing id
        // gives 0. Implicit intents give the action, a space and the data URI.
        return i.getComponent() != null ? i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getIntExtra("id", 0)
                : i.getAction() + " " + i.getDataString();
    }

    /** The texts of the views, joined with " | ". */
    private static String text(View root, int... ids) {
        StringBuilder sb = new StringBuilder();
        // The separator is skipped while sb is empty. If the first view's text is empty, the
        // second text is joined with no " | " before it. An id that is not a TextView throws
        // ClassCastException.
        for (int id : ids) sb.append(sb.length() == 0 ? "" : " | ").append(((TextView) root.findViewById(id)).getText());
        return sb.toString();
    }

    private static String text(Activity a, int... ids) {
        // Searches the whole decor view, so ids anywhere in the window are found.
        return text(a.getWindow().getDecorView(), ids);
    }

    /** The texts of the view id (0: the row itself) in the list's rows, in order. */
    private static List<String> texts(RecyclerView rv, int id) {
        List<String> texts = new ArrayList<>();
        // Only the children currently laid out are read. Rows scrolled out of a RecyclerView are
        // missing, which is why pick() scrolls and the long-list test scrolls before counting.
        // With id 0, each row must itself be a TextView, as filter dialog entries are.
        for (int i = 0; i < rv.getChildCount(); i++) texts.add(id == 0 ? ((TextView) rv.getChildAt(i)).getText().toString() : text(rv.getChildAt(i), id));
        return texts;
    }

    private static View row(RecyclerView rv, int id, String text) {
        // indexOf picks the first row with that text, so with duplicate texts the top row wins.
        int i = texts(rv, id).indexOf(text);
        return i < 0 ? null : rv.getChildAt(i);
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog backwards and skips any that is no longer showing, so a
        // dismissed dialog is never returned.
        for (int i = all.size() - 1; i >= 0; i--) if (type.isInstance(all.get(i)) && all.get(i).isShowing()) return type.cast(all.get(i));
        return null;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idles the main looper so work posted by the button handler, such as dismissal or a
        // follow-up dialog, runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean marked(int user, int shop) {
        // A missing "favorites" array gives null here, and the loop then throws.
        JSONArray favorites = server.data().optJSONArray("favorites");
        for (int i = 0; i < favorites.length(); i++)
            if (favorites.optJSONObject(i).optInt("user_id") == user && favorites.optJSONObject(i).optInt("location_id") == shop) return true;
        return false;
    }

    /** The names of the stand-in's active restaurants that pass the test. */
    private Set<String> shops(Predicate<JSONObject> test) {
        Set<String> names = new HashSet<>();
        JSONArray all = server.data().optJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject l = all.optJSONObject(i);
            // Only entries with location_type_id 1 and active_state true reach the predicate.
            if (l.optInt("location_type_id") == 1 && l.optBoolean("active_state") && test.test(l)) names.add(l.optString("subject"));
        }
        // A Set merges shops with the same subject. pick() builds "TOTAL n RESTAURANTS" from this
        // size, so duplicate names would give a count lower than the list shows.
        return names;
    }

    private void assertListed(Set<String> expected) {
        // Compares as sets, so row order and repeated names are ignored; only laid-out rows take
        // part.
        assertEquals(expected, new HashSet<>(texts(list.findViewById(R.id.rv), R.id.name)));
    }

    @Test
    public void slideBannersShowOnTheMainScreenAndOpenTheirShopOrLink() {
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.pager);
        // The first banner page is linked to shop 11 and the second to a web address, as the two
        // asserts show.
        pager.getChildAt(0).findViewById(R.id.iv).performClick();
        assertEquals("DetailActivity 11", opened(main));
        pager.getChildAt(1).findViewById(R.id.iv).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.com/riders", opened(main));
    }

    @Test
    public void thePopupAdShowsThePopBannerAndItsImageOpensTheShop() {
        MainActivity main = main();
        // shown() returns null when no popup is showing, so the tap throws if the popup never
        // appeared.
        PopupAdDialog popup = shown(PopupAdDialog.class);
        popup.findViewById(R.id.popup_iv).performClick();
        // Tapping the image both dismisses the popup and starts the shop detail.
        assertFalse(popup.isShowing());
        assertEquals("DetailActivity 16", opened(main));
    }

    @Test
    public void closeTodayKeepsThePopupAwayForTheRestOfTheDay() {
        MainActivity main = main();
        shown(PopupAdDialog.class).findViewById(R.id.close_today).performClick();
        AlertDialog ask = shown(AlertDialog.class);
        // The confirmation must appear before anything is stored; only the positive button saves
        // the date.
        assertEquals("Are you sure Don't show this Popup in today?", text(ask.getWindow().getDecorView(), android.R.id.message));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertNull(shown(PopupAdDialog.class));
        // The stored int must equal today's date from MyanmarTime, kept in the "login" preferences
        // under popup_date.
        assertEquals(new MyanmarTime().getTodayDate(main), main.getSharedPreferences("login", Context.MODE_PRIVATE).getInt("popup_date", 0));
        // A fresh main screen on the same day must skip the popup, which is the reason the date is
        // stored.
        loaded(reopen(main));
        assertNull(shown(PopupAdDialog.class));
    }

    /** The marker titles are the ids of the stand-in's shops inside the visible region. */
    private boolean showsShopsInView(GoogleMap map) {
        // Uses the bounds the camera shows now, so the check must be repeated after every camera
        // move.
        LatLngBounds b = map.getProjection().getVisibleRegion().latLngBounds;
        JSONArray all = server.data().optJSONArray("locations");
        TreeSet<String> inView = new TreeSet<>(), titles = new TreeSet<>();
        for (int i = 0; i < all.length(); i++) {
            // optDouble gives NaN for a missing coordinate, which fails every comparison, so that
            // location never counts as in view.
            double lat = all.optJSONObject(i).optDouble("lat"), lng = all.optJSONObject(i).optDouble("lng");
            // Edges are inclusive. Unlike shops(), every location counts here, whatever its type
            // or active state.
            if (lat >= b.southwest.latitude && lat <= b.northeast.latitude && lng >= b.southwest.longitude && lng <= b.northeast.longitude)
                inView.add(all.optJSONObject(i).optString("location_id"));
        }
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        // Both sides are sorted string sets; optString turns id 11 into "11" to match marker
        // titles. Order and duplicate titles do not affect the result.
        return titles.equals(inView);
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker with that title, or null if none exists.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals(title)) return m;
        return null;
    }

    @Test
    public void theMapShowsTheShopsInViewAndAMarkerOpensItsShopOnceZoomedIn() {
        MainActivity main = main();
        // A one-element array lets the async callback store the map; map[0] is set only when that
        // callback runs.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        main.findViewById(R.id.show_map).performClick();
        // The first camera position must be zoom 11, with markers for exactly the locations in
        // view.
        waitUntil(() -> map[0].getCameraPosition().zoom == 11 && showsShopsInView(map[0]));
        // Far out a tap zooms one step in around the marker; from zoom 13 on it opens the shop.
        for (float zoom = 12; zoom <= 13; zoom++) {
            // Each pass taps marker 11 and checks that the zoom rose by one level: 12, then 13.
            // The float values are exact, so a delta of 0 works.
            map[0].clickMarker(marker(map[0], "11"));
            assertEquals(zoom, map[0].getCameraPosition().zoom, 0);
            // Markers can be rebuilt for the new bounds, so the loop waits for marker 11 and a
            // matching set before tapping again.
            waitUntil(() -> marker(map[0], "11") != null && showsShopsInView(map[0]));
        }
        // No screen may start while zooming in.
        assertNull(shadowOf(main).peekNextStartedActivity());
        // At zoom 13 the same tap opens shop 11 instead of zooming.
        map[0].clickMarker(marker(map[0], "11"));
        assertEquals("DetailActivity 11", opened(main));
        device(16.80, 96.15);
        main.findViewById(R.id.gotome).performClick();
        // After device(16.80, 96.15), the go-to-me button centres the camera on exactly that point
        // at zoom 17.
        assertEquals("CameraPosition{target=lat/lng: (16.8,96.15), zoom=17.0}", map[0].getCameraPosition().toString());
        main.findViewById(R.id.hide_map).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.map_rl).getVisibility());
        main.findViewById(R.id.show_map).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_rl).getVisibility());
        // onKeyDown is called directly; the back key hides the open map instead of leaving the
        // screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, main.findViewById(R.id.map_rl).getVisibility());
    }

    @Test
    public void promotionsListTheSlideBannersOpenTheirShopOrLinkAndReloadOnPull() throws Exception {
        MainActivity main = main();
        ListView drawer = main.findViewById(R.id.drawer);
        // Drawer position 3 leads to the promotions screen; the view, position and id are all
        // passed as 3.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        PromotionActivity promo = next(main, PromotionActivity.class);
        RecyclerView rv = promo.findViewById(R.id.rv);
        // Two rows, one for each banner in the data.
        waitUntil(() -> rv.getChildCount() == 2);
        rv.getChildAt(0).findViewById(R.id.iv_promotion).performClick();
        assertEquals("DetailActivity 11", opened(promo));
        rv.getChildAt(1).findViewById(R.id.iv_promotion).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.com/riders", opened(promo));

        // Copies the first banner by reparsing its JSON text, so the new object is separate, then
        // sets banner_id 4 and appends it. The next load returns three banners.
        server.data().getJSONArray("banners").put(new JSONObject(server.data().getJSONArray("banners").get(0).toString()).put("banner_id", 4));
        SwipeRefreshLayout srl = promo.findViewById(R.id.srl);
        pull(srl);
        // The pull must produce the third row and clear the refresh indicator.
        waitUntil(() -> frame(promo) && rv.getChildCount() == 3 && !srl.isRefreshing());
    }

    @Test
    public void aDeepLinkLogsInThenOpensMainAndTheShop() {
        // Sets the device position before the splash opens, so location is available after login.
        device(16.82571, 96.158999);
        // Carries shop id 16 in its query, with the BROWSABLE category that links from a browser
        // have.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fenmero://shop/detail?id=16")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes this link to
        // SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // The login form becomes visible only after the splash has started with the link.
        waitUntil(() -> splash.findViewById(R.id.bottom_rl).getVisibility() == View.VISIBLE);
        ((EditText) splash.findViewById(R.id.et_id)).setText("consumer@fenmero.test");
        ((EditText) splash.findViewById(R.id.et_pw)).setText("consumer1234");
        splash.findViewById(R.id.login).performClick();
        // Login goes first to MainActivity, which then opens the detail for the linked id.
        DetailActivity detail = next(next(splash, MainActivity.class), DetailActivity.class);
        waitUntil(() -> text(detail, R.id.shop_name).equals("Pizza Corner"));
    }

    /**
     * Sets GPS and network providers together, so "on" means both and "off" means neither.
     */
    private static void location(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** The screen asks to turn on GPS: Cancel closes it, or Go Settings opens the settings, where a provider comes on. */
    private void answerGps(Activity screen, String app, boolean settings) {
        // The dialog may be posted later, so wait for it before reading it.
        waitUntil(() -> shown(AlertDialog.class) != null);
        AlertDialog gps = shown(AlertDialog.class);
        // The message must start with the GPS request naming the app label passed in.
        assertTrue(text(gps.getWindow().getDecorView(), android.R.id.message).startsWith("You must turn-on GPS to use " + app + "."));
        press(gps, settings ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        // Cancel must finish the screen; Go Settings must leave it open.
        assertEquals(!settings, screen.isFinishing());
        if (!settings) return;
        IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
        // The settings screen is started for a result with this request code.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS + " 5959", sent.intent.getAction() + " " + sent.requestCode);
        // Providers are turned on before the result arrives, so the screen finds location on even
        // though settings returns RESULT_CANCELED.
        location(true);
        shadowOf(screen).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void withLocationOffTheMainScreenTheListAndTheShopAskForGps() {
        MainActivity main = main();
        for (boolean settings : new boolean[]{false, true}) {
            location(false);
            // Each pass reopens main with location off. The cancelled screen finishes, so after
            // the loop main holds the one that went through settings.
            answerGps(main = reopen(main), "ParcelPoint", settings);
        }
        // Only the screen that went through settings loads its banners, so wait for them here.
        loaded(main);
        for (boolean settings : new boolean[]{false, true}) {
            location(false);
            main.findViewById(R.id.restaurant).performClick();
            // list is reassigned each pass, ending on the list that stayed open.
            answerGps(list = next(main, MoreActivity.class), "Fenmero", settings);
        }
        // The data holds five active restaurants, so the count reads five.
        waitUntil(() -> text(list, R.id.total_count).equals("TOTAL 5 RESTAURANTS") && !BaseCompatActivity.isAnim);
        // Array so the lambda after the loop can read the last detail opened.
        DetailActivity[] detail = new DetailActivity[1];
        for (boolean settings : new boolean[]{false, true}) {
            location(false);
            row(list.findViewById(R.id.rv), R.id.name, "Seoul Table").performClick();
            answerGps(detail[0] = next(list, DetailActivity.class), "Orderly", settings);
        }
        waitUntil(() -> text(detail[0], R.id.shop_name).equals("Seoul Table"));
    }

    @Test
    public void theRestaurantListShowsTheNearestFirstTwentyAtATimeAndOpensAShop() throws Exception {
        // Adds 25 copies of location 17 with ids 101 to 125. Latitude grows by 0.01 per copy, for
        // example Far Shop 3 at 17.03, and the asserts expect them after the five original shops
        // in that order.
        for (int i = 1; i <= 25; i++)
            server.data().getJSONArray("locations").put(new JSONObject(server.location(17).toString())
                    .put("location_id", 100 + i).put("subject", "Far Shop " + i).put("lat", 17 + i / 100.0));
        restaurants();
        // 30 is the five original restaurants plus the 25 copies.
        assertEquals("Delivery Restaurant | TOTAL 30 RESTAURANTS", text(list, R.id.top_title, R.id.total_count));
        RecyclerView rv = list.findViewById(R.id.rv);
        // Only the first 20 rows load at first.
        waitUntil(() -> rv.getChildCount() == 20);
        assertEquals(Arrays.asList("Golden Myanmar Kitchen", "Seoul Table", "Pizza Corner", "Dragon Noodle House", "Mingaladon Bakery",
                "Far Shop 1"), texts(rv, R.id.name).subList(0, 6));
        NestedScrollView sv = list.findViewById(R.id.sv);
        // Scrolling to the content height reaches the bottom, which must load the remaining 10.
        sv.scrollTo(0, sv.getChildAt(0).getHeight());
        waitUntil(() -> rv.getChildCount() == 30);
        assertEquals("Far Shop 25", texts(rv, R.id.name).get(29));

        RecyclerView popular = list.findViewById(R.id.rv_popular);
        // The popular strip holds two shops, in this order.
        assertEquals(Arrays.asList("Golden Myanmar Kitchen", "Pizza Corner"), texts(popular, R.id.name));
        row(rv, R.id.name, "Seoul Table").performClick();
        // Seoul Table has id 12 in the data.
        assertEquals("DetailActivity 12", opened(list));
    }

    /** Picks the entry in a filter dialog; the dialog closes and the list reloads to the expected shops. */
    private void pick(int spinner, int entries, String entry, Set<String> expected) {
        list.findViewById(spinner).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(entries);
        // A one-element array so the wait lambda can advance the position between polls.
        int[] at = {0};
        waitUntil(() -> {
            // Each poll scrolls one position further, modulo the item count, cycling until the
            // entry is laid out. An empty adapter makes the modulo throw.
            rv.scrollToPosition(at[0]++ % rv.getAdapter().getItemCount());
            return row(rv, 0, entry) != null;
        });
        row(rv, 0, entry).performClick();
        // Choosing an entry must close the dialog at once.
        assertFalse(dialog.isShowing());
        // The expected count comes from the set size, for example "TOTAL 0 RESTAURANTS" for an
        // empty set.
        waitUntil(() -> text(list, R.id.total_count).equals("TOTAL " + expected.size() + " RESTAURANTS") && !BaseCompatActivity.isAnim);
        // Rows are not compared when nothing matches, because the list is then hidden.
        if (!expected.isEmpty()) assertListed(expected);
    }

    @Test
    public void categoryAndTownshipFiltersFollowTheStandInAndNoMatchShowsZero() {
        restaurants();
        pick(R.id.item_spinner, R.id.rv_category, "Pizza", shops(l -> l.optInt("product_category_id") == 10));
        // A second pick on the same category spinner replaces Pizza; it does not narrow it, as the
        // expected set shows.
        pick(R.id.item_spinner, R.id.rv_category, "FREE DELIVERY", shops(l -> l.optBoolean("free_delivery")));
        // The township pick narrows the current category, so both conditions apply.
        pick(R.id.item_spinner2, R.id.rv_township, "Latha", shops(l -> l.optBoolean("free_delivery") && l.optString("town").equals("Latha")));
        assertEquals("FREE DELIVERY | Latha", text(list, R.id.spinner_tv, R.id.spinner_tv2));

        pick(R.id.item_spinner2, R.id.rv_township, "Ahlone", new HashSet<>());
        // No match gives a toast and hides the list.
        assertEquals("0 Restaurant Found.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.rv).getVisibility());
    }

    private static void find(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.et_search)).setText(text);
        // The search runs only on the button tap; setting the text alone starts nothing.
        search.findViewById(R.id.search_button_ll).performClick();
    }

    @Test
    public void searchFindsPartOfANameWhateverItsCaseOrSaysWhy() {
        restaurants().findViewById(R.id.search).performClick();
        SearchActivity search = next(list, SearchActivity.class);
        find(search, "");
        // Checked right after the tap, so the empty-input toast is shown with no server call.
        assertEquals("Please enter Restaurant Name", ShadowToast.getTextOfLatestToast());
        find(search, "Sushi Palace");
        waitForToast("No Result.");
        // Lower and upper case are swapped on purpose; only "Dragon Noodle House" contains
        // "noodle".
        find(search, "nOODLE");
        RecyclerView rv = search.findViewById(R.id.rv_location);
        waitUntil(() -> rv.getChildCount() > 0);
        assertEquals(Arrays.asList("Dragon Noodle House"), texts(rv, R.id.name));
        rv.getChildAt(0).performClick();
        // Dragon Noodle House has id 13.
        assertEquals("DetailActivity 13", opened(search));
        // A search with no match after results empties the list.
        ShadowToast.reset();
        find(search, "Sushi Palace");
        waitForToast("No Result.");
        waitUntil(() -> rv.getChildCount() == 0);
    }

    @Test
    public void favoritesListTheShopsTheUserMarked() {
        MainActivity main = login("consumer@fenmero.test", "consumer1234");
        ListView drawer = main.findViewById(R.id.drawer);
        // Drawer position 1 leads to favourites.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        list = next(main, MoreActivity.class);
        // Title and count change together once the favourites reply is shown.
        waitUntil(() -> text(list, R.id.top_title, R.id.total_count).equals("Favorites | TOTAL 2 FAVORITES"));
        // The expected set is the active restaurants that user 1 has marked.
        assertListed(shops(l -> marked(1, l.optInt("location_id"))));
        // With no user id stored there is nothing to ask for, and the loading stops.
        MainActivity again = loaded(reopen(list));
        // Preferences named "login" are shared across the app, so removing through the old screen
        // affects the new one.
        main.getSharedPreferences("login", Context.MODE_PRIVATE).edit().remove("user_id").commit();
        drawer = again.findViewById(R.id.drawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        MoreActivity none = next(again, MoreActivity.class);
        long opened = SystemClock.uptimeMillis();
        // There is no state change to wait on, so this waits a fixed 700 ms and for isAnim to
        // clear.
        waitUntil(() -> SystemClock.uptimeMillis() > opened + 700 && !BaseCompatActivity.isAnim);
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.rv)).getChildCount());
    }

    @Test
    public void theShopDetailShowsTheStandInsShopWithItsMenuAndReviews() throws Exception {
        DetailActivity detail = shop("Golden Myanmar Kitchen");
        // Holiday shows "-" and the minimum order price is formatted with a thousands separator;
        // the address comes from location 11 in the data.
        assertEquals("4.5 | WeekDay 09:00~21:00 | WeekEnd 10:00~22:00 | BreakTime 15:00~16:00 | - | 5,000ks | " + server.location(11).getString("full_address"),
                text(detail, R.id.rate_tv, R.id.time_weekday, R.id.time_weekend, R.id.time_break, R.id.holiday, R.id.min_order_price, R.id.full_address));

        RecyclerView menu = detail.findViewById(R.id.rv_menu);
        // The menu starts collapsed, one row per category header.
        waitUntil(() -> menu.getChildCount() == 3);
        assertEquals(Arrays.asList("Main Dishes", "Side Dishes", "Drinks"), texts(menu, R.id.item_menu_header_tv));
        // Tapping a header expands it; its two dishes are inserted right after it at positions 1
        // and 2, making five rows.
        row(menu, R.id.item_menu_header_tv, "Main Dishes").findViewById(R.id.item_menu_header).performClick();
        waitUntil(() -> menu.getChildCount() == 5);
        assertEquals("Mohinga | Shan Noodles", text(menu.getChildAt(1), R.id.menu_name) + " | " + text(menu.getChildAt(2), R.id.menu_name));

        RecyclerView reviews = detail.findViewById(R.id.rv_review);
        // The count comes from the reply and is shown before the review rows are laid out.
        assertEquals("2 review in total.", text(detail, R.id.rating_count));
        waitUntil(() -> reviews.getChildCount() == 2);
        assertEquals("Su Su | Best Shan noodles in Bahan.", text(reviews.getChildAt(0), R.id.review_name, R.id.review_contents));
    }

    @Test
    public void hoursAShopLacksShowADashAMenuWithoutOrderNumbersShowsAndTheSlideStopsWhenTheScreenCloses() throws Exception {
        // An empty weekend start and null break times must both show "-".
        server.location(11).put("weekend_start_time", "").put("break_time_start", JSONObject.NULL).put("break_time_end", JSONObject.NULL);
        JSONArray products = server.data().getJSONArray("products");
        // With order_number null on every product, the three category headers must still show.
        for (int i = 0; i < products.length(); i++) products.getJSONObject(i).put("order_number", JSONObject.NULL);
        restaurants();
        row(list.findViewById(R.id.rv), R.id.name, "Golden Myanmar Kitchen").performClick();
        // Built by hand from the started intent to keep its controller, so the test can destroy
        // the screen.
        ActivityController<DetailActivity> screen = Robolectric.buildActivity(DetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        DetailActivity detail = screen.get();
        RecyclerView menu = detail.findViewById(R.id.rv_menu);
        waitUntil(() -> menu.getChildCount() == 3 && !BaseCompatActivity.isAnim);
        assertEquals("WeekDay 09:00~21:00 | WeekEnd - | BreakTime -", text(detail, R.id.time_weekday, R.id.time_weekend, R.id.time_break));
        screen.pause().stop().destroy();
        // Eight seconds of looper time pass after destroy; the pager staying at page 0 shows the
        // slide no longer advances.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        assertEquals(0, ((ViewPager) detail.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void leavingTheShopBeforeALocationFixStopsThePollAndItsLoading() {
        device(16.82571, 96.158999);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // No last known network location, so the screen gets no fix and keeps waiting.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        ActivityController<DetailActivity> screen = Robolectric.buildActivity(DetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", 11)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Loading is still shown after 500 ms, because no fix has come.
        assertTrue(BaseCompatActivity.isAnim);
        screen.pause().stop().destroy();
        // Destroying the screen must clear isAnim right away.
        assertFalse(BaseCompatActivity.isAnim);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // No task may remain queued on the main looper after more idling, so nothing keeps
        // polling.
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // nothing polls on
    }

    @Test
    public void aShopTheServerRefusesOrSendsBrokenStopsTheLoadingAndSaysWhy() throws Exception {
        restaurants();
        // The shop is gone from the server, one of its reviews lacks a field, then the replies are error pages.
        JSONArray locations = server.data().getJSONArray("locations");
        // Removing id 12 makes the detail reply for Seoul Table an error.
        for (int i = 0; i < locations.length(); i++) if (locations.getJSONObject(i).getInt("location_id") == 12) locations.remove(i);
        // The first review's null order_id makes parsing fail with "Value null at order_id".
        server.data().getJSONArray("reviews").getJSONObject(0).put("order_id", JSONObject.NULL);
        // Each pair is the shop to tap and the start of the toast expected for it.
        String[][] cases = {{"Seoul Table", "No such location."}, {"Golden Myanmar Kitchen", "Value null at order_id"}, {"Pizza Corner", "Value <"}};
        for (String[] c : cases) {
            // Broken only before the third case, so the first two get normal replies; the break
            // stays in effect afterwards.
            if (c[0].equals("Pizza Corner")) server.breakPath("locations/getLocationItem2");
            // Cleared each time so a toast from the previous case cannot satisfy the wait.
            ShadowToast.reset();
            row(list.findViewById(R.id.rv), R.id.name, c[0]).performClick();
            // Consumes the started detail; its screen itself is not checked.
            next(list, DetailActivity.class);
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(c[1]) && !BaseCompatActivity.isAnim);
        }
        // A pull while the list reply is an error page stops both spinners, says why and empties the list.
        server.breakPath("locations/getLocationList");
        ShadowToast.reset();
        SwipeRefreshLayout srl = list.findViewById(R.id.srl);
        pull(srl);
        RecyclerView rv = list.findViewById(R.id.rv);
        // All five conditions must hold at once: a new frame, the error toast, no loading, no
        // refresh and an empty list.
        waitUntil(() -> frame(list) && ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Value <")
                && !BaseCompatActivity.isAnim && !srl.isRefreshing() && rv.getChildCount() == 0);
    }

    @Test
    public void favoriteTogglesWithTheStandInAndTwiceIsBack() {
        DetailActivity detail = shop("Golden Myanmar Kitchen");
        ImageView heart = detail.findViewById(R.id.iv_favorite);
        // Starts selected because user 1 has already marked shop 11.
        assertEquals(R.drawable.ic_favorite_select, shadowOf(heart.getDrawable()).getCreatedFromResId());
        for (int icon : new int[]{R.drawable.ic_favorite, R.drawable.ic_favorite_select}) {
            detail.findViewById(R.id.favorite).performClick();
            // The first tap must show the empty heart and the second the full one, each after
            // loading clears.
            waitUntil(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == icon && !BaseCompatActivity.isAnim);
            // The icon must match the data: unmarked after the first tap, marked again after the
            // second.
            assertEquals(icon == R.drawable.ic_favorite_select, marked(1, 11));
        }
    }

    @Test
    public void shareSendsTheShopsNameAndLink() {
        DetailActivity detail = shop("Pizza Corner");
        detail.findViewById(R.id.share).performClick();
        // The started intent carries the send intent in its EXTRA_INTENT extra, so that is what is
        // checked.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the app label, the shop name, a blank line and the shop link.
        assertEquals(Intent.ACTION_SEND + " Orderly - Pizza Corner\n\nhttp://shop.example/pages/shop_detail/16",
                send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reservationDialsTheShopOrTheServiceCenter() throws Exception {
        // Clears all three landlines of shop 12, which is used last.
        for (String field : new String[]{"contact_number_1", "contact_number_2", "contact_number_3"}) server.location(12).put(field, "");
        DetailActivity detail = shop("Golden Myanmar Kitchen");
        detail.findViewById(R.id.reservation).performClick();
        // A landline of 10 characters or less, digits or not, makes it dial the mobile number with its leading zero.
        assertEquals(Intent.ACTION_DIAL + " tel://09450012221", opened(detail));
        // "01-500 12" is 9 characters, within the 10-character limit, so the mobile number is
        // dialled.
        server.location(16).put("contact_number_1", "01-500 12");
        detail = shop("Pizza Corner");
        detail.findViewById(R.id.reservation).performClick();
        // Here the dialled number is read from the data, not written out.
        assertEquals(Intent.ACTION_DIAL + " tel://" + server.location(16).getString("m_contact_number_1"), opened(detail));
        detail = shop("Seoul Table");
        detail.findViewById(R.id.reservation).performClick();
        // With no number left, a fixed service number is dialled and the toast explains why.
        assertEquals(Intent.ACTION_DIAL + " tel://09000000000", opened(detail));
        assertEquals("Sorry, Not exist Contact Number. Contact Orderly Service Center.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMapImageOpensTheShopOnTheMap() throws Exception {
        DetailActivity detail = shop("Golden Myanmar Kitchen");
        detail.findViewById(R.id.iv_map).performClick();
        // Tapping the map image opens the custom map screen for this shop.
        CustomMapActivity screen = next(detail, CustomMapActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0].getMarkers().size() == 1);
        // One marker titled with the shop name at location 11's coordinates, with the camera at
        // zoom 17.
        assertEquals("Marker{title=Golden Myanmar Kitchen, position=lat/lng: (" + server.location(11).getDouble("lat") + ","
                + server.location(11).getDouble("lng") + ")} 17.0", map[0].getMarkers().get(0) + " " + map[0].getCameraPosition().zoom);
        // Without a location permission the map still shows the shop and its back button closes it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        detail.findViewById(R.id.iv_map).performClick();
        CustomMapActivity denied = next(detail, CustomMapActivity.class);
        // Cleared so the wait cannot pass on the first screen's map.
        map[0] = null;
        ((SupportMapFragment) denied.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0].getMarkers().size() == 1);
        // The top back button must finish the screen even when permission was denied.
        denied.findViewById(R.id.top_back).performClick();
        assertTrue(denied.isFinishing());
    }

    @Test
    public void aPhotoOpensThePictureViewerWhoseCounterFollowsThePages() {
        DetailActivity detail = shop("Golden Myanmar Kitchen");
        ((ViewPager) detail.findViewById(R.id.pager)).getChildAt(0).performClick();
        PictureActivity pictures = next(detail, PictureActivity.class);
        ViewPager pager = pictures.findViewById(R.id.pager);
        // The title shows the shop name and the counter starts at 1 of 3 photos.
        assertEquals("Golden Myanmar Kitchen | 1/3", text(pictures, R.id.top_title, R.id.bottom_tv));
        // Each page is a PhotoView.
        assertTrue(pager.getChildAt(0) instanceof PhotoView);
        // Jumps without smooth scrolling; the counter shows the page position plus one over the
        // total, so page 2 reads "3/3".
        pager.setCurrentItem(2, false);
        waitUntil(() -> text(pictures, R.id.bottom_tv).equals("3/3"));
        pager.setCurrentItem(1, false);
        waitUntil(() -> text(pictures, R.id.bottom_tv).equals("2/3"));
    }
}
