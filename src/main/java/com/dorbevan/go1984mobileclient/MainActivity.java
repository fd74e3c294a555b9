package com.dorbevan.go1984mobileclient;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dorbevan.go1984mobileclient.ui.main.SectionsPagerAdapter;
import com.dorbevan.go1984mobileclient.ui.main.myViewPager;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

/**
 * Main entry screen: seeds a demo server on the first start, builds the camera pager, and passes
 * on camera and server from a tapped push notification.
 */
public class MainActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if it's the first start / relaunch
        SharedPreferences settings = getSharedPreferences("com.dorbevan.go1984mobileclient.app",MODE_PRIVATE);
        // This reads the flag before it is cleared below, so isFirstLaunch is true only on the very
        // first start.
        boolean isFirstLaunch = settings.getBoolean("FirstLaunch", true);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FirstLaunch", false );
        editor.apply();

        // Database check if there is any host set or show server-settings on first launch
        DBManager db = new DBManager(getApplicationContext());
        db.open();
        Cursor cursor = db.fetchActive();
        // The demo host is added only on first launch when no active host exists. Its fixed id
        // "999" means a second insert would break the primary key.
        if ((cursor.getCount()==0)&&(isFirstLaunch)){
            db.insert("999", "Demo go1984","demo.server.example","1983","USERNAME_PLACEHOLDER","PASSWORD_PLACEHOLDER",true,true);
            cursor.close();
            cursor = db.fetchActive();
        }

        // Initiate graphical stuff
        setContentView(R.layout.activity_main);
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        myViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        SpringDotsIndicator springDotsIndicator = findViewById(R.id.spring_dots_indicator);
        springDotsIndicator.setViewPager(viewPager);

        // Opens the server settings when there is still no active host, which is only possible
        // after the first launch.
        if (cursor.getCount()==0){ Intent myIntent = new Intent(this, ServerView.class);startActivity(myIntent);}
        cursor.close();
        db.close();

        // Check if this activity start was done by a push message / notification
        String pushCam=null;
        String pushServer=null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                pushCam= null;
            } else {
                pushCam= extras.getString("cam");
                pushServer= extras.getString("server");
            }
        } else {
            // After recreation, the push values come from the saved state instead of the launch
            // intent.
            pushCam= (String) savedInstanceState.getSerializable("cam");
            pushServer= (String) savedInstanceState.getSerializable("server");
        }
        if (pushCam!=null){
            viewPager.setPushCam(pushCam);
            viewPager.setPushServer(pushServer);
        }

        Log.e("go1984 Mobile","pushServer => "+pushServer);
        Log.e("go1984 Mobile","pushCam => "+pushCam);

        resetBadgeCounterOfPushMessages();

    }


    // Reset the badge counter after user already has seen the shown messsage.
    private void resetBadgeCounterOfPushMessages(){

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's notifications, which also resets the launcher badge, on API 23
        // and up only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (manager != null) {
                manager.cancelAll();
            }
        }



    }

}
