/*
 * Each pager page shows one configured server's web interface in a WebView, loaded from a URL
 * built from the active-server row at position section number minus one. The page calls back into
 * this fragment through the JavaScript interface named "Android" to toggle paging or open the
 * server view. The fragment calls page functions through evaluateJavascript on resume, visibility
 * change and destroy. When a page finishes loading, the WebViewClient refreshes the push token,
 * hands the stored token to push pages, requests an ad check on the first page, and jumps to the
 * page and camera of a pending push kept on the shared view pager. The token is shared state:
 * getPushToken writes it under "PushToken" in shared preferences, and the URL builder and the
 * push-page handler read it back.
 */
package com.dorbevan.go1984mobileclient.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dorbevan.go1984mobileclient.DBManager;
import com.dorbevan.go1984mobileclient.R;
import com.dorbevan.go1984mobileclient.ServerView;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A placeholder fragment containing a simple view.
 */
public class PlaceholderFragment extends Fragment {

    /**
     * Argument key for the 1-based page position; it picks the database row (position minus one)
     * and the pager index to jump to.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String PREFS_NAME = "go1984MobilePrefs";
    /**
     * This key stores the server host passed to newInstance, which is later compared with the
     * pending push server.
     */
    private static final String TITLE = "title";

    private static final String REGISTRATION_KEY = "c2dm";

    private PageViewModel pageViewModel;
    /**
     * Only the first-page branch in onPageFinished sets this flag. Later pages check it but never
     * set it, so their delayed pageIsVisible(false) runs on every matching load.
     */
    private boolean adRequested = false;

    /**
     * Null until onCreateView runs, so methods that can run earlier check it before calling into
     * the page.
     */
    WebView webview = null;
    /**
     * Found in onCreateView and shared by all pages; besides paging, it carries the pending push
     * camera, its server and a shown flag.
     */
    public myViewPager viewPager = null;
    public SpringDotsIndicator springDotsIndicator = null;


