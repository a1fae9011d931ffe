/*
 * Robolectric tests for PickupDetailActivity on pickup shop 15, started with the int extra "id".
 * at() moves the system clock, which decides whether buying is allowed. shopWithOneSelected() logs
 * in, opens the shop and selects its first service. open() builds the screen with no login, for
 * the failure tests. Tests cover the favorite toggle against server.data(), share, dial, the
 * OrderActivity extras, the ordering hours, error replies and stopping the location poll.
 */
package com.fenmero.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmero.AppTest;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.MainActivity;
import com.fenmero.model.ProductData;
import com.fenmero.order.OrderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

/** The pickup shop: PickupDetailActivity, started by its intent with the int extra "id". */
// Instrumented so that MyanmarTime reads the clock the test sets.
@Config(instrumentedPackages = "com.fenmero.library")
public class PickupTest extends AppTest {

    private void at(String utc) {
        // The input must be ISO-8601 UTC ending in Z. The assert fails if the clock could not be
        // set, which would leave the hours tests reading the real time.
        assertTrue(SystemClock.setCurrentTimeMillis(Instant.parse(utc).toEpochMilli()));
    }

    /** A logged-in consumer opens the pickup shop 15 and selects its first service. */
    private PickupDetailActivity shopWithOneSelected() {
        MainActivity main = login("consumer@fenmero.test", "consumer1234");
        waitUntil(() -> !BaseCompatActivity.isAnim);
        PickupDetailActivity shop = Robolectric.buildActivity(PickupDetailActivity.class,
                new Intent(main, PickupDetailActivity.class).putExtra("id", 15)).setup().get();
        RecyclerView menu = shop.findViewById(R.id.rv_menu);
        // Three rows means only the group headers are shown, with the reply applied.
        waitUntil(() -> !BaseCompatActivity.isAnim && rows(menu).size() == 3);
        assertEquals(Arrays.asList("Main Dishes", "Drinks", "Side Dishes"), rows(menu));
        menu.getChildAt(0).performClick(); // opens the group
        waitUntil(() -> rows(menu).equals(Arrays.asList("Main Dishes", "Mango Box", "Drinks", "Side Dishes")));
        menu.getChildAt(1).performClick(); // selects Mango Box
        assertEquals("Selected : Mango Box", ((TextView) shop.findViewById(R.id.selected_list_tv)).getText().toString());
        // An alpha of 1 on buy is the sign that one selection makes ordering possible.
        assertEquals(1f, shop.findViewById(R.id.buy).getAlpha(), 0);
        return shop;
    }

    @Test
    public void pickupShopOrdersFavoritesSharesAndDials() throws Exception {
        at("2099-06-01T03:00:00Z"); // 09:30 in Myanmar
        PickupDetailActivity shop = shopWithOneSelected();
        assertEquals("WeekDay 09:00~21:00", ((TextView) shop.findViewById(R.id.time_weekday)).getText().toString());
        assertEquals("Yankin Fresh Mart serves fruits food in Yankin.", ((TextView) shop.findViewById(R.id.description)).getText().toString());

        ImageView heart = shop.findViewById(R.id.iv_favorite);
        shop.findViewById(R.id.favorite).performClick();
        // Each click flips the heart's drawable and adds or removes the
        // {"user_id":1,"location_id":15} record on the server, so two clicks leave no favorite for
        // 15.
        waitUntil(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_select);
        assertTrue(server.data().getJSONArray("favorites").toString().contains("{\"user_id\":1,\"location_id\":15}"));
        shop.findViewById(R.id.favorite).performClick();
        waitUntil(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite);
        assertFalse(server.data().getJSONArray("favorites").toString().contains("\"location_id\":15"));

        shop.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(shop).getNextStartedActivity();
        // Share starts a chooser, and the text to send sits in the intent wrapped under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Fetchly - PickUp Service\n\nhttp://fetchly.example/pages/shop_detail/15", send.getStringExtra(Intent.EXTRA_TEXT));

        shop.findViewById(R.id.reservation).performClick();
        Intent dial = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://015001665", dial.getDataString());

        shop.findViewById(R.id.buy).performClick();
        OrderActivity order = next(shop, OrderActivity.class);
        Intent i = order.getIntent();
        assertEquals(15, i.getIntExtra("idx", 0));
        // The default of -1 means a missing min_price extra fails here instead of passing as 0.
        assertEquals(0, i.getIntExtra("min_price", -1));
        assertEquals(16.84, i.getDoubleExtra("shop_lat", 0), 1e-9);
        @SuppressWarnings("unchecked")
        ArrayList<ProductData> products = (ArrayList<ProductData>) i.getSerializableExtra("product");
        assertEquals(1, products.size());
        // Only the selected Mango Box is passed on, as product 151.
        assertEquals(151, products.get(0).getProductId());
    }

