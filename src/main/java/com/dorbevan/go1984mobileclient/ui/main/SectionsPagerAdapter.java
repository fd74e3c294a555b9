/*
 * Creates one pager page per active server row. The constructor reads each row's comment column as
 * the tab title and its host once, and getItem builds a PlaceholderFragment with the 1-based
 * position and the host at that index.
 */
package com.dorbevan.go1984mobileclient.ui.main;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dorbevan.go1984mobileclient.DBManager;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private String[] TAB_TITLES = null;

    private String[] go1984HOSTS = null;

    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;

        DBManager db = new DBManager(mContext);
        db.open();
        Cursor cursor = db.fetchActive();

        TAB_TITLES = new String[cursor.getCount()];
        go1984HOSTS = new String[cursor.getCount()];

        // Each pass reads the cursor's current row and then advances, which assumes fetchActive
        // leaves the cursor on its first row.
        for (int i=0; i<cursor.getCount();i++) {
            TAB_TITLES[i] = cursor.getString(cursor.getColumnIndex("comment"));
            go1984HOSTS[i] = cursor.getString(cursor.getColumnIndex("host"));

            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return PlaceholderFragment.newInstance(position + 1, go1984HOSTS[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TAB_TITLES[position];
    }

    @Override
    public int getCount() {
        // Zero active servers gives zero pages.
        return go1984HOSTS.length;
    }
}
