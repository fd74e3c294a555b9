/*
 * Tests of the push messaging service. A data message with a title, camera and server must raise a
 * notification whose tap reopens the main screen with that camera and server. A new token must be
 * kept in preferences so the next page load can send it.
 */
package com.dorbevan.go1984mobileclient;

import static com.dorbevan.go1984mobileclient.MainActivityTest.app;
import static com.dorbevan.go1984mobileclient.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void dataMessageRaisesAlarm() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with no data must raise neither a notification nor a toast.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(ShadowToast.getLatestToast());

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Motion at the gate").addData("cam", "cam7").addData("server", "two.example").build());
        shadowOf(Looper.getMainLooper()).idle();
        // The idle above lets the toast posted to the main looper appear before it is read.
        assertEquals(1, shadowOf(notifications).size());
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("fcm_default_channel", alarm.getChannelId());
        // The saved intent of the notification's PendingIntent is what a tap would start.
        Intent tap = shadowOf(alarm.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("cam7", tap.getStringExtra("cam"));
        assertEquals("two.example", tap.getStringExtra("server"));
        assertEquals("go1984 Alarm : Motion at the gate", ShadowToast.getTextOfLatestToast());

        // a later alarm for another camera opens that camera
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Motion at the door").addData("cam", "cam8").addData("server", "one.example").build());
        // Only the first listed notification is read, and it must now carry the later camera and
        // server instead of cam7.
        tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("cam8", tap.getStringExtra("cam"));
        assertEquals("one.example", tap.getStringExtra("server"));
    }

    @Test
    public void newTokenIsStoredAndSentWithNextPageLoad() {
        // The service is set up afresh, and the token must land under PushToken in the shared
        // preferences file.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-9");
        assertEquals("tok-9", app().getSharedPreferences(MainActivityTest.PREFS, Context.MODE_PRIVATE).getString("PushToken", null));
        // No servers are stored, so this start is a first launch and page 0 is the demo server,
        // whose URL must end with the new token.
        String url = shadowOf(page(MainActivityTest.start(null), 0)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&puid=tok-9"));
    }
}
