/*
 * Launches MainActivity with the launcher intent, steps the pager through each page and prints its
 * title and the URL its WebView last loaded. It then returns to the first page and renders the
 * window into a PNG. Native graphics mode makes draw produce real pixels for that image.
 */
package com.dorbevan.go1984mobileclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dorbevan.go1984mobileclient.ui.main.myViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, prints each page's title and URL and saves the screen as
 * target/screen.png. Not part of the test run: start it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the activity starts with what the
        // manifest declares for launching.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        myViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Turning off smooth scrolling switches pages at once, and the idle lets each page
            // load before its WebView is read.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = MainActivityTest.page(activity, i);
            System.out.println("Page " + (i + 1) + ": " + pager.getAdapter().getPageTitle(i) + " -> " + shadowOf(web).getLastLoadedUrl());
        }
        // The pager goes back to page 0 so the saved screen shows the first page.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view, so it covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
