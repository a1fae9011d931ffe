/*
 * Delivers data pushes to the app's two messaging services and checks what each one posts or
 * opens. An order push needs both order_id and cur_state; the orderer then gets a popup and a
 * notification. A message push posts a notification whose title depends on the logged-in user's
 * role and, for a rider, on the state of the availability toggle. followPopup walks one order push
 * through to its detail, orderPush and message build pushes with data, and manager reads the
 * posted notifications.
 */
package com.fenmero.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmero.AppTest;
import com.fenmero.FirebaseMessagingService;
import com.fenmero.NNNFirebaseMessagingService;
import com.fenmero.R;
import com.fenmero.main.MainActivity;
import com.fenmero.main.SplashActivity;
import com.fenmero.order.OrderDetailActivity;
import com.fenmero.order.OrderListActivity;
import com.fenmero.rider.RiderActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class PushTest extends AppTest {

    @Test
    public void riderAssignedAndDeliveringPopupsLeadTheOrdererToTheOrderDetail() throws Exception {
        MainActivity main = login("premium@fenmero.test", "premium1234");
        // followPopup returns the main screen it passed through, so the second push starts from
        // there.
        main = followPopup(main, "108", "RiderAssigned", RiderAssignedPopupActivity.class, 91892795, "Order Receipt is Completed!");
        followPopup(main, "104", "Delivering", DeliveringPopupActivity.class, 91892796, "Rider is Starting to Delivery");
    }

    @Test
    public void incompleteMessagesAndOrderAcceptedToAConsumerOpenNothing() {
        MainActivity main = login("consumer@fenmero.test", "consumer1234");
        // Either key alone opens nothing. OrderAccepted also opens nothing for a consumer, unlike
        // for the rider in DeliveryRequestPopupTest.
        orderPush("cur_state", "RiderAssigned");
        orderPush("order_id", "103");
        orderPush("order_id", "102", "cur_state", "OrderAccepted");
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    @Test
    public void messagePushReachesAnAvailableRiderOnly() {
        MainActivity main = login("rider@fenmero.test", "rider1234");
        ListView drawer = main.findViewById(R.id.drawer);
        // Row 5 of the drawer is the rider screen.
        shadowOf(drawer).performItemClick(5);
        RiderActivity home = next(main, RiderActivity.class);
        // While the toggle reads Not available, the push is notified; once it reads Available, the
        // same kind of push posts nothing.
        waitUntil(() -> "Not available".equals(((TextView) home.findViewById(R.id.toggle)).getText().toString()));
        Notification n = message("Deliver order 103", 0);
        assertEquals("Delivery Request", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Deliver order 103", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification starts the app from its splash screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing the first notification lets the null assertion below prove that nothing new was
        // posted under id 0.
        manager().cancelAll();
        home.findViewById(R.id.toggle).performClick();
        waitUntil(() -> "Available".equals(((TextView) home.findViewById(R.id.toggle)).getText().toString()));
        assertNull(message("Deliver order 108", 0));
    }

    @Test
    public void messagePushNotifiesPartnersOfAnOrderRequest() {
        login("partners@fenmero.test", "partners1234");
        Notification n = message("New order 101", 0);
        assertEquals("Order Request", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New order 101", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * The push opens the popup at once and posts a notification; a tap on the notification opens the
     * popup with the order, and its button leads through the main screen and order list to the detail.
     */
    private MainActivity followPopup(Activity from, String orderId, String state, Class<? extends Activity> popupClass,
                                     int notificationId, String text) throws Exception {
        orderPush("order_id", orderId, "cur_state", state);
        // The popup opens at once, and its intent is taken here, so the later next call gets the
        // popup that the notification's tap starts.
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(popupClass.getName(), opened.getComponent().getClassName());
        assertEquals(orderId, opened.getStringExtra("order_id"));
        Notification n = shadowOf(manager()).getNotification(notificationId);
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the pending intent does what a tap on the notification does.
        n.contentIntent.send();
        Activity popup = next(from, popupClass);
        popup.findViewById(R.id.button).performClick();
        MainActivity home = next(popup, MainActivity.class);
        OrderListActivity list = next(home, OrderListActivity.class);
        OrderDetailActivity detail = next(list, OrderDetailActivity.class);
        assertEquals("Order Number." + orderId, ((TextView) detail.findViewById(R.id.order_id)).getText().toString());
        waitUntil(() -> state.equals(((TextView) detail.findViewById(R.id.order_status)).getText().toString()));
        return home;
    }

    private void orderPush(String... keysAndValues) {
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data(keysAndValues)));
    }

    /** A message push; returns the notification posted under the given id. */
    private Notification message(String text, int id) {
        Robolectric.setupService(NNNFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data("message", text)));
        // This returns null when nothing was posted under that id.
        return shadowOf(manager()).getNotification(id);
    }

    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments pair up as key then value; a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
