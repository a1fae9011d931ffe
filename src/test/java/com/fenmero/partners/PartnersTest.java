/*
 * Robolectric tests follow the partners account from login through the drawer into
 * PartnersActivity and on to StoreSettingActivity, and check both screens against the seeded
 * location 16 and its products on the test server. store(), open() and setting() chain the screens
 * through next(). The assert helpers take any Activity, so the store tab, photos, map and menu tab
 * are checked the same way on either screen. Tests that change the seeded data do it before
 * opening a screen, because each screen reads the server when it loads. Waits poll the static
 * BaseCompatActivity.isAnim flag, which all screens share.
 */
package com.fenmero.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.fenmero.AppTest;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.library.pageindicator.CustomCirclePageIndicator;
import com.fenmero.main.MainActivity;
import com.fenmero.map.CustomMapActivity;
import com.fenmero.picture.PictureActivity;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Partners' store and menu, and store settings. */
public class PartnersTest extends AppTest {

    /** The partners account opens its store from the drawer's sixth row, titled PARTNERS. */
    private PartnersActivity store() {
        MainActivity main = login("partners@fenmero.test", "partners1234");
        waitUntil(() -> !BaseCompatActivity.isAnim);
        PartnersActivity store = open(main);
        // The flag alone can clear before the reply is applied, so this also waits for shop_name
        // to be filled, and callers always get a filled store tab.
        waitUntil(() -> !BaseCompatActivity.isAnim && text(store, R.id.shop_name).length() > 0);
        return store;
    }

    private PartnersActivity open(MainActivity main) {
        ListView drawer = main.findViewById(R.id.drawer);
        // Checking the row count first means a changed drawer fails here, rather than clicking
        // some other row at index 5.
        assertEquals(6, drawer.getAdapter().getCount());
        // The row is built from the adapter, not read from the laid-out children, so the title
        // check does not depend on which rows are on screen.
        View row = drawer.getAdapter().getView(5, null, drawer);
        assertEquals("PARTNERS", ((TextView) row.findViewById(R.id.menu_title)).getText().toString());
        drawer.performItemClick(row, 5, 5);
        return next(main, PartnersActivity.class);
    }

    private StoreSettingActivity setting(PartnersActivity store) {
        store.findViewById(R.id.store_setting).performClick();
        return next(store, StoreSettingActivity.class);
    }

    private JSONObject product(int id) throws Exception {
        JSONArray products = server.data().getJSONArray("products");
        // The loop has no bound: an id that no product has ends in a JSONException once i passes
        // the end, never in a null return. The object returned is the one held in server.data(),
        // so put() on it changes what the server replies.
        for (int i = 0; ; i++) {
            if (products.getJSONObject(i).getInt("product_id") == id) return products.getJSONObject(i);
        }
    }

    /** The store tab as the code fills it, for the seeded location 16. */
    private static void assertStoreTab(Activity a) {
        assertEquals("Pizza Corner", text(a, R.id.shop_name));
        assertEquals("WeekDay 09:00~21:00", text(a, R.id.time_weekday));
        assertEquals("BreakTime 15:00~16:00", text(a, R.id.time_break));
        assertEquals("No. 77, Bagaya Road, Sanchaung Township, Yangon", text(a, R.id.full_address));
        assertEquals("9,000ks", text(a, R.id.min_order_price));
        assertEquals("015001776--", text(a, R.id.contact_number_tv));
    }

    /** iv_map, which asked Glide for the static map, opens the map screen with one marker on the store. */
    private void assertMapOpens(Activity store) {
        // Glide keeps its Request as the view's tag, so a Request here shows that a load into
        // iv_map was started.
        assertTrue(store.findViewById(R.id.iv_map).getTag() instanceof Request);
        store.findViewById(R.id.iv_map).performClick();
        CustomMapActivity map = next(store, CustomMapActivity.class);
        List<Marker> markers = new ArrayList<>();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> markers.addAll(m.getMarkers()));
        waitUntil(() -> markers.size() == 1);
        assertEquals("Pizza Corner", markers.get(0).getTitle());
        assertEquals(16.805, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(96.135, markers.get(0).getPosition().longitude, 1e-9);
    }

    /** The store's photos: the main photo, then the sub photo, under the page indicator. */
    private void assertPhotos(Activity store) {
        ViewPager pager = store.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        ((CustomCirclePageIndicator) store.findViewById(R.id.indicator)).setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(0).performClick();
        // Whichever page is clicked, the intent carries the full list: main photo first, then the
        // sub photo, both under server.url().
        Intent picture = next(store, PictureActivity.class).getIntent();
        assertEquals(Arrays.asList(server.url() + "static/uploaded/main_photo/shop_16.png", server.url() + "static/uploaded/sub_photo/sub_16_1.png"),
                picture.getStringArrayListExtra("path"));
    }

    /** The menu tab, once shown, lists the shop's menu headers. */
    private RecyclerView menuTab(Activity store) {
        store.findViewById(R.id.menu_title).performClick();
        // The tabs switch by visibility: menu_rl shown and store_rl gone. Both are checked, so a
        // half-switched screen does not pass.
        waitUntil(() -> store.findViewById(R.id.menu_rl).getVisibility() == View.VISIBLE
                && store.findViewById(R.id.store_rl).getVisibility() == View.GONE);
        RecyclerView menu = store.findViewById(R.id.rv_menu);
        waitUntil(() -> rows(menu).equals(Arrays.asList("Pizza-Main Dishes", "Dessert-Desserts", "Beverage-Drinks")));
        return menu;
    }

