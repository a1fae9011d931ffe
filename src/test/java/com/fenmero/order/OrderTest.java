/*
 * Walks the seeded consumer through ordering at a fixed lunchtime clock. The steps are picking two
 * dishes, setting the delivery point on the address map, reading distance and charges, editing the
 * cart and placing the order. They continue with listing, filtering, reviewing and opening past
 * orders. Screens are chained by next calls, and the fields map, mapIntent, reviewIntent and
 * mapScreen hold the current map and the intents whose results are handed back by hand. menu,
 * orderScreen and ready build on one another, so each test starts where it needs to; breakPath
 * tests check that failed replies stop the loading without closing the screen.
 */
package com.fenmero.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenmero.AppTest;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.MainActivity;
import com.fenmero.map.CustomMapActivity;
import com.fenmero.model.ProductData;
import com.fenmero.order.adapter.OrderListAdapter;
import com.fenmero.shop.DetailActivity;
import com.fenmero.shop.MoreActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ordering from Golden Myanmar Kitchen (free delivery, cooperation shop, minimum 5,000ks) by the seeded consumer. */
// Instrumented so that MyanmarTime reads the clock the test sets.
@Config(instrumentedPackages = "com.fenmero.library")
public class OrderTest extends AppTest {
    /**
     * These are the two dialog buttons that press takes.
     */
    static final int OK = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE;
    /**
     * This is the map screen currently open; orderScreen, pickAgain and orderScreenBeforeAFix
     * replace it, and searchAndTap and setLocation act on it.
     */
    GetLocationFromMapActivity map;
    /**
     * The intent that started the map is needed to hand the map's result back to the order screen.
     */
    Intent mapIntent;
    /**
     * reviewScreen sets it so that writeAReview can hand the review screen's result back to the
     * list.
     */
    ShadowActivity.IntentForResult reviewIntent;
    /**
     * Only orderScreenBeforeAFix sets it, so that its tests can pause, stop and destroy the map
     * screen.
     */
    ActivityController<GetLocationFromMapActivity> mapScreen;

    @Before
    public void openingHours() {
        at("2026-12-15T05:00:00Z"); // 11:30 in Myanmar
    }

