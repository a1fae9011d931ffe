/*
 * Turns order-state push messages into a popup screen plus a system notification, chosen by the
 * order state in the message and the user grade saved in the login preferences. onMessageReceived
 * checks that order_id and cur_state are present and passes them to sendNotification.
 * sendNotification wakes the screen, maps the state name to a code, and acts only for accepted,
 * rider-assigned and delivering orders. Each of those cases starts its popup activity at once and
 * also attaches the same intent to the notification. sendNotificationByGrade builds a similar
 * popup and notification chosen by grade alone.
 */
package com.fenmero;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenmero.notification.DeliveringPopupActivity;
import com.fenmero.notification.DeliveryRequestPopupActivity;
import com.fenmero.notification.RiderAssignedPopupActivity;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService{

    private static final String TAG = "FirebaseMsgService";
    /**
     * Reassigned from the login preferences on each notification path before it is read.
     */
    SharedPreferences sp_login;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both keys must be in the data payload; a message missing either one produces no popup
        // and no notification.
        if(remoteMessage.getData().get("order_id") == null || remoteMessage.getData().get("cur_state") == null)
            return;

        String order_id = remoteMessage.getData().get("order_id");
        String cur_state = remoteMessage.getData().get("cur_state");
        sendNotification(order_id, cur_state);
    }

    private void sendNotification(String order_id, String cur_state){

        // The test_location string resource acts as a debug switch; logging happens only when it
        // is exactly "true".
        if(getResources().getString(R.string.test_location).equals("true")) {
            Log.d("FCMMMMMMMMMM", "messageBody : " + order_id + "\nCurrent State : " + cur_state);
        }

        String userGrade = "";
        sp_login = getSharedPreferences("login", Activity.MODE_PRIVATE);
        // A missing stored grade counts as consumer, so the rider-only branch needs an explicit
        // "rider" value.
        userGrade = sp_login.getString("user_grade", "consumer");

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Values are a delay followed by alternating vibrate and pause times, in milliseconds:
        // wait 500, vibrate 500, pause 500, vibrate 500, pause 500.
        long[] vPattern = new long[]{500, 500, 500, 500, 500};
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // Turns the screen on and keeps it bright for at most 5000 ms; the timeout releases the
        // lock without an explicit release call.
        wakeLock.acquire(5000);

        int noticount = 0;
        // An empty state, or the literal text "null", skips everything below, including the
        // popups.
        if (!cur_state.equals("") && !cur_state.equals("null")) {
            // Maps the state name to a code, from OrderRequest 0 through OrderCancel 5; any other
            // name gets -1, which matches no case below.
            switch (cur_state){
                case "OrderRequest":
                    noticount = 0;
                    break;
                case "OrderAccepted":
                    noticount = 1;
                    break;
                case "RiderAssigned":
                    noticount = 2;
                    break;
                case "Delivering":
                    noticount = 3;
                    break;
                case "OrderComplete":
                    noticount = 4;
                    break;
                case "OrderCancel":
                    noticount = 5;
                    break;
                default:
                    noticount = -1;
                    break;
            }//End of switch

            // Only codes 1, 2 and 3 do anything; 0, 4, 5 and -1 end with no popup and no
            // notification.
            switch (noticount) {
                case 0: //Order Request
                    break;
                case 1: //Order Accepted
                    // An accepted order alerts only riders, who get the delivery request popup;
                    // other grades just log when debugging is on.
                    if(userGrade.equals("rider")) {
                        if (getResources().getString(R.string.test_location).equals("true")) {
                            Log.d("FCMMMMMMMMMM", "messageBody : " + order_id + "\nCurrent State : " + cur_state);
                        }

                        // Masking with 0xfffffff keeps the low 28 bits, so the request code stays
                        // between 0 and 268435455 and the int cast is never negative. Because it
                        // changes with the time, pending intents from separate calls usually
                        // differ.
                        int notificationID = (int) (System.currentTimeMillis() & 0xfffffff);
                        Intent intent = new Intent(this, DeliveryRequestPopupActivity.class);
                        // NEW_TASK is required to start an activity from a service context.
                        // MULTIPLE_TASK with it opens a new task even if one exists, and
                        // EXCLUDE_FROM_RECENTS keeps the popup out of the recents list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        intent.putExtra("order_id", order_id);
                        // FLAG_ONE_SHOT lets the notification's intent fire only once. The same
                        // intent is also started directly, so the popup appears without a tap.
                        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent,
                                PendingIntent.FLAG_ONE_SHOT);
                        startActivity(intent);

                        // The light blinks 500 ms on and 2000 ms off, and auto-cancel removes the
                        // notification once it is tapped.
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                        R.drawable.ic_launcher))
                                .setContentTitle("Fenmero")
                                .setContentText("Delivery Request!")
                                .setAutoCancel(true)
                                .setSound(alarmSound)
                                .setVibrate(vPattern)
                                .setLights(173, 500, 2000)
                                .setContentIntent(pendingIntent);
                        // Fixed id for this state, so a later accepted-order notification replaces
                        // this one instead of stacking.
                        notificationManager.notify(91892794, notificationBuilder.build());
                    }
                    else {
                        if (getResources().getString(R.string.test_location).equals("true")) {
                            Log.d("FCMMMMMMMMMM", "you are not Rider.");
                        }
                    }
                    break;
                case 2: //Rider Assigned
                    // notificationID, intent, pendingIntent and notificationBuilder are declared
                    // here but are in scope for the whole switch block, so case 3 reassigns them.
                    // Moving or removing this case means declaring them again.
                    int notificationID = (int) (System.currentTimeMillis() & 0xfffffff);
                    // Unlike case 1, a rider-assigned state reaches every grade.
                    Intent intent = new Intent(this, RiderAssignedPopupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.putExtra("order_id", order_id);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent,
                            PendingIntent.FLAG_ONE_SHOT);
                    startActivity(intent);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.ic_launcher))
                            .setContentTitle("Fenmero")
                            .setContentText("Order Receipt is Completed!")
                            .setAutoCancel(true)
                            .setSound(alarmSound)
                            .setVibrate(vPattern)
                            .setLights(173, 500, 2000)
                            .setContentIntent(pendingIntent);
                    // Has its own id, so it sits alongside the accepted and delivering
                    // notifications but replaces an earlier rider-assigned one.
                    notificationManager.notify(91892795, notificationBuilder.build());
                    break;
                case 3: //Delivering
                    // Same flow as case 2, with the delivering popup and its own fixed
                    // notification id.
                    notificationID = (int) (System.currentTimeMillis() & 0xfffffff);
                    intent = new Intent(this, DeliveringPopupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.putExtra("order_id", order_id);
                    pendingIntent = PendingIntent.getActivity(this, notificationID, intent,
                            PendingIntent.FLAG_ONE_SHOT);
                    startActivity(intent);

                    notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.ic_launcher))
                            .setContentTitle("Fenmero")
                            .setContentText("Rider is Starting to Delivery")
                            .setAutoCancel(true)
                            .setSound(alarmSound)
                            .setVibrate(vPattern)
                            .setLights(173, 500, 2000)
                            .setContentIntent(pendingIntent);
                    notificationManager.notify(91892796, notificationBuilder.build());

                    break;
                case 4: //Order Complete
                    break;
                case 5: //Order Cancel
                    break;
            }//End of switch noticount
        }//End of cur_state check
    }//End of Main notification

    /**
     * Chooses the popup by grade alone: consumers get the rider-assigned popup titled as an order
     * completion, and riders get the delivery request. Partners, like any other grade, map to a
     * code with no matching case and get nothing.
     */
    private void sendNotificationByGrade(String order_id) {

        String userGrade = "";
        sp_login = getSharedPreferences("login", Activity.MODE_PRIVATE);
        userGrade = sp_login.getString("user_grade", "consumer");

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int noticount = -1;
        switch (userGrade){
            case "consumer": //OrderComplete
                noticount = 0;
                break;
            case "rider": //Request Delivery
                noticount = 1;
                break;
            case "partners":
                noticount = 2;
                break;
        }

        switch (noticount) {
            case 0:
                //OrderComplete
                Intent intent = new Intent(this, RiderAssignedPopupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("order_id", order_id);
                // Uses a fixed request code of 0, so calls here share one pending intent identity
                // instead of the time-based codes used elsewhere.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                startActivity(intent);

                // No vibration pattern is set in this method, unlike in sendNotification.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle("Fenmero")
                        .setContentText("Order Completed!")
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setLights(173, 500, 2000)
                        .setContentIntent(pendingIntent);

                // Uses the same id as the accepted-order notification in sendNotification and in
                // case 1 below, so each replaces whichever was shown last.
                notificationManager.notify(91892794, notificationBuilder.build());
                break;

            case 1:
                // 배송요청
                int notificationID = (int) (System.currentTimeMillis() & 0xfffffff);
                intent = new Intent(this, DeliveryRequestPopupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.putExtra("order_id", order_id);

                // FLAG_UPDATE_CURRENT keeps a matching existing pending intent but replaces its
                // extras with this order_id.
                pendingIntent = PendingIntent.getActivity(this, notificationID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                startActivity(intent);

                notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.ic_launcher))
                        .setContentTitle("Fenmero")
                        .setContentText("Delivery Request!")
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setLights(173, 500, 2000)
                        .setContentIntent(pendingIntent);

                notificationManager.notify(91892794, notificationBuilder.build());
                break;
        }
    }
}
