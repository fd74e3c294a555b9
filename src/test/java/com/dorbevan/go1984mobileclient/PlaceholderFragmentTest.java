/*
 * Tests of each pager page's WebView handling: what its WebViewClient shows on load and
 * certificate errors, and which JavaScript calls it sends to the page when a load finishes or the
 * activity's lifecycle changes. They also cover what the page's "Android" JavaScript interface
 * does in the app. Each test starts MainActivity over the two active servers from storeServers, so
 * page 0 is One, page 1 is Two, and tok-1 is the stored push token.
 */
package com.dorbevan.go1984mobileclient;

import static com.dorbevan.go1984mobileclient.MainActivityTest.app;
import static com.dorbevan.go1984mobileclient.MainActivityTest.asset;
import static com.dorbevan.go1984mobileclient.MainActivityTest.page;
import static com.dorbevan.go1984mobileclient.MainActivityTest.shownData;
import static com.dorbevan.go1984mobileclient.MainActivityTest.storeServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbevan.go1984mobileclient.ui.main.PlaceholderFragment;
import com.dorbevan.go1984mobileclient.ui.main.myViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaceholderFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView first;
    private WebView second;

    @Before
    public void setUp() {
        storeServers();
        // This token is what setPushToken and the page URLs are expected to carry.
        app().getSharedPreferences(MainActivityTest.PREFS, Context.MODE_PRIVATE).edit().putString("PushToken", "tok-1").commit();
    }

    /**
     * The controller is kept so a test can later drive pause, resume, stop and destroy.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(0);
        first = page(activity, 0);
        second = page(activity, 1);
    }

    /**
     * Advances the looper clock by millis so delayed posts run, then runs whatever has become due;
     * the tests pass 20, 1000 or 2000 to let each delayed JavaScript call through.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    private static String js(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * The page registers its fragment as the "Android" JavaScript interface, so calling it here
     * acts as the page's script would.
     */
    private static PlaceholderFragment bridge(WebView web) {
        return (PlaceholderFragment) shadowOf(web).getJavascriptInterface("Android");
    }

    @Test
    public void loadErrorShowsFailedPageOrDemoForShowcase() throws Exception {
        start(null);
        // The page shown depends on the failing URL: a stored server's URL gives failed.html, and
        // the showcase host gives demo.html.
        client(first).onReceivedError(first, -2, "host not found", "https://one.example:443/vue/index.html");
        assertEquals(asset("failed.html"), shownData(first));
        client(first).onReceivedError(first, -2, "host not found", "https://showcase.camhost.example/vue/index.html");
        assertEquals(asset("demo.html"), shownData(first));
    }

    /**
     * Records whether the client calls proceed or cancel, so the answer to the certificate prompt
     * can be checked.
     */
    static class Answer extends SslErrorHandler {
        String given;

        @Override
        public void proceed() {
            given = "proceed";
        }

        @Override
        public void cancel() {
            given = "cancel";
        }
    }

    @Test
    public void sslErrorIsShownAndPageRefused() {
        start(null);
        Answer answer = new Answer();
        // The dialog is expected even though a null SslError is passed.
        client(first).onReceivedSslError(first, answer, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notification_error_ssl_cert_invalid), shadowOf(dialog).getMessage().toString());
        // The positive button is hidden, so the only way out is cancel, which refuses the page.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("cancel", answer.given);
    }

    @Test
    public void finishedPagesTalkToServer() throws Exception {
        start(null);
        // A finished URL ending in /push makes the page send the stored token after a short delay.
        client(first).onPageFinished(first, "https://one.example:443/push");
        idle(20);
        assertEquals("javascript:setPushToken('tok-1');", js(first));

        // the first mobile page asks for an ad once and fetches the push token, which fails here
        client(first).onPageFinished(first, "https://one.example:443/vue/mobile");
        // Only the first mobile page load asks for an ad; the second load below, after
        // resetPushCounterOnServer, sends the counter reset instead.
        idle(2000);
        assertEquals("javascript:checkForAd();", js(first));
        bridge(first).resetPushCounterOnServer();
        client(first).onPageFinished(first, "https://one.example:443/vue/mobile");
        idle(2000);
        assertEquals("javascript:resetPushCounterFromExtern();", js(first));
        // The token fetch runs off the main thread, so the log is polled up to 100 times, 50 ms
        // apart, about 5 seconds in all.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("go1984HD").stream()
                .noneMatch(log -> log.msg.startsWith("Fetching FCM registration token failed")); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(ShadowLog.getLogsForTag("go1984HD").stream()
                .anyMatch(log -> log.msg.startsWith("Fetching FCM registration token failed")));

        // Page 1 is not the current page, so its finished load reports it as not visible.
        client(second).onPageFinished(second, "http://two.example:8080/vue/mobile");
        idle(1000);
        assertEquals("javascript:pageIsVisible(false);", js(second));
    }

    @Test
    public void startFromPushOpensCameraOnItsServerPageOnce() {
        start(new Intent(app(), MainActivity.class).putExtra("cam", "cam7").putExtra("server", "two.example"));
        myViewPager pager = activity.findViewById(R.id.view_pager);
        // When the app starts from a push, the first page skips the ad request.
        client(first).onPageFinished(first, "https://one.example:443/vue/mobile");
        idle(2000);
        assertNotEquals("javascript:checkForAd();", js(first));
        client(second).onPageFinished(second, "http://two.example:8080/vue/mobile");
        idle(1000);
        // When the push server's page finishes loading, the pager moves to that page, index 1, and
        // opens the camera named in the push.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("javascript:openSingleCameraByPush('cam7');", js(second));

        // Back on page 0, a second finish of page 1 must neither move the pager nor reopen the
        // camera, because the push is shown only once.
        pager.setCurrentItem(0);
        client(second).onPageFinished(second, "http://two.example:8080/vue/mobile");
        idle(1000);
        assertEquals(0, pager.getCurrentItem());
        assertNotEquals("javascript:openSingleCameraByPush('cam7');", js(second));
    }

    /**
     * Feeds a single ACTION_DOWN at (10, 10); myViewPager's onTouchEvent returns false while
     * paging is disabled.
     */
    private static boolean swipes(myViewPager pager) {
        long now = SystemClock.uptimeMillis();
        return pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void bridgeSwitchesSingleViewAndOpensServerList() {
        start(null);
        myViewPager pager = activity.findViewById(R.id.view_pager);
        // Turning single view on hides the dot indicator with alpha 0 and stops swiping; turning
        // it off restores both.
        bridge(first).setSingleViewisActive(true);
        idle(0);
        assertEquals(0f, activity.findViewById(R.id.spring_dots_indicator).getAlpha(), 0f);
        assertFalse(swipes(pager));
        bridge(first).setSingleViewisActive(false);
        idle(0);
        assertEquals(1f, activity.findViewById(R.id.spring_dots_indicator).getAlpha(), 0f);
        assertTrue(swipes(pager));

        // Only isServerPage(true) opens the server list.
        bridge(first).isServerPage(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge(first).isServerPage(true);
        assertEquals(ServerView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lifecycleReachesThePage() {
        start(null);
        // Resuming the activity sends the counter reset to the page.
        controller.pause().resume();
        assertEquals("javascript:resetPushCounterFromExtern();", js(first));

        ((myViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle(0);
        // Switching to page 1 tells each page its new visibility.
        assertEquals("javascript:pageIsVisible(false);", js(first));
        assertEquals("javascript:pageIsVisible(true);", js(second));

        // Destroying the activity logs the page out.
        controller.pause().stop().destroy();
        assertEquals("javascript:callLogout();", js(first));
    }
}
