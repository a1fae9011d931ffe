/*
 * Robolectric tests drive the rider screens against the fake server that AppTest provides, and
 * check both what the views show and what the server records afterwards. The helpers build on each
 * other: riderHome logs in and opens the rider home from the drawer, deliveryList goes on to the
 * delivery list, read opens one row's detail, and loaded waits for that detail's state. Each step
 * waits for the activity started by the one before, so the calls must follow that order.
 * Robolectric's queues of started activities, dialogs and toasts are shared across the steps, and
 * each getNextStartedActivity call consumes one entry. The error tests break one endpoint with
 * server.breakPath and then wait for an error containing "<html>".
 */
package com.fenmero.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenmero.AppTest;
import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.main.MainActivity;
import com.fenmero.map.CustomMapActivity;
import com.fenmero.user.PhotoActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class RiderTest extends AppTest {

    @Test
    public void riderHomeShowsAndTogglesTheDeliverableState() throws Exception {
        RiderActivity home = riderHome();
        // The rider starts out deliverable, so the button offers the opposite action ("Not
        // available") while the state label reads delivery_available at full opacity.
        waitUntil(() -> "Not available".equals(text(home, R.id.toggle)));
        assertEquals(home.getString(R.string.delivery_available), text(home, R.id.toggle_state));
        assertEquals(1.0f, home.findViewById(R.id.toggle_state).getAlpha(), 0.001);

        // One tap flips both texts, dims the label to 0.4 and stores the new state on the server's
        // user 3.
        home.findViewById(R.id.toggle).performClick();
        waitUntil(() -> "Available".equals(text(home, R.id.toggle)));
        assertEquals(home.getString(R.string.delivery_unavailable), text(home, R.id.toggle_state));
        assertEquals(0.4f, home.findViewById(R.id.toggle_state).getAlpha(), 0.001);
        // org.json's getString renders the stored value as text, so this passes whether the server
        // keeps a boolean or a string.
        assertEquals("false", server.user(3).getString("deliverable"));

        // Each assertStarted consumes the next queued started activity, so the delivery log and
        // profile intents must be checked in the order they were fired.
        home.findViewById(R.id.delivery_log).performClick();
        assertStarted(home, DeliveryListActivity.class);
        home.findViewById(R.id.rider_menu).performClick();
        // The menu tap must reveal bottom_ll first; rider_profile sits in it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_ll).getVisibility());
        home.findViewById(R.id.rider_profile).performClick();
        assertStarted(home, RiderInfoActivity.class);
    }

    @Test
    public void riderInfoShowsTheRiderAndChangesTheNumber() throws Exception {
        RiderActivity home = riderHome();
        home.findViewById(R.id.rider_menu).performClick();
        home.findViewById(R.id.rider_profile).performClick();
        RiderInfoActivity info = next(home, RiderInfoActivity.class);
        // The profile arrives asynchronously, so the test waits for the number and then reads name
        // and email, which are filled in the same pass.
        waitUntil(() -> "09420033333".equals(text(info, R.id.rider_contact_number)));
        assertEquals("Ko Zaw", text(info, R.id.rider_name));
        assertEquals("rider@fenmero.test", text(info, R.id.rider_email));
        // The rider picture loads separately from the texts, so it gets its own wait.
        waitUntil(() -> ((ImageView) info.findViewById(R.id.rider_iv)).getDrawable() != null);

        info.findViewById(R.id.change_tel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.et_contact_number);
        assertEquals("09420033333", number.getText().toString());
        // An empty number is rejected on the device with a toast, before any request is made.
        number.setText("");
        dialog.findViewById(R.id.update).performClick();
        assertEquals("Enter your contact number please.", ShadowToast.getTextOfLatestToast());

        number.setText("09427777777");
        dialog.findViewById(R.id.update).performClick();
        waitForToast("Update Success");
        assertEquals("09427777777", server.user(3).getString("contact_number"));
        // The screen recreates itself and loads the profile again.
        waitUntil(() -> BaseCompatActivity.currentActivity != info
                && "09427777777".equals(text(BaseCompatActivity.currentActivity, R.id.rider_contact_number)));
    }

    @Test
    public void deliveryListFiltersTheRidersOrdersAndOpensTheDetail() {
        DeliveryListActivity list = deliveryList();
        assertRows(list, 3, "108", "RiderAssigned(Cooking)");
        ((Spinner) list.findViewById(R.id.spinner_order)).setSelection(1, false);
        assertRows(list, 3, "109", "OrderComplete");
        ((Spinner) list.findViewById(R.id.spinner_order)).setSelection(2, false);
        // The third filter shows six rows, again led by order 109.
        assertRows(list, 6, "109", "OrderComplete");

        // Row 0 of the third filter is order 109, so the detail header must name it.
        DeliveryDetailActivity detail = read(list, 0);
        assertEquals("Order No.109", text(detail, R.id.order_id));
    }

    @Test
    public void deliveryDetailShowsTheOrderAndDialsAndMapsTheCustomer() {
        // Row 2 of the default list is an order still in RiderAssigned; the later tests show it is
        // order 103 on the server.
        DeliveryDetailActivity detail = loaded(read(deliveryList(), 2), "RiderAssigned");
        assertEquals("Aung Aung", text(detail, R.id.consumer_name));
        assertEquals("No. 21, Shwe Gon Daing Road, Bahan", text(detail, R.id.orderer_address_description));
        assertEquals("09420011111", text(detail, R.id.orderer_phone));
        assertEquals("Please call when you arrive.", text(detail, R.id.tv_request));
        // The totals appear only after the order's items load, hence the wait before the price
        // labels are read.
        waitUntil(() -> "SubTotal : 14,500ks".equals(text(detail, R.id.total_price)));
        assertEquals("Total 2 Products", text(detail, R.id.total_menu_count));
        assertEquals("2,500ks", text(detail, R.id.delivery_price));
        assertEquals("1,000ks", text(detail, R.id.cooperation_price));

        detail.findViewById(R.id.call_button).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel://09420011111"), dial.getData());
        // The two map buttons open CustomMapActivity at different coordinates, the location pin
        // first and the consumer second, each checked by consuming its own intent.
        detail.findViewById(R.id.location_iv).performClick();
        assertMap(detail, 16.822, 96.133);
        detail.findViewById(R.id.consumer_iv).performClick();
        assertMap(detail, 16.83, 96.16);
    }

    @Test
    public void startDeliveringMovesTheOrderToDelivering() throws Exception {
        DeliveryListActivity list = deliveryList();
        DeliveryDetailActivity detail = loaded(read(list, 2), "RiderAssigned");
        // The button asks for confirmation in an AlertDialog, and only its positive button sends
        // the start request.
        detail.findViewById(R.id.button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Start Delivering.");
        // On success the detail closes itself and the server moves order 103 to Delivering.
        assertTrue(detail.isFinishing());
        assertEquals("Delivering", server.order(103).getString("cur_state"));

        // The list is still alive, so reopening row 2 shows the new state and the button
        // relabelled for finishing.
        DeliveryDetailActivity again = loaded(read(list, 2), "Delivering");
        assertEquals("Finish Delivery", text(again, R.id.button));
    }

    @Test
    public void billPhotoIsPickedUploadedAndShownBack() throws Exception {
        DeliveryDetailActivity detail = loaded(read(deliveryList(), 2), "RiderAssigned");
        // Denying storage first makes the tap go through the runtime permission request rather
        // than straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        detail.findViewById(R.id.bill_tv).performClick();
        // The request is posted rather than made inside the click, so the test waits until
        // Robolectric records it.
        waitUntil(() -> shadowOf(detail).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        // Robolectric does not answer permission requests itself, so the test grants both
        // permissions and then feeds the result back by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Answers the gallery picker that the granted permissions opened.
        pickImage(detail, 41);

        waitForToast("Upload Success");
        // The server records the stored file name on order 103 and keeps the upload under
        // bill_photo/ with that same name.
        String name = server.order(103).getString("bill_img");
        assertTrue(server.uploads().contains("bill_photo/" + name));
        detail.findViewById(R.id.bill_iv).performClick();
        Intent shown = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), shown.getComponent().getClassName());
        // The photo viewer gets the full URL: the img_server string, then
        // static/uploaded/bill_photo/, then the stored name.
        assertEquals(detail.getString(R.string.img_server) + "static/uploaded/bill_photo/" + name, shown.getStringExtra("path"));
    }

    @Test
    public void finishDeliveryCompletesTheOrderWithPaymentAndRemarks() throws Exception {
        // Set before the detail opens, so the finish screen reads this payment method when it
        // loads.
        server.order(104).put("payment_method", "deposit");
        // Row 1 of the default list is order 104, already in Delivering.
        DeliveryDetailActivity detail = loaded(read(deliveryList(), 1), "Delivering");
        detail.findViewById(R.id.button).performClick();
        DeliveryFinishActivity finish = next(detail, DeliveryFinishActivity.class);
        // The payment spinner is preselected from the order's payment_method once the finish
        // screen has loaded.
        waitUntil(() -> "deposit".equals(((Spinner) finish.findViewById(R.id.spinner_payment)).getSelectedItem()));
        ((EditText) finish.findViewById(R.id.et_remarks)).setText("Left with the guard.");
        finish.findViewById(R.id.finish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Finished.");

        assertTrue(finish.isFinishing());
        // Robolectric does not route a finished activity's result back by itself, so the test
        // hands the finish screen's result code and intent to the detail, which then closes too.
        shadowOf(detail).receiveResult(finish.getIntent(), shadowOf(finish).getResultCode(), shadowOf(finish).getResultIntent());
        assertTrue(detail.isFinishing());
        assertEquals("OrderComplete", server.order(104).getString("cur_state"));
        assertEquals("deposit", server.order(104).getString("final_payment_method"));
        assertEquals("Left with the guard.", server.order(104).getString("remarks"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anOrderWithoutCustomerLatitudeOrDistanceShowsItsTotalsOnAGermanDevice() throws Exception {
        // A null customer latitude and an empty walking distance take the detail down its
        // missing-data branches.
        server.order(104).put("lat", JSONObject.NULL).put("walking_distance", "");
        DeliveryDetailActivity detail = loaded(read(deliveryList(), 1), "Delivering");
        // 3.000 + 2.000 + delivery 2.500 - free delivery 2.500, grouped with the German dot.
        waitUntil(() -> "SubTotal : 5.000ks".equals(text(detail, R.id.total_price)));
        assertEquals("Free Delivery Shop", text(detail, R.id.free_delivery_price_title));
        // With no walking distance the distance label shows "?" in place of the kilometres.
        assertEquals("Delivery Distance (?km)", text(detail, R.id.delivery_price_title));
        detail.findViewById(R.id.button).performClick();
        // The finish screen computes the same totals and must match the detail under the German
        // locale.
        DeliveryFinishActivity finish = next(detail, DeliveryFinishActivity.class);
        waitUntil(() -> "SubTotal : 5.000ks".equals(text(finish, R.id.total_price)));
        assertEquals("Free Delivery Shop", text(finish, R.id.free_delivery_price_title));
    }

    @Test
    @Config(qualifiers = "my-rMM")
    public void anOrderShowsItsTotalsOnADeviceThatWritesItsOwnDigits() {
        DeliveryDetailActivity detail = loaded(read(deliveryList(), 1), "Delivering");
        // 5,000 in Myanmar digits, as the labels' formatter writes them there.
        waitUntil(() -> "SubTotal : \u1045,\u1040\u1040\u1040ks".equals(text(detail, R.id.total_price)));
        detail.findViewById(R.id.button).performClick();
        DeliveryFinishActivity finish = next(detail, DeliveryFinishActivity.class);
        waitUntil(() -> "SubTotal : \u1045,\u1040\u1040\u1040ks".equals(text(finish, R.id.total_price)));
    }

    @Test
    public void unreadableRiderRepliesStopTheLoadingAndShowTheError() {
        // Broken before the home opens, so the very first rider load fails.
        server.breakPath("riders/getRiderInfoByRiderId");
        RiderActivity home = riderHome();
        waitForError("<html>");
        server.breakPath("riders/toggleDeliverable");
        home.findViewById(R.id.toggle).performClick();
        waitForError("<html>");

        // The profile screen opens even after the home's load failed, and its own load reports the
        // error as well.
        home.findViewById(R.id.rider_menu).performClick();
        home.findViewById(R.id.rider_profile).performClick();
        RiderInfoActivity info = next(home, RiderInfoActivity.class);
        waitForError("<html>");
        // The number dialog still opens and accepts input after the failed load, so the update
        // request can be made and fail.
        info.findViewById(R.id.change_tel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_contact_number)).setText("09427777777");
        server.breakPath("riders/updateRiderInfo");
        dialog.findViewById(R.id.update).performClick();
        waitForError("<html>");
    }

    @Test
    public void unreadableOrderRepliesStopTheLoadingAndShowTheError() throws Exception {
        DeliveryListActivity list = deliveryList();
        DeliveryDetailActivity detail = loaded(read(list, 1), "Delivering");
        RecyclerView products = detail.findViewById(R.id.rv_order_menu);
        // Waiting for both product rows first means the later zero count shows a cleared list, not
        // one that was never filled.
        waitUntil(() -> products.getChildCount() == 2);
        // This is the item endpoint the finish screen loads from, so the detail's own earlier load
        // is not affected.
        server.breakPath("orders/getOrderItemByOrderId2");
        detail.findViewById(R.id.button).performClick();
        DeliveryFinishActivity finish = next(detail, DeliveryFinishActivity.class);
        waitForError("<html>");
        server.breakPath("push/setOrderComplete");
        finish.findViewById(R.id.finish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForError("<html>");

        // Back on the detail, the reload fails: the cleared product list shows no rows.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause and resume makes the detail reload, and that reload hits the failing server.
        instrumentation.callActivityOnPause(detail);
        instrumentation.callActivityOnResume(detail);
        waitForError("<html>");
        assertEquals(0, products.getChildCount());

        // The bill upload fails on the server side after the picker returns an image.
        server.breakPath("images/upload_bill");
        detail.findViewById(R.id.bill_tv).performClick();
        pickImage(detail, 42);
        waitForError("<html>");

        server.breakPath("Push_ver2/startDelivering");
        // The newly opened detail for row 2 reports an error on load before its button is tapped.
        DeliveryDetailActivity other = read(list, 2);
        waitForError("<html>");
        // The confirm dialog's positive button then reaches the broken startDelivering path.
        other.findViewById(R.id.button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForError("<html>");

        // Back on the list, its reload fails too and the cleared list shows no rows.
        server.breakPath("orders/getOrderListByRiderId");
        // A pause and resume makes the list refetch from the broken endpoint.
        instrumentation.callActivityOnPause(list);
        instrumentation.callActivityOnResume(list);
        waitForError("<html>");
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.rv_delivery_list)).getChildCount());
    }

    /** The rider logs in and opens DELIVERY, the sixth drawer row. */
    private RiderActivity riderHome() {
        MainActivity main = login("rider@fenmero.test", "rider1234");
        ListView drawer = main.findViewById(R.id.drawer);
        // Checking the drawer has six rows ensures position 5 below is its last row.
        assertEquals(6, drawer.getAdapter().getCount());
        // performItemClick takes a zero-based position, so 5 is the sixth row.
        shadowOf(drawer).performItemClick(5);
        return next(main, RiderActivity.class);
    }

    /**
     * Builds on riderHome and the delivery_log button, so every list test logs in afresh.
     */
    private DeliveryListActivity deliveryList() {
        RiderActivity home = riderHome();
        home.findViewById(R.id.delivery_log).performClick();
        return next(home, DeliveryListActivity.class);
    }

    /** Waits for a fresh list with the given size whose first row shows the order and state. */
    private void assertRows(DeliveryListActivity list, int size, String firstId, String firstState) {
        RecyclerView rv = list.findViewById(R.id.rv_delivery_list);
        // All three conditions are checked together, so rows left from the previous filter can't
        // satisfy the wait; getChildAt(0) is the first item only while the list is unscrolled.
        waitUntil(() -> rv.getAdapter().getItemCount() == size
                && firstId.equals(((TextView) rv.getChildAt(0).findViewById(R.id.tv_order_id)).getText().toString())
                && firstState.equals(((TextView) rv.getChildAt(0).findViewById(R.id.tv_status)).getText().toString()));
    }

    /** Taps read on a row of the Incomplete (or current) list. */
    private DeliveryDetailActivity read(DeliveryListActivity list, int position) {
        RecyclerView rv = list.findViewById(R.id.rv_delivery_list);
        // The adapter is set only once the list has loaded, so both its presence and enough items
        // are awaited.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        // A row's view holder exists only after the row is laid out, so the list scrolls to it and
        // waits for the holder before tapping.
        rv.scrollToPosition(position);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.read).performClick();
        return next(list, DeliveryDetailActivity.class);
    }

    private DeliveryDetailActivity loaded(DeliveryDetailActivity detail, String state) {
        // Returns the same detail once its status label shows the given state, so calls can be
        // chained.
        waitUntil(() -> state.equals(text(detail, R.id.order_status)));
        return detail;
    }

    private void assertStarted(Activity from, Class<? extends Activity> screen) {
        // Consumes the next started intent and compares only its target class.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertMap(Activity from, double lat, double lng) {
        Intent map = shadowOf(from).getNextStartedActivity();
        assertEquals(CustomMapActivity.class.getName(), map.getComponent().getClassName());
        // A missing extra falls back to 0 and fails the check, and a tolerance of 1e-9 makes the
        // match effectively exact.
        assertEquals(lat, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(lng, map.getDoubleExtra("lng", 0), 1e-9);
    }

    /** The gallery picker that the screen started answers with a content URI of a real image. */
    private static void pickImage(Activity screen, int mediaId) throws Exception {
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // Fails early if the screen did not launch a pick.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File image = File.createTempFile("receipt", ".png");
        // A 120 by 80 RGB PNG, so the screen receives an image it can decode.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", image);
        Uri picked = Uri.parse("content://media/external/images/media/" + mediaId);
        // The supplier opens a fresh stream each time the URI is read, so code that reads the
        // image more than once gets the whole file each time.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked, () -> open(image));
        // Hands back the picked URI as a successful result to the pick intent taken above.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Wraps the checked FileNotFoundException so the method can serve as the stream supplier
     * lambda.
     */
    private static FileInputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