    /**
     * True on television or leanback devices; this switches dt to "ft" and al to "4" in the URL,
     * and skips the token refresh in onPageFinished.
     */
    private boolean isDirectToTV() {

        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) || getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        }

        return false;
    }

    /**
     * The index is 1-based; the host is stored under the TITLE key.
     */
    public static PlaceholderFragment newInstance(int index, String go1984Host) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        bundle.putString(TITLE, go1984Host);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();

        // reset the alert count on the server whenever this fragment is resumed
        resetPushCounterOnServer();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();

        // clear resources on server
        webview.evaluateJavascript("javascript:callLogout();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if(s != null && s.length() != 0 && s.equals("null")== false){
                }

            }
        });
    }

    /**
     * Public so code outside the fragment can trigger it as well as onResume. It does nothing
     * before the WebView exists.
     */
    public void resetPushCounterOnServer(){
        if(webview != null) {
            webview.evaluateJavascript("javascript:resetPushCounterFromExtern();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // evaluateJavascript reports a JSON-encoded result, and a function returning
                    // nothing yields the string "null", so only real values are logged.
                    if (s != null && s.length() != 0 && s.equals("null") == false) {
                        Log.e("go1984 Mobile",s);
                    }

                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(webview != null) {
            String show = "false";

            if (isVisibleToUser) {
                show  = "true";
            }

            webview.evaluateJavascript("javascript:pageIsVisible("+show+");", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (s != null && s.length() != 0 && s.equals("null") == false) {
                        Log.e("go1984 Mobile",s);
                    }

                }
            });
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, so each page holds its own index and server.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Defaults to page 1 with no server when no arguments were set.
        int index = 1;
        String go1984Host = null;

        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
            go1984Host = getArguments().getString(TITLE);
        }

        pageViewModel.setIndex(index);
        pageViewModel.setServer(go1984Host);

        // Looked up in the activity layout and may be null, which setSingleViewisActive checks.
        springDotsIndicator = getActivity().findViewById(R.id.spring_dots_indicator);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.tv_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hides the dots indicator and disables paging while a camera is shown in single view.
     */
    @JavascriptInterface
    public void setSingleViewisActive(final boolean isAnyCamInSingleView) {

        // the page calls this on its own thread: the views change on the UI thread
        this.viewPager.post(new Runnable() {
            public void run() {
                // Alpha hides the indicator while it keeps its place in the layout, so the pager
                // does not move when it returns.
                if(springDotsIndicator != null) {
                    if (isAnyCamInSingleView) {
                        springDotsIndicator.setAlpha(0.0f);
                    } else {
                        springDotsIndicator.setAlpha(1.0f);
                    }
                }

                // Swiping is turned off while any camera is in single view and back on when none
                // is.
                viewPager.setPagingEnabled(!isAnyCamInSingleView);
            }
        });

    }

    /**
     * Called from the page; true starts the ServerView activity, while false does nothing.
     */
    @JavascriptInterface
    public void isServerPage(boolean serverPage) {

        if(serverPage) {
            Intent mainServerIntent = new Intent(getActivity(), ServerView.class);
            startActivity(mainServerIntent); // open the server view
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_main, container, false);
        webview = root.findViewById(R.id.section_webview);
        // Searched from the container, so the container must be the pager or contain it;
        // ViewGroup.findViewById also matches the view it is called on.
        viewPager = container.findViewById(R.id.view_pager);

        // Initialize cloud messaging
        FirebaseApp.initializeApp(getContext());

        // configure webview
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Only methods marked @JavascriptInterface are reachable from the page as
        // Android.name(...).
        this.webview.addJavascriptInterface(this,"Android"); // use class as global scope for js
        webview.setBackgroundColor(Color.BLACK);
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        webview.setWebViewClient(new WebViewClient() {

            // Shows the invalid-certificate message; its only button cancels the pending request
            // through the handler.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed load whose URL contains the showcase host shows the bundled demo page;
                // any other failure shows failed.html.
                if(failingUrl.contains("showcase.camhost.example")) {
                    showHTMLDemoLoad(view);
                } else showHTMLError(view);
            }

            public void onPageFinished(WebView view, String url) {

                // check if we need to offer a vast ad request
                int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
                // indexOf greater than zero just means "/mobile" appears after the first
                // character, as it does in any absolute URL. The refreshed token is stored for
                // later loads and is not used by this one.
                if(url.indexOf("/mobile") > 0 && !isDirectToTV()) {
                    // refresh the push token
                    getPushToken();
                }

                // Pages whose URL contains "/push" get the stored token 20 ms later; it is an
                // empty string if none was stored yet.
                if(url.indexOf("/push") > 0) {

                    // pass the stored token to the page after a short delay
                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {

                            // Load the token and pass it to the Server
                            String FCMToken = getActivity().getSharedPreferences("com.dorbevan.go1984mobileclient.app", Context.MODE_PRIVATE)
                                    .getString("PushToken", "");
                            // The token is placed inside single quotes in a JavaScript call, and
                            // no result callback is needed.
                            webview.evaluateJavascript("javascript:setPushToken('"+FCMToken+"');", null);
                        }
                    }, 20);
                }

                // Runs for the first page only, when no push is pending and no ad check was
                // requested before. It then calls checkForAd two seconds later.
                if(sectionNumber == 1 && viewPager.getPushCam() == null && !adRequested && url.indexOf("/mobile") > 0){
                    adRequested = true;



                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            webview.evaluateJavascript("javascript:checkForAd();", null);
                        }
                    }, 2000);

                }else
                if(sectionNumber > 1 && !adRequested && url.indexOf("/mobile") > 0) {

                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            webview.evaluateJavascript("javascript:pageIsVisible(false);", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    if (s != null && s.length() != 0 && s.equals("null") == false) {
                                        Log.e("go1984 Mobile",s);
                                    }

                                }
                            });
                        }
                    }, 1000);


                }

                // Handles a pending push whose server matches this page's host, once per push. The
                // flag is set before the delayed work so reloads and other pages do not repeat it.
                // For example, a push for the host of section 3 switches the pager to item 2 and
                // opens the camera there.
                if(viewPager.getPushCam() != null  && viewPager.getPushServer().equalsIgnoreCase(getArguments().getString(TITLE)) && viewPager.getPushAlreadyShown() == false && url.indexOf("/mobile") > 0){

                    viewPager.setPushAlreadyShown(true);
                    // we need to switch to correct page
                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            // Converts the 1-based section number to the pager's 0-based item
                            // index.
                            int index = getArguments().getInt(ARG_SECTION_NUMBER)-1;

                            viewPager.setCurrentItem(index, true);
                            Log.e("go1984 Mobile",  "Switch to Page : " + index);

                            webview.evaluateJavascript("javascript:openSingleCameraByPush('"+viewPager.getPushCam()+"');", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    if(s != null && s.length() != 0 && s.equals("null")== false){
                                    }

                                }
                            });
                        }
                    }, 1000);

                }
            }
        });

        DBManager db = new DBManager(getContext());
        db.open();
        Cursor cursor = db.fetchActive();

        // Rows are read in fetchActive order, as in SectionsPagerAdapter, so section 2 reads row
        // 1.
        cursor.moveToPosition(getArguments().getInt(ARG_SECTION_NUMBER)-1);


        String host = cursor.getString(cursor.getColumnIndex("host"));
        String comment = cursor.getString(cursor.getColumnIndex("comment"));
        int port = cursor.getInt(cursor.getColumnIndex("port"));
        String user = cursor.getString(cursor.getColumnIndex("username"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        // A value of 1 selects https; any other value keeps http.
        int SSL = cursor.getInt(cursor.getColumnIndex("ssl"));

        cursor.close();
        db.close();

        // load demo page as placeholder until valid server connection
        showHTMLDemoLoad(webview);


        String protocol = "http";
        if(SSL == 1) protocol = "https";
        String dt = "Android";
        // The default al value is "2"; TV devices switch it to "4" below.
        String alert = "2";
        if(isDirectToTV()){
            alert = "4";
            dt="ft";
        }

        // The token may be empty on first launch, before getPushToken has stored one.
        String token = getActivity().getSharedPreferences("com.dorbevan.go1984mobileclient.app", Context.MODE_PRIVATE)
                .getString("PushToken", "");

        // var dt contains "Android" or "ft" (TV devices)
        // var puid contains the push token
        // var be contains user name
        // var ke contains password
        // var al contains 2, or 4 on TV devices
        // var sn contains server name

        String url = String.format("%1$s://%2$s:%3$s/vue/index.html?be=%4$s&ke=%5$s&dt=%6$s&al=%7$s&sn=%8$s&puid=%9$s", protocol, host, port, Uri.encode(user), Uri.encode(password), dt,alert, Uri.encode(comment), token);
        // The log holds only the protocol, host and port, not the query with the credentials.
        Log.v("go1984HD", protocol + "://" + host + ":" + port);
        webview.loadUrl(url);


        return root;
    }

    /**
     * Asynchronous: on success the token replaces "PushToken" in the same preferences file the URL
     * builder reads, and on failure the stored value is left unchanged. The application context is
     * taken before the call, so the listener does not call getActivity().
     */
    private void getPushToken(){
        final Context app = getActivity().getApplicationContext();
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e("go1984HD", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Store Token in App Shared Preferences (needed when loading main html)
                        SharedPreferences pref = app.getSharedPreferences("com.dorbevan.go1984mobileclient.app", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("PushToken",token);
                        editor.apply();
                    }
                });

    }

    /**
     * Base64 encoding keeps characters such as '#' or '%' in the HTML from being read as URL
     * syntax by loadData.
     */
    private void showHTMLDemoLoad(@NonNull WebView webview) {
        String page = LoadData("demo.html");
        webview.loadData(Base64.encodeToString(page.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
    }

    private void showHTMLError(@NonNull WebView webview) {
        String page = LoadData("failed.html");
        webview.loadData(Base64.encodeToString(page.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the platform
     * default charset. If an IOException occurs, it logs the error and returns "", so the caller
     * loads an empty page.
     */
    public String LoadData(String inFile) {
        String tContents = "";

        try {
            InputStream stream = getContext().getAssets().open(inFile);

            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            tContents = new String(buffer);
        } catch (IOException e) {

            Log.println(Log.ERROR, "ERROR", e.getLocalizedMessage());
        }

        return tContents;
    }
}
