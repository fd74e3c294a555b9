/*
 * Robolectric tests of how the main screen starts: which servers become pager pages, what each
 * page's WebView receives, and when the server list opens instead. The static helpers here are
 * shared with the other test classes. storeServers seeds preferences and the database before an
 * activity starts, and start builds the activity and drains the main looper. page, shownData and
 * asset read back what a page's WebView was given.
 */
package com.dorbevan.go1984mobileclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.dorbevan.go1984mobileclient.ui.main.myViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String PREFS = "com.dorbevan.go1984mobileclient.app";

    /**
     * The Robolectric application, so the preferences and database written here are the ones the
     * activity reads.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() drives the activity through create, start and resume; idling the main looper
     * afterwards runs the work those steps posted, so pages have loaded before any assertion.
     */
    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Finds the page fragment by the tag FragmentPagerAdapter gives it, "android:switcher:" plus
     * the pager's view id and the position, then takes its WebView; this throws a
     * NullPointerException if that page was never created.
     */
    static WebView page(MainActivity activity, int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position)
                .getView().findViewById(R.id.section_webview);
    }

    // The page that the WebView was last given as data
    static String shownData(WebView web) throws Exception {
        // The data is decoded as Base64 with flag 0, so pages given as data are expected to arrive
        // Base64-encoded; the result is read as UTF-8 text.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, 0), StandardCharsets.UTF_8);
    }

    static String asset(String name) throws Exception {
        try (InputStream in = app().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // A later start: two active servers, "One" before "Two", and an inactive third
    static void storeServers() {
        // Setting FirstLaunch to false keeps the activity from treating the start as a first
        // launch.
        app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("FirstLaunch", false).commit();
        DBManager db = new DBManager(app()).open();
        // Servers are inserted as two, one, off, but the positions below put One first, so the
        // page order checked later comes from positions and not from insertion; Off is stored
        // inactive.
        db.insert("two", "Two", "two.example", "8080", "u2", "p2", false, true);
        db.insert("one", "One", "one.example", "443", "u1", "p1&#%", true, true);
        db.insert("off", "Off", "off.example", "80", "u", "p", false, false);
        db.updateItemPosition("one", 0);
        db.updateItemPosition("off", 1);
        db.updateItemPosition("two", 2);
    }

    @Test
    public void firstStartStoresAndShowsDemoServer() throws Exception {
        // The stored token must reappear as the puid parameter, and notification 3 is posted so
        // the test can check that starting clears it.
        app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("PushToken", "tok-1").commit();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(3, new Notification.Builder(app(), "fcm_default_channel").setSmallIcon(R.drawable.mobilevueclienticon1024).build());

        // No FirstLaunch flag is set, so this start counts as a first launch.
        MainActivity activity = start(null);
        Cursor stored = new DBManager(app()).open().fetchActive();
        assertEquals(1, stored.getCount());
        assertEquals("999", stored.getString(stored.getColumnIndex("_id")));
        myViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Demo go1984", pager.getAdapter().getPageTitle(0));
        WebView web = page(activity, 0);
        assertEquals(asset("demo.html"), shownData(web));
        // The space in the server name is sent as %20, and the token from preferences ends the
        // query.
        assertEquals("https://demo.server.example:1983/vue/index.html?be=USERNAME_PLACEHOLDER&ke=PASSWORD_PLACEHOLDER"
                + "&dt=Android&al=2&sn=Demo%20go1984&puid=tok-1", shadowOf(web).getLastLoadedUrl());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void activeServersArePagesInRowOrder() {
        storeServers();
        MainActivity activity = start(null);
        myViewPager pager = activity.findViewById(R.id.view_pager);
        // Counting pages must not add a CloseGuard report of a resource left unclosed, so the
        // number of reports is compared before and after getCount.
        int open = ShadowCloseGuard.getErrors().size();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(open, ShadowCloseGuard.getErrors().size());
        assertEquals("One", pager.getAdapter().getPageTitle(0));
        assertEquals("Two", pager.getAdapter().getPageTitle(1));
        // One is stored with SSL on, so its URL uses https; Two is stored without SSL, so its URL
        // below uses http. The password p1&#% is percent-encoded as p1%26%23%25, and puid is empty
        // because no token is stored.
        assertEquals("https://one.example:443/vue/index.html?be=u1&ke=p1%26%23%25&dt=Android&al=2&sn=One&puid=",
                shadowOf(page(activity, 0)).getLastLoadedUrl());
        assertEquals("http://two.example:8080/vue/index.html?be=u2&ke=p2&dt=Android&al=2&sn=Two&puid=",
                shadowOf(page(activity, 1)).getLastLoadedUrl());
        // When active servers are present, the server list is not opened.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterStartWithoutActiveServerOpensServerList() {
        // With FirstLaunch false and an empty database, no demo server is stored and the server
        // list opens instead.
        app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("FirstLaunch", false).commit();
        MainActivity activity = start(null);
        assertEquals(0, new DBManager(app()).open().fetch().getCount());
        assertEquals(ServerView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startFromPushHandsCameraAndServerToPager() {
        storeServers();
        // These are the extras a tapped alarm notification carries, as checked in the messaging
        // test.
        Intent push = new Intent(app(), MainActivity.class).putExtra("cam", "cam7").putExtra("server", "two.example");
        myViewPager pager = start(push).findViewById(R.id.view_pager);
        assertEquals("cam7", pager.getPushCam());
        assertEquals("two.example", pager.getPushServer());
    }
}
