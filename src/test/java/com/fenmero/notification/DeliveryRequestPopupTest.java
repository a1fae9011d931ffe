/*
 * Sends a logged-in rider an order push in state OrderAccepted through the app's
 * FirebaseMessagingService and follows what it opens. The push shows the delivery request popup
 * and posts a notification. The popup's button leads through the main screen and the delivery list
 * to the order's detail, which shows order 102 and the server's status.
 */
package com.fenmero.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.fenmero.AppTest;
import com.fenmero.FirebaseMessagingService;
import com.fenmero.R;
import com.fenmero.main.MainActivity;
import com.fenmero.rider.DeliveryDetailActivity;
import com.fenmero.rider.DeliveryListActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class DeliveryRequestPopupTest extends AppTest {

    @Test
    public void pushedDeliveryRequestLeadsTheRiderToTheDeliveryDetail() {
        MainActivity main = login("rider@fenmero.test", "rider1234");
        Map<String, String> data = new HashMap<>();
        data.put("order_id", "102");
        data.put("cur_state", "OrderAccepted");
        // Robolectric creates the service, which is handed a message carrying only data fields.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        DeliveryRequestPopupActivity popup = next(main, DeliveryRequestPopupActivity.class);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Delivery Request!", shadowOf(manager).getNotification(91892794).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        popup.findViewById(R.id.button).performClick();
        MainActivity home = next(popup, MainActivity.class);
        // The popup opens the main screen, which opens the delivery list, which opens the detail
        // after its toast; each next call takes the activity the previous one started.
        DeliveryListActivity list = next(home, DeliveryListActivity.class);
        waitForToast("Check the detail information to delivery.");
        DeliveryDetailActivity detail = next(list, DeliveryDetailActivity.class);
        assertEquals("Order No.102", ((TextView) detail.findViewById(R.id.order_id)).getText().toString());
        waitUntil(() -> "OrderAccepted".equals(((TextView) detail.findViewById(R.id.order_status)).getText().toString()));
    }
}
