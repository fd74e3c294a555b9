/*
 * Receives Firebase Cloud Messaging events: it saves each new registration token in the app's
 * shared preferences and turns each data message into a system notification plus a toast. Tapping
 * the notification starts MainActivity with the message's camera and server values as extras.
 */
package com.dorbevan.go1984mobileclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("go1984 Mobile", "Refreshed token");

        // Same preferences file as MainActivity's first-launch flag; the token is kept under
        // "PushToken" and overwrites any earlier one.
        SharedPreferences settings = getSharedPreferences("com.dorbevan.go1984mobileclient.app",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PushToken", token);
        editor.apply();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.d("go1984 Mobile", "From: " + remoteMessage.getFrom());
        String title = null;



        // Only messages with a data payload are handled; a message without data produces no
        // notification or toast here.
        if (remoteMessage.getData().size() > 0) {
            Log.d("go1984 Mobile", "Message data payload: " + remoteMessage.getData());
            // The title feeds only the toast, while the notification always shows a fixed title; a
            // missing key gives null.
            title = remoteMessage.getData().get("title");
            String pcam = remoteMessage.getData().get("cam");
            String pserver = remoteMessage.getData().get("server");

            NotificationManager notificationManager =
                    (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);

            Context context = getBaseContext();            // application Context
            // The camera and server extras are read by MainActivity.onCreate to pick the pushed
            // camera; each alarm puts its own extras into the pending intent.
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("cam",pcam);
            notificationIntent.putExtra("server",pserver);
            // Request code 0 and the same target mean every alarm matches one pending intent, and
            // FLAG_UPDATE_CURRENT replaces its extras with the newest ones. Newer Android targets
            // require a mutability flag such as FLAG_IMMUTABLE.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder = new Notification.Builder(getBaseContext());
            // From Android 8 on a notification only shows on the channel that is created below
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("fcm_default_channel");

            Notification notification = builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.mobilevueclienticon1024)
                    .setContentTitle("go1984 notification")
                    .build();

            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The channel must exist before notify below; creating it again with the same ID
            // leaves the existing channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel("fcm_default_channel","go1984",NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.setDescription("go1984 alarms");
                        notificationManager.createNotificationChannel(notificationChannel);


            }


            notification.sound = uri;


            // Fixed ID 1, so each new alarm replaces the previous notification instead of
            // stacking.
            notificationManager.notify(1, notification);

            final String toastMessage =title;

            // onMessageReceived runs off the main thread, and a toast must be shown from a thread
            // with a looper, so it is posted to the main one.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(),"go1984 Alarm : "+toastMessage, Toast.LENGTH_LONG).show();

                }
            });




        }


    }
}