    static void at(String utc) {
        // The clock is set in milliseconds since the epoch and is read back through the
        // instrumented library; outsideOrderingHoursBuyOpensNothing moves it after setup.
        SystemClock.setCurrentTimeMillis(Instant.parse(utc).toEpochMilli());
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void type(Activity act, int id, String text) {
        ((TextView) act.findViewById(id)).setText(text);
    }

    /** The row of the list that shows the text, or null. */
    static View row(RecyclerView rv, String text) {
        // Only rows currently laid out are searched, so callers wait for the row or scroll to it
        // first.
        for (int i = 0; i < rv.getChildCount(); i++) if (has(rv.getChildAt(i), text)) return rv.getChildAt(i);
        return null;
    }

    static boolean has(View v, String text) {
        if (v instanceof TextView && text.equals(text(v))) return true;
        // The search goes depth first through every descendant; any TextView whose text is exactly
        // equal matches.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Waits for the dialog showing the message (null: any), presses the button and lets the dialog close. */
    AlertDialog press(String message, int button) {
        // The latest dialog is the one read, so a press right after another dialog closed finds
        // the new one.
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && (message == null || message.equals(text(d.findViewById(android.R.id.message))));
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        // Idling lets the button's listener and the dialog's dismissal run before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    static GoogleMap googleMap(FragmentActivity act) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) act.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    /** Login, the delivery list from the main screen, the shop, then Mohinga and Tea Leaf Salad from the menu. */
    DetailActivity menu() {
        MainActivity main = login("consumer@fenmero.test", "consumer1234");
        main.findViewById(R.id.restaurant).performClick();
        MoreActivity more = next(main, MoreActivity.class);
        RecyclerView shops = more.findViewById(R.id.rv);
        waitUntil(() -> row(shops, "Golden Myanmar Kitchen") != null);
        row(shops, "Golden Myanmar Kitchen").performClick();
        DetailActivity detail = next(more, DetailActivity.class);
        RecyclerView menu = detail.findViewById(R.id.rv_menu);
        waitUntil(() -> row(menu, "Main Dishes") != null);
        // Both section headers are clicked to expand them, and idle then lays out the new rows so
        // the dishes can be found.
        row(menu, "Main Dishes").findViewById(R.id.item_menu_header).performClick();
        row(menu, "Side Dishes").findViewById(R.id.item_menu_header).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(menu, "Mohinga").findViewById(R.id.item_menu).performClick();
        row(menu, "Tea Leaf Salad").findViewById(R.id.item_menu).performClick();
        press("Contains peanuts.", OK); // the product's popup_message
        return detail;
    }

    /** buy; the order screen opens the address map, which moves to the device's position. */
    OrderActivity orderScreen() {
        DetailActivity detail = menu();
        detail.findViewById(R.id.buy).performClick();
        OrderActivity order = next(detail, OrderActivity.class);
        // The order screen opens the map by itself once created, so the test waits for that start
        // and keeps its intent for setLocation.
        waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        mapIntent = shadowOf(order).peekNextStartedActivity();
        map = next(order, GetLocationFromMapActivity.class);
        // The camera must reach the device position before anything searches or sets a point.
        waitUntil(() -> new LatLng(16.82571, 96.158999).equals(googleMap(map).getCameraPosition().target));
        return order;
    }

    /** Searches the map and taps the place in the result list. */
    void searchAndTap(String query, String place) {
        type(map, R.id.search_et, query);
        map.findViewById(R.id.search_iv).performClick();
        RecyclerView places = map.findViewById(R.id.rv_marker);
        waitUntil(() -> row(places, place) != null);
        row(places, place).performClick();
    }

    /** set_location, OK; the map's result goes back to the order screen. */
    void setLocation(OrderActivity order) {
        map.findViewById(R.id.set_location).performClick();
        press("Set Location Here?", OK);
        assertTrue(map.isFinishing());
        // Robolectric does not pass results between activities, so the map's result code and
        // intent are given to the order screen by hand.
        shadowOf(order).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    /** The order screen once the device's position is set and its distance and charge are in. */
    OrderActivity ready() {
        OrderActivity order = orderScreen();
        setLocation(order);
        press("Orders take about 40 minutes at lunch time.", OK); // the shop's order_popup_message
        // The title ends in km) only once the distance and the charge have come back.
        waitUntil(() -> text(order, R.id.delivery_price_title).endsWith("km)"));
        return order;
    }

    @Test
    public void pickTheMenu() {
        DetailActivity detail = menu();
        assertEquals("Selected : Mohinga,Tea Leaf Salad", text(detail, R.id.selected_list_tv));
        assertEquals(1f, detail.findViewById(R.id.buy).getAlpha(), 0);
        detail.findViewById(R.id.buy).performClick();
        Intent sent = shadowOf(detail).peekNextStartedActivity();
        OrderActivity order = next(detail, OrderActivity.class);
        // Shop 11's id, its 5,000ks minimum, both flags and its position travel to the order
        // screen as extras, along with the chosen products.
        assertEquals(11, sent.getIntExtra("idx", 0));
        assertEquals(5000, sent.getIntExtra("min_price", 0));
        assertTrue(sent.getBooleanExtra("free", false) && sent.getBooleanExtra("cooperation", false));
        assertEquals(16.8165, sent.getDoubleExtra("shop_lat", 0), 1e-9);
        assertEquals(96.156, sent.getDoubleExtra("shop_lng", 0), 1e-9);
        List<ProductData> products = (List<ProductData>) sent.getSerializableExtra("product");
        assertEquals("Mohinga", products.get(0).getName());
        assertEquals("Tea Leaf Salad", products.get(1).getName());
        waitUntil(() -> "Total 2 Products".equals(text(order, R.id.total_menu_count)));
    }

    @Test
    public void outsideOrderingHoursBuyOpensNothing() {
        DetailActivity detail = menu();
        // The window's end is exclusive: 21:00 already counts as outside, so buy only shows a
        // toast.
        at("2026-12-15T14:30:00Z"); // 21:00 in Myanmar
        detail.findViewById(R.id.buy).performClick();
        assertEquals("You can order AM9:00 ~ PM9:00", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).peekNextStartedActivity());
    }

    @Test
    public void deliveryAddressFromTheMap() {
        OrderActivity order = orderScreen();
        searchAndTap("Yankin", "Yankin Fresh Mart");
        // The tapped result moves the camera there, and setLocation then returns that point as lat
        // and lng.
        assertEquals(new LatLng(16.84, 96.165), googleMap(map).getCameraPosition().target);
        setLocation(order);
        assertEquals(16.84, shadowOf(map).getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals(96.165, shadowOf(map).getResultIntent().getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void emptyOrUnknownSearch() {
        orderScreen();
        map.findViewById(R.id.search_iv).performClick();
        assertEquals("Please enter your search location.", ShadowToast.getTextOfLatestToast());
        type(map, R.id.search_et, "Atlantis");
        map.findViewById(R.id.search_iv).performClick();
        // Searching sends a request, so the not-found toast is waited for rather than read at
        // once.
        waitForToast("Can't find Location\n'Atlantis'");
    }

    @Test
    public void distanceAndDeliveryCharge() {
        OrderActivity order = ready();
        // 1.4km costs 2,000ks; the free-delivery shop refunds all 2,000ks and cooperation adds 0.
        // The subtotal is therefore just the dishes: 2,500 for Mohinga plus 2,000 for Tea Leaf
        // Salad gives 4,500ks.
        assertEquals("Delivery Distance (1.4km)", text(order, R.id.delivery_price_title));
        assertEquals("2,000ks", text(order, R.id.delivery_price));
        assertEquals("Free Delivery Shop(Less 5km)", text(order, R.id.free_delivery_price_title));
        assertEquals("-2,000ks", text(order, R.id.free_delivery_price));
        assertEquals("Cooperation Shop", text(order, R.id.cooperation_title));
        assertEquals("0ks", text(order, R.id.cooperation_price));
        assertEquals("SubTotal : 4,500ks", text(order, R.id.total_price));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aGermanDeviceOrdersAndReadsItsTotalsGroupedWithADot() throws Exception {
        OrderActivity order = ready();
        row(order.findViewById(R.id.rv_order_menu), "Mohinga").findViewById(R.id.count_right).performClick();
        // With two Mohinga, 2 × 2,500 + 2,000 = 7,000, grouped with a dot under the German locale.
        assertEquals("SubTotal : 7.000ks", text(order, R.id.total_price));
        type(order, R.id.et_address, "Near Kandawgyi Lake");
        order.findViewById(R.id.buy).performClick();
        press(null, OK);
        press("Success Order!", OK);
        // The stored refund stays a plain number whatever the device locale.
        assertEquals(2000, server.order(110).getInt("cur_free_delivery_price"));
        OrderListActivity list = next(next(order, MainActivity.class), OrderListActivity.class);
        OrderDetailActivity detail = next(list, OrderDetailActivity.class);
        waitUntil(() -> "SubTotal : 7.000ks".equals(text(detail, R.id.total_price)));
        // A second list screen built from the same intent loads again, this time including order
        // 110.
        ActivityController<OrderListActivity> again = Robolectric.buildActivity(OrderListActivity.class, list.getIntent()).setup();
        waitUntil(() -> ids(again.get()).contains(110));
        WriteReviewActivity write = reviewScreen(again);
        // Order 106's review screen also groups its total with a dot.
        assertEquals("SubTotal : 19.500ks", text(write, R.id.total_price));
    }

    @Test
    public void aPointPastTheTariffIsTooFar() {
        OrderActivity order = orderScreen();
        // Mingaladon lies past the tariff, so the order screen shows the too-far toast and
        // finishes instead of showing a charge.
        searchAndTap("Mingaladon", "Mingaladon Bakery");
        setLocation(order);
        waitForToast("It's too far.\nDelivery is impossible.");
        assertTrue(order.isFinishing());
    }

    @Test
    public void cartCountsAndRemoval() {
        OrderActivity order = ready();
        RecyclerView cart = order.findViewById(R.id.rv_order_menu);
        View mohinga = row(cart, "Mohinga");
        // Three Mohinga at 2,500 make 7,500, plus 2,000 for the salad gives 9,500; one step back
        // down gives 2 and 7,000.
        mohinga.findViewById(R.id.count_right).performClick();
        mohinga.findViewById(R.id.count_right).performClick();
        assertEquals("7,500ks", text(mohinga.findViewById(R.id.menu_price)));
        assertEquals("SubTotal : 9,500ks", text(order, R.id.total_price));
        mohinga.findViewById(R.id.count_left).performClick();
        assertEquals("2", text(mohinga.findViewById(R.id.count_tv)));
        assertEquals("SubTotal : 7,000ks", text(order, R.id.total_price));
        // Counts stop at 1; a dish can only be dropped with its remove button, which asks first.
        row(cart, "Tea Leaf Salad").findViewById(R.id.count_left).performClick();
        assertEquals("Minimum Count is 1\nIf you remove menu, click X Button", ShadowToast.getTextOfLatestToast());
        mohinga.findViewById(R.id.menu_remove).performClick();
        press("Remove 'Mohinga' ?", OK);
        waitUntil(() -> "Total 1 Products".equals(text(order, R.id.total_menu_count)));
        assertNull(row(cart, "Mohinga"));
        assertEquals("1", text(row(cart, "Tea Leaf Salad").findViewById(R.id.count_tv)));
        assertEquals("2,000ks", text(row(cart, "Tea Leaf Salad").findViewById(R.id.menu_price)));
        // Only the salad is left: 1 × 2,000 gives a subtotal of 2,000ks.
        assertEquals("SubTotal : 2,000ks", text(order, R.id.total_price));
    }

    @Test
    public void placeTheOrderWithANewPhoneThenSeeItsDetail() throws Exception {
        OrderActivity order = ready();
        row(order.findViewById(R.id.rv_order_menu), "Mohinga").findViewById(R.id.count_right).performClick();
        type(order, R.id.et_address, "Near Kandawgyi Lake");
        type(order, R.id.et_phone, "09420099999");
        order.findViewById(R.id.buy).performClick();
        // A phone that differs from the stored one is offered to the profile before the order is
        // confirmed; on OK the server's user 1 takes it.
        press("Update your Phone Number to User Infomation?", OK);
        waitForToast("Update User Information Success");
        assertEquals("09420099999", server.user(1).getString("contact_number"));
        // press returns the dialog, so its confirm button's label can be read after the click.
        assertEquals("OK, Order it.", text(press(null, OK).getButton(OK)));
        press("Success Order!", OK);

        // 110 is the first id after the seeded orders, as the list check below confirms.
        JSONObject stored = server.order(110);
        assertEquals("Near Kandawgyi Lake", stored.getString("description"));
        assertEquals("09420099999", stored.getString("orderer_contact_number"));
        // The device position chosen on the map is stored as the order's point.
        assertEquals(16.82571, stored.getDouble("lat"), 1e-9);
        JSONArray products = stored.getJSONArray("products");
        assertEquals("Mohinga", products.getJSONObject(0).getString("product_name"));
        assertEquals(2500, products.getJSONObject(0).getInt("price"));
        assertEquals(2, products.getJSONObject(0).getInt("amount"));
        assertEquals("Tea Leaf Salad", products.getJSONObject(1).getString("product_name"));
        assertEquals(1, products.getJSONObject(1).getInt("amount"));
        // The 2,000ks charge and its full free-delivery refund are both stored.
        assertEquals(2000, stored.getInt("cur_delivery_price"));
        assertEquals(2000, stored.getInt("cur_free_delivery_price"));

        // See Detail: the order list, then the new order's detail on top.
        OrderListActivity list = next(next(order, MainActivity.class), OrderListActivity.class);
        OrderDetailActivity detail = next(list, OrderDetailActivity.class);
        waitUntil(() -> "SubTotal : 7,000ks".equals(text(detail, R.id.total_price)));
        assertEquals("Order Number.110", text(detail, R.id.order_id));
        assertEquals("OrderRequest", text(detail, R.id.order_status));
        assertEquals(View.GONE, detail.findViewById(R.id.rider_ll).getVisibility());
        // The new order heads the incomplete list, ahead of the seeded 107, 103, 102 and 101.
        waitUntil(() -> ids(list).equals(Arrays.asList(110, 107, 103, 102, 101)));
    }

    @Test
    public void orderChecks() {
        OrderActivity order = ready();
        // With one Mohinga the subtotal is 4,500ks, under the 5,000ks minimum. The checks run in
        // order, and each fix reveals the next: minimum, address, empty phone, then a short phone.
        order.findViewById(R.id.buy).performClick();
        assertEquals("Sorry.\nThis shop Minimum Order Product-Price is 5000ks", ShadowToast.getTextOfLatestToast());
        row(order.findViewById(R.id.rv_order_menu), "Mohinga").findViewById(R.id.count_right).performClick();
        type(order, R.id.et_address, "");
        order.findViewById(R.id.buy).performClick();
        assertEquals("Description to Your Location please.", ShadowToast.getTextOfLatestToast());
        type(order, R.id.et_address, "Near Kandawgyi Lake");
        type(order, R.id.et_phone, "");
        order.findViewById(R.id.buy).performClick();
        assertEquals("Enter Your Contact Number please.", ShadowToast.getTextOfLatestToast());
        type(order, R.id.et_phone, "09420011");
        order.findViewById(R.id.buy).performClick();
        assertEquals("Wrong Contact Number. Try again please.", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts reached the server.
        assertNull(server.order(110));
    }

    @Test
    public void leavingTheOrderScreenAsksFirst() {
        OrderActivity order = ready();
        type(order, R.id.et_address, "Near Kandawgyi Lake");
        order.findViewById(R.id.cancel).performClick();
        // NO keeps the screen and what was typed; the back arrow asks the same question, and OK
        // finishes.
        press("Cancel to order?", NO);
        assertFalse(order.isFinishing());
        assertEquals("Near Kandawgyi Lake", text(order, R.id.et_address));
        order.findViewById(R.id.top_back).performClick();
        press("Cancel to order?", OK);
        assertTrue(order.isFinishing());
    }

    /** Drawer ORDER LIST: the list screen, kept under control so that it can be paused and resumed. */
    ActivityController<OrderListActivity> orderList() {
        MainActivity main = login("consumer@fenmero.test", "consumer1234");
        ListView drawer = main.findViewById(R.id.drawer);
        // The row view is built from the adapter to confirm that position 2 is ORDER LIST before
        // it is clicked.
        View item = drawer.getAdapter().getView(2, null, drawer);
        assertTrue(has(item, "ORDER LIST"));
        drawer.performItemClick(item, 2, 2);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), sent.getComponent().getClassName());
        // The list is built from the started intent under a controller, unlike next, so that tests
        // can pause and resume it.
        ActivityController<OrderListActivity> c = Robolectric.buildActivity(OrderListActivity.class, sent).setup();
        waitUntil(() -> ids(c.get()).equals(Arrays.asList(107, 103, 102, 101))); // Incomplete Orders first
        return c;
    }

    /** The order ids the list holds, in order. */
    static List<Integer> ids(OrderListActivity list) {
        List<Integer> ids = new ArrayList<>();
        OrderListAdapter adapter = (OrderListAdapter) ((RecyclerView) list.findViewById(R.id.rv_orderlist)).getAdapter();
        // The adapter is null before the first load, so the result is then an empty list rather
        // than an exception.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) ids.add(adapter.getOrderListData(i).getOrderId());
        return ids;
    }

    /** Scrolls the list to the order's row and returns it. */
    View orderRow(OrderListActivity list, int id) {
        RecyclerView rv = list.findViewById(R.id.rv_orderlist);
        waitUntil(() -> ids(list).contains(id));
        // scrollToPosition lays the row out later, so the row is then waited for by its order id
        // text.
        rv.scrollToPosition(ids(list).indexOf(id));
        waitUntil(() -> row(rv, "" + id) != null);
        return row(rv, "" + id);
    }

    /** Picks a filter as the user does (Robolectric's setSelection(int) would report it twice). */
    static void filter(OrderListActivity list, int position) {
        ((Spinner) list.findViewById(R.id.spinner_order)).setSelection(position, false);
    }

    @Test
    public void orderListFiltersAndDetail() {
        OrderListActivity list = orderList().get();
        // Filter 1 shows the complete orders 106 and 105, and filter 2 shows all six, highest id
        // first.
        filter(list, 1);
        waitUntil(() -> ids(list).equals(Arrays.asList(106, 105)));
        filter(list, 2);
        waitUntil(() -> ids(list).equals(Arrays.asList(107, 106, 105, 103, 102, 101)));
        View row103 = orderRow(list, 103);
        assertEquals("RiderAssigned(Cooking)", text(row103.findViewById(R.id.tv_status)));
        row103.findViewById(R.id.read).performClick();
        OrderDetailActivity detail = next(list, OrderDetailActivity.class);
        waitUntil(() -> "SubTotal : 14,500ks".equals(text(detail, R.id.total_price)));
        assertEquals("RiderAssigned", text(detail, R.id.order_status));
        assertEquals("Seoul Table", text(detail, R.id.shop_name));
        assertEquals("Ko Zaw", text(detail, R.id.rider_name));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rider_ll).getVisibility());
        RecyclerView products = detail.findViewById(R.id.rv_order_menu);
        assertTrue(row(products, "Bibimbap") != null && row(products, "Kimchi Pancake") != null);
        // These are order 103's stored charges: 2,500ks for delivery and 1,000ks for cooperation.
        assertEquals("2,500ks", text(detail, R.id.delivery_price));
        assertEquals("1,000ks", text(detail, R.id.cooperation_price));
        detail.findViewById(R.id.location_iv).performClick();
        // The location icon opens a map with a single marker at the shop, centred on it.
        GoogleMap shopMap = googleMap(next(detail, CustomMapActivity.class));
        assertEquals("Seoul Table", shopMap.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(16.822, 96.133), shopMap.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(16.822, 96.133), shopMap.getCameraPosition().target);
    }

    /** Complete Orders, then "Write a review" on order 106 (Pizza Corner). */
    WriteReviewActivity reviewScreen(ActivityController<OrderListActivity> c) {
        OrderListActivity list = c.get();
        filter(list, 1);
        waitUntil(() -> ids(list).equals(Arrays.asList(106, 105)));
        TextView review = orderRow(list, 106).findViewById(R.id.review);
        assertEquals("Write a review", text(review));
        review.performClick();
        reviewIntent = shadowOf(list).peekNextStartedActivityForResult();
        // The review screen is started for a result; its intent is kept so that writeAReview can
        // return the result to the list.
        assertEquals(2794, reviewIntent.requestCode);
        // The list is paused as it would be when covered, so a later resume makes it load again.
        c.pause();
        WriteReviewActivity write = next(list, WriteReviewActivity.class);
        waitUntil(() -> "Total 2 Products".equals(text(write, R.id.total_menu_count)));
        return write;
    }

    @Test
    public void writeAReview() throws Exception {
        ActivityController<OrderListActivity> c = orderList();
        WriteReviewActivity write = reviewScreen(c);
        ((RatingBar) write.findViewById(R.id.rating_bar)).setRating(4);
        type(write, R.id.et_comment, "Crispy and hot.");
        write.findViewById(R.id.write).performClick();
        press("Write a review?", OK);
        waitForToast("Finished.");
        assertTrue(write.isFinishing());
        JSONArray reviews = server.data().getJSONArray("reviews");
        // The new review is the last entry in the server's list.
        JSONObject added = reviews.getJSONObject(reviews.length() - 1);
        assertEquals(106, added.getInt("order_id"));
        assertEquals(4, added.getDouble("rating"), 0);
        assertEquals("Crispy and hot.", added.getString("comment"));

        // The result goes back to the list, which opens the shop with the new review.
        OrderListActivity list = c.get();
        // The review screen's result is handed to the list by hand, and the list then opens the
        // reviewed shop.
        shadowOf(list).receiveResult(reviewIntent.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        DetailActivity shop = next(list, DetailActivity.class);
        waitUntil(() -> row(shop.findViewById(R.id.rv_review), "Crispy and hot.") != null);
        assertEquals("Pizza Corner", text(shop, R.id.shop_name));
        assertEquals("1 review in total.", text(shop, R.id.rating_count));
        // On resume the list loads again and the row's button reads Read a review, which opens
        // shop 16, Pizza Corner, directly.
        c.resume();
        waitUntil(() -> "Read a review".equals(text(orderRow(list, 106).findViewById(R.id.review))));
        orderRow(list, 106).findViewById(R.id.review).performClick();
        assertEquals(16, next(list, DetailActivity.class).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void reviewChecks() {
        WriteReviewActivity write = reviewScreen(orderList());
        // The comment is checked before the rating: with both missing, only the comment message
        // shows.
        write.findViewById(R.id.write).performClick();
        assertEquals("Enter comment please.", ShadowToast.getTextOfLatestToast());
        type(write, R.id.et_comment, "Crispy and hot.");
        write.findViewById(R.id.write).performClick();
        assertEquals("Please select a rating.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableOrderingRepliesStopTheLoading() {
        OrderActivity order = ready();
        row(order.findViewById(R.id.rv_order_menu), "Mohinga").findViewById(R.id.count_right).performClick();
        type(order, R.id.et_address, "Near Kandawgyi Lake");
        type(order, R.id.et_phone, "09420099999");
        // The paths are broken one at a time: the phone update, the order itself, the delivery
        // charge, the distance and the place search. After each failure the order screen stays
        // open, so the next step can run.
        server.breakPath("users/updateUserContactNumberByUserId");
        order.findViewById(R.id.buy).performClick();
        press("Update your Phone Number to User Infomation?", OK);
        waitForError("<html>");
        type(order, R.id.et_phone, "09420011111");
        server.breakPath("orders/setOrder");
        order.findViewById(R.id.buy).performClick();
        press(null, OK);
        waitForError("<html>");
        server.breakPath("orders/getDeliveryCharge2");
        // The map is reopened so that setLocation can run again and reach the next broken path.
        pickAgain(order);
        setLocation(order);
        waitForError("<html>");
        server.breakPath("maps/api/distancematrix/json");
        pickAgain(order);
        setLocation(order);
        waitForError("<html>");
        server.breakPath("maps/api/place/textsearch/json");
        pickAgain(order);
        type(map, R.id.search_et, "Yankin");
        map.findViewById(R.id.search_iv).performClick();
        waitForError("<html>");
        assertFalse(order.isFinishing());
    }

    /** The delivery map again, from the order screen's map image. */
    void pickAgain(OrderActivity order) {
        order.findViewById(R.id.user_location_map).performClick();
        // The intent is peeked rather than taken, so that next can still find this map.
        mapIntent = shadowOf(order).peekNextStartedActivity();
        map = next(order, GetLocationFromMapActivity.class);
    }

    @Test
    public void unreadableListAndReviewRepliesStopTheLoading() {
        ActivityController<OrderListActivity> c = orderList();
        WriteReviewActivity write = reviewScreen(c);
        ((RatingBar) write.findViewById(R.id.rating_bar)).setRating(4);
        type(write, R.id.et_comment, "Crispy and hot.");
        server.breakPath("reviews/addReview");
        write.findViewById(R.id.write).performClick();
        press("Write a review?", OK);
        waitForError("<html>");
        assertFalse(write.isFinishing());

        server.breakPath("orders/getOrderItemByOrderId2");
        // The list is resumed while the order-item path is broken, so both the detail and the
        // review screen fail to load their order.
        OrderListActivity list = c.resume().get();
        orderRow(list, 105).findViewById(R.id.read).performClick();
        next(list, OrderDetailActivity.class);
        waitForError("<html>");
        orderRow(list, 106).findViewById(R.id.review).performClick();
        WriteReviewActivity failed = next(list, WriteReviewActivity.class);
        waitForError("<html>");
        ((RatingBar) failed.findViewById(R.id.rating_bar)).setRating(4);
        type(failed, R.id.et_comment, "Crispy and hot.");
        failed.findViewById(R.id.write).performClick();
        // A review screen whose order did not load refuses to write even with a rating and a
        // comment.
        assertEquals("load Order Information Failed.", ShadowToast.getTextOfLatestToast());

        server.breakPath("orders/getOrderListByUserId");
        SwipeRefreshLayout srl = list.findViewById(R.id.srl);
        srl.setRefreshing(true); // a pull to refresh, then a filter that loads again
        filter(list, 2);
        // The spinner stops in a post of its own, after the error's.
        waitUntil(() -> !srl.isRefreshing());
        waitForError("<html>");
    }

    @Test
    public void anUnknownDistanceOrPointStillShowsTheOrder() throws Exception {
        // Empty walking distances and null lng values on orders 101 and 106 must still render, and
        // 106 also gets the free-delivery state as the string "true".
        server.order(101).put("walking_distance", "").put("lng", JSONObject.NULL);
        server.order(106).put("walking_distance", "").put("lng", JSONObject.NULL).put("cur_free_delivery_state", "true");
        ActivityController<OrderListActivity> c = orderList();
        OrderListActivity list = c.get();
        orderRow(list, 101).findViewById(R.id.read).performClick();
        OrderDetailActivity detail = next(list, OrderDetailActivity.class);
        waitUntil(() -> "SubTotal : 6,600ks".equals(text(detail, R.id.total_price)));
        assertEquals("Delivery Distance (?km)", text(detail, R.id.delivery_price_title));
        // Without a distance, the free-delivery title drops the (Less 5km) part it has in
        // distanceAndDeliveryCharge.
        assertEquals("Free Delivery Shop", text(detail, R.id.free_delivery_price_title));
        WriteReviewActivity write = reviewScreen(c);
        assertEquals("Free Delivery Shop", text(write, R.id.free_delivery_price_title));
        assertEquals("SubTotal : 19,500ks", text(write, R.id.total_price));
    }

    /** Login and the shop's menu with the device's position not known yet; buy opens the order screen and its map. */
    OrderActivity orderScreenBeforeAFix() {
        DetailActivity detail = menu();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is left without a last location, so the map starts with no fix and
        // its camera at 0,0.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        detail.findViewById(R.id.buy).performClick();
        OrderActivity order = next(detail, OrderActivity.class);
        waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
        mapIntent = shadowOf(order).getNextStartedActivity();
        // The map is built under a controller so that the test can later destroy it.
        mapScreen = Robolectric.buildActivity(GetLocationFromMapActivity.class, mapIntent).setup();
        map = mapScreen.get();
        return order;
    }

    @Test
    public void myLocationBeforeTheFirstFixKeepsTheFirstFixStep() {
        orderScreenBeforeAFix();
        map.findViewById(R.id.iv_mylocation).performClick();
        // Half a second passes with no fix before the device position arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        device(16.82571, 96.158999);
        waitUntil(() -> map.firstMap); // the first fix moved the camera and showed the search
        assertEquals(new LatLng(16.82571, 96.158999), googleMap(map).getCameraPosition().target);
    }

    @Test
    public void aPointSetBeforeTheFirstFixLeavesTheOrderScreenUsable() {
        OrderActivity order = orderScreenBeforeAFix();
        setLocation(order); // the camera is still at 0,0
        mapScreen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(map.handler.hasCallbacks(map.runnable)); // the map's location poll ended with it
        // isAnim is shared static state, and it must be off once the map is gone.
        assertFalse(BaseCompatActivity.isAnim);
        order.findViewById(R.id.cancel).performClick();
        press("Cancel to order?", OK);
        assertTrue(order.isFinishing());
    }

    @Test
    public void anOrderWithEveryProductRemovedAtAShopWithoutMinimum() throws Exception {
        // With a minimum of 0, an order with both dishes removed passes the minimum check and ends
        // in the failure toast, with no order stored.
        server.location(11).put("min_order_price", 0);
        OrderActivity order = ready();
        RecyclerView cart = order.findViewById(R.id.rv_order_menu);
        row(cart, "Mohinga").findViewById(R.id.menu_remove).performClick();
        press("Remove 'Mohinga' ?", OK);
        waitUntil(() -> "Total 1 Products".equals(text(order, R.id.total_menu_count)));
        row(cart, "Tea Leaf Salad").findViewById(R.id.menu_remove).performClick();
        press("Remove 'Tea Leaf Salad' ?", OK);
        waitUntil(() -> "Total 0 Products".equals(text(order, R.id.total_menu_count)));
        type(order, R.id.et_address, "Near Kandawgyi Lake");
        order.findViewById(R.id.buy).performClick();
        press(null, OK);
        waitForToast("Order Failed.\nTry Again please.");
        assertNull(server.order(110));
    }
}