    @Test
    public void buyOutsideNineToNineShowsTheHours() {
        at("2099-06-01T15:00:00Z"); // 21:30 in Myanmar
        PickupDetailActivity shop = shopWithOneSelected();
        shop.findViewById(R.id.buy).performClick();
        // At 21:30 buy shows the hours in a toast and starts no screen.
        assertEquals("You can order AM9:00 ~ PM9:00", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shop).getNextStartedActivity());
    }

    /** The pickup shop screen as the app starts it, for the shop id. */
    private ActivityController<PickupDetailActivity> open(int id) {
        // The application context stands in for the launching screen, so nothing needs a logged-in
        // MainActivity.
        return Robolectric.buildActivity(PickupDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PickupDetailActivity.class).putExtra("id", id)).setup();
    }

    /** The live product record. */
    private JSONObject product(int id) throws Exception {
        JSONArray products = server.data().getJSONArray("products");
        // The loop has no bound: an absent id throws a JSONException, not a null return.
        for (int i = 0; ; i++) if (products.getJSONObject(i).getInt("product_id") == id) return products.getJSONObject(i);
    }

    @Test
    public void shopRepliesThatCantBeShownStopTheLoading() throws Exception {
        device(16.82571, 96.158999);
        product(151).put("order_number", JSONObject.NULL); // listed all the same
        server.location(15).put("weekend_start_time", "").put("break_time_start", JSONObject.NULL).put("break_time_end", JSONObject.NULL);
        PickupDetailActivity lacking = open(15).get();
        RecyclerView menu = lacking.findViewById(R.id.rv_menu);
        waitUntil(() -> !BaseCompatActivity.isAnim && rows(menu).size() == 3);
        // An empty weekend start and null break times each show a dash, and the null order_number
        // still leaves three rows.
        assertEquals("WeekEnd -", text(lacking, R.id.time_weekend));
        assertEquals("BreakTime -", text(lacking, R.id.time_break));

        server.breakPath("favorites/toggleFavoriteState");
        PickupDetailActivity shop = open(15).get();
        waitUntil(() -> !BaseCompatActivity.isAnim && ((RecyclerView) shop.findViewById(R.id.rv_menu)).getAdapter() != null);
        shop.findViewById(R.id.favorite).performClick();
        // Only the favorite call is broken, so the shop loads and the click alone shows the error.
        waitForError("Value <html>");

        product(151).put("price", JSONObject.NULL); // the menu can't be built
        open(15);
        // A null price stops the menu from being built, and the error names the field.
        waitForError("Value null at price");
        open(99);
        waitForError("No such location.");
        server.breakPath("locations/getLocationItem2");
        open(15);
        waitForError("Value <html>");
    }

    @Test
    public void leavingBeforeALocationFixStopsThePoll() {
        device(16.82571, 96.158999);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With no last known network location there is no fix, so after 500 ms the screen is still
        // polling and isAnim stays set.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        ActivityController<PickupDetailActivity> c = open(15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(BaseCompatActivity.isAnim);
        c.pause().stop().destroy();
        // Destroying the screen before a fix must clear the shared flag, or later screens would
        // wait on it.
        assertFalse(BaseCompatActivity.isAnim);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Duration.ZERO means the main looper has no task queued, so no poll was left scheduled
        // after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // nothing polls on
    }
}