    @Test
    public void partnersOpenTheirStoreAndMenuFromTheDrawer() {
        PartnersActivity store = store();
        assertStoreTab(store);
        assertPhotos(store);
        assertMapOpens(store);

        RecyclerView menu = menuTab(store);
        menu.getChildAt(0).performClick(); // opens the first header's products
        // Opening a header inserts its products right after it, and the other headers scroll out
        // of the three checked rows.
        waitUntil(() -> rows(menu).equals(Arrays.asList("Pizza-Main Dishes", "Margherita Pizza", "Pepperoni Pizza")));

        // store_title switches back, so the visibility check is the reverse of the one in menuTab.
        store.findViewById(R.id.store_title).performClick();
        waitUntil(() -> store.findViewById(R.id.store_rl).getVisibility() == View.VISIBLE
                && store.findViewById(R.id.menu_rl).getVisibility() == View.GONE);
    }

    @Test
    public void storeSettingOpensFromTheStoreAndShowsTheSameLocation() {
        PartnersActivity store = store();
        StoreSettingActivity setting = setting(store);
        // StoreSettingActivity loads the location again for itself, so it needs its own wait
        // before the shared checks run.
        waitUntil(() -> !BaseCompatActivity.isAnim && text(setting, R.id.shop_name).length() > 0);
        assertStoreTab(setting);
        assertPhotos(setting);
        assertMapOpens(setting);
        menuTab(setting);
    }

    @Test
    public void aStoreWithoutSomeHoursOrOrderNumbersIsListedAndSelectionsStayWithTheirProducts() throws Exception {
        // order_number null on product 161, an empty weekend start and null break times are each
        // shown as a dash, and the product is still listed.
        product(161).put("order_number", JSONObject.NULL);
        server.location(16).put("weekend_start_time", "").put("break_time_start", JSONObject.NULL).put("break_time_end", JSONObject.NULL);
        PartnersActivity store = store();
        // Both fields are joined with " | ", so a single assert covers the two dashes.
        assertEquals("WeekEnd - | BreakTime -", text(store, R.id.time_weekend) + " | " + text(store, R.id.time_break));
        RecyclerView menu = menuTab(store);
        menu.getChildAt(0).performClick();
        waitUntil(() -> rows(menu).equals(Arrays.asList("Pizza-Main Dishes", "Margherita Pizza", "Pepperoni Pizza")));
        menu.getChildAt(1).performClick(); // selects both pizzas
        menu.getChildAt(2).performClick();
        menu.getChildAt(0).performClick(); // closes them; their rows go back to be reused
        waitUntil(() -> rows(menu).equals(Arrays.asList("Pizza-Main Dishes", "Dessert-Desserts", "Beverage-Drinks")));
        menu.getChildAt(1).performClick(); // the dessert takes a pizza's row
        waitUntil(() -> rows(menu).equals(Arrays.asList("Pizza-Main Dishes", "Dessert-Desserts", "Chocolate Brownie", "Beverage-Drinks")));
        // menu_selector is GONE on the brownie's row even though the row was reused from a
        // selected pizza, so the selection stays with the products and not with the row views.
        assertEquals(View.GONE, menu.getChildAt(2).findViewById(R.id.menu_selector).getVisibility());

        StoreSettingActivity setting = setting(store);
        waitUntil(() -> !BaseCompatActivity.isAnim && text(setting, R.id.shop_name).length() > 0);
        assertEquals("WeekEnd - | BreakTime -", text(setting, R.id.time_weekend) + " | " + text(setting, R.id.time_break));
        menuTab(setting);
    }

    @Test
    public void failedStoreRepliesStopTheLoadingAndSaySo() throws Exception {
        MainActivity main = login("partners@fenmero.test", "partners1234");
        waitUntil(() -> !BaseCompatActivity.isAnim);
        // Moving record 16 to id 99 leaves no location 16, and both screens must show the server's
        // "No such location." reply.
        server.location(16).put("location_id", 99); // the shop is gone
        PartnersActivity store = open(main);
        waitForError("No such location.");
        // setting(store) clicks the first store screen again in every round; each click starts a
        // new StoreSettingActivity that loads afresh.
        setting(store);
        waitForError("No such location.");

        // This restores the id so that the next failure comes only from the null price, and the
        // error names that field.
        server.location(99).put("location_id", 16);
        product(161).put("price", JSONObject.NULL);
        open(main);
        waitForError("price");
        setting(store);
        waitForError("price");

        server.breakPath("locations/getLocationItem2");
        open(main);
        // Once breakPath is applied to the location path, the error text contains "<html>", from
        // the reply the screens could not read.
        waitForError("<html>");
        setting(store);
        waitForError("<html>");
    }

    @Test
    public void leftStoreScreensStopTheirPhotoSlides() {
        PartnersActivity store = store();
        StoreSettingActivity setting = setting(store);
        waitUntil(() -> !BaseCompatActivity.isAnim && text(setting, R.id.shop_name).length() > 0);
        List<Integer> slides = new ArrayList<>();
        // The setting screen is left first and the store second, the reverse of the order they
        // were opened in.
        for (Activity screen : Arrays.asList(setting, store)) {
            ((ViewPager) screen.findViewById(R.id.pager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    slides.add(position);
                }
            });
            screen.findViewById(R.id.top_back).performClick();
            // The screen is destroyed directly after the back click, so the check covers the
            // destroy path too.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        }
        // 22 seconds of fake time pass on the main looper; any slide still scheduled would call
        // onPageSelected and add its position to the list, so an empty list means every slide
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertEquals(new ArrayList<Integer>(), slides);
    }
}
