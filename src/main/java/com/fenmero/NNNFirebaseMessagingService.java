/*
 * Shows a plain push notification carrying the message text from the data payload. Whether it
 * appears depends on the user grade and, for riders, on their on/off state in the login
 * preferences. Tapping the notification opens SplashActivity. Every notification posted here uses
 * id 0, so a new one replaces the previous one. createNotificationChannel registers a notification
 * channel on API level 26 and later.
 */
package com.fenmero;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.fenmero.main.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

public class NNNFirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService{

    private static final String TAG = "FirebaseMsgService";
    /**
     * Static, and reassigned on each message before use.
     */
    static SharedPreferences sp_login;
    String NOTI_CHANNEL_ID = "fenmero";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A missing message key gives null, which is printed and then passed on as the
        // notification text.
        String message = remoteMessage.getData().get("message");

        //Send Notification
        sendPushNotification(message);
    }

    private void sendPushNotification(String message){
        System.out.println("received message : " + message);
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP removes the activities above an existing SplashActivity in the task instead of
        // stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every message uses request code 0, so all the notifications point at one pending intent
        // for SplashActivity.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        int noticount = -1;
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Icons are set for every grade; the title, text and tap action are added only in the
        // branches that post a notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_launcher));

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // Wakes and brightens the screen for up to 5000 ms on every message, even for grades that
        // post nothing.
        wakeLock.acquire(5000);

        sp_login = getSharedPreferences("login", Activity.MODE_PRIVATE);
        String userGrade = sp_login.getString("user_grade", "consumer");

        // Maps grade to code: consumer 0, rider 1, partners 2, admin 3, and an unknown grade stays
        // at -1. Codes 0, 3 and -1 post nothing below, so only riders and partners get a
        // notification.
        switch (userGrade){
            case "consumer": //Order Request
                noticount = 0;
                break;
            case "rider": //Request Delivery
                noticount = 1;
                break;
            case "partners":
                noticount = 2;
                break;
            case "admin":
                noticount = 3;
                break;
        }

        switch (noticount) {
            case 0: // Order Request - consumer

                break;

            case 1: // Delivery Request - rider
                // A rider with no stored state counts as "off" and gets no notification.
                String riderState = sp_login.getString("rider_state", "off");
                if(riderState.equals("on")) {
                    notificationBuilder
                            .setContentTitle("Delivery Request")
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSound(alarmSound)
                            .setLights(173, 500, 2000)
                            .setContentIntent(pendingIntent);

                    notificationManager.notify(0, notificationBuilder.build());
                }
                break;

            case 2: // Order Request - partners
                notificationBuilder
                        .setContentTitle("Order Request")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setLights(173, 500, 2000)
                        .setContentIntent(pendingIntent);

                notificationManager.notify(0, notificationBuilder.build());
                break;
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_DEFAULT makes the notification play a sound; the channel id comes from
            // NOTI_CHANNEL_ID.
            NotificationChannel chan = new NotificationChannel(NOTI_CHANNEL_ID, "Fenmero Notification", NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription("This is Fenmero Service Notification");
            chan.enableLights(true);
            chan.enableVibration(true);
            // Vibration pattern: wait 100 ms, vibrate 200, pause 100, vibrate 200.
            chan.setVibrationPattern(new long[]{100, 200, 100, 200});
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its
            // content.
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }
    }
}
