package com.dorbevan.go1984mobileclient.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The camera pager: swiping can be turned off while a camera is shown in single view, and it
 * carries the camera and server of the push message the app was started from.
 */
public class myViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    /**
     * Both push fields stay null when the app was not started from a push message.
     */
    private String pushCam = null;
    private String pushServer = null;
    /**
     * Marks the push camera as already opened, so that it is opened only once per start.
     */
    private boolean pushAlreadyShown = false;

    public myViewPager(Context context) {
        super(context);
    }

    public myViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both touch paths are blocked. Without this one the pager would still scroll itself;
        // without the intercept below it would take drags away from the page. A false flag skips
        // super entirely.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public String getPushCam() {
        return pushCam;
    }

    public void setPushCam(String pushCam) {
        this.pushCam = pushCam;
    }

    public String getPushServer() {
        return pushServer;
    }

    public void setPushServer(String pushServer) {
        this.pushServer = pushServer;
    }

    public boolean getPushAlreadyShown() {
        return pushAlreadyShown;
    }

    public void setPushAlreadyShown(boolean alreadyShown) {
        pushAlreadyShown = alreadyShown;
    }
}
