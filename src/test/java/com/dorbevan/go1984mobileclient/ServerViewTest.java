/*
 * Robolectric tests of the server list screen: the tests fill the database through storeServers,
 * start ServerView with its main looper drained, then drive the list, buttons, drag events or
 * reset dialog. They check both the rows the adapter renders and what DBManager.fetch returns. The
 * test's own DBManager is opened on the application context in setUp, so it sees the servers the
 * activity stores. ExitTrap is installed before and removed after each test, so the reset path can
 * be checked for a process exit.
 */
package com.dorbevan.go1984mobileclient;

import static com.dorbevan.go1984mobileclient.MainActivityTest.storeServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbevan.go1984mobileclient.ui.main.SectionsPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerViewTest {

    /**
     * The reset test reads its exits counter and wraps the confirming click in expectRebirth;
     * removing it in tearDown keeps it from staying installed for later tests.
     */
    private ExitTrap exitTrap;
    private DBManager db;

    @Before
    public void setUp() {
        db = new DBManager(RuntimeEnvironment.getApplication()).open();
        exitTrap = ExitTrap.install();
    }

    @After
    public void tearDown() {
        exitTrap.remove();
    }

    /**
     * setup() takes the activity through create, start and resume, and idling the main looper
     * afterwards runs any work posted during that, so the list is filled before a test reads it.
     */
    private ServerView start() {
        ServerView view = Robolectric.buildActivity(ServerView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Passing null as convertView makes the adapter build a fresh row, so the text comes from the
     * adapter's data rather than from a recycled view.
     */
    private static String shown(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEveryServerInRowOrder() {
        // With nothing stored yet, the list starts empty.
        assertEquals(0, ((ListView) start().findViewById(R.id.serverList)).getCount());

        // A second activity is started after storing, so the list is loaded from the filled
        // database rather than refreshed.
        storeServers();
        ListView list = start().findViewById(R.id.serverList);
        assertEquals(3, list.getCount());
        assertEquals("One", shown(list, 0, R.id.comment));
        assertEquals("one.example", shown(list, 0, R.id.host));
        assertEquals("Off", shown(list, 1, R.id.comment));
        assertEquals("Two", shown(list, 2, R.id.comment));
    }

    @Test
    public void tapEditsServerAndAddStartsNewOne() {
        storeServers();
        ServerView view = start();
        ListView list = view.findViewById(R.id.serverList);
        // Row 1 is the server commented "Off", whose id is "off".
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent edit = shadowOf(view).getNextStartedActivity();
        assertEquals(ServerEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("off", edit.getStringExtra("id"));
        // Building ServerEdit from the same intent checks that the id extra is enough for the form
        // to load that server's fields.
        ServerEdit form = Robolectric.buildActivity(ServerEdit.class, edit).setup().get();
        assertEquals("Off", ((TextView) form.findViewById(R.id.comment)).getText().toString());

        view.findViewById(R.id.btn_add).performClick();
        Intent add = shadowOf(view).getNextStartedActivity();
        assertEquals(ServerEdit.class.getName(), add.getComponent().getClassName());
        // Without an id extra, ServerEdit is started for a new server.
        assertFalse(add.hasExtra("id"));
    }

    @Test
    public void dragAndDropMovesServer() {
        storeServers();
        ServerView view = start();
        ListView list = view.findViewById(R.id.serverList);
        // A long click on row 0 ("One") starts the drag.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        View target = list.getChildAt(2);
        // The drop point lies just inside the left edge and halfway down row 2, so "One" lands on
        // the last row's slot.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(target.getLeft() + 1).setY(target.getTop() + target.getHeight() / 2f).build();
        // DRAG_STARTED is sent before the drop, in the order the framework uses during a real
        // drag.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        list.dispatchDragEvent(drop);

        // Moving row 0 to row 2 shifts the others up: One, Off, Two becomes Off, Two, One.
        assertEquals("Off", shown(list, 0, R.id.comment));
        assertEquals("Two", shown(list, 1, R.id.comment));
        assertEquals("One", shown(list, 2, R.id.comment));
        Cursor c = db.fetch();
        // The cursor is read without moveToFirst, so this relies on fetch returning it already on
        // its first row.
        assertEquals("off", c.getString(c.getColumnIndex("_id")));
        // the pager of the next start takes the active ones in the new order
        SectionsPagerAdapter pages = new SectionsPagerAdapter(view, view.getSupportFragmentManager());
        // "Off" has no page, so of the new order Off, Two, One only Two and One remain, as pages 0
        // and 1.
        assertEquals("Two", pages.getPageTitle(0));
        assertEquals("One", pages.getPageTitle(1));
    }

    @Test
    public void resetAsksThenRestoresStandardServers() {
        storeServers();
        ServerView view = start();
        view.findViewById(R.id.btn_reset).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so all three rows stay and no exit is counted.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, db.fetch().getCount());
        assertEquals(0, exitTrap.exits.get());

        view.findViewById(R.id.btn_reset).performClick();
        // Confirming the reset inside expectRebirth lets the exit it triggers be caught.
        exitTrap.expectRebirth(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        Cursor c = db.fetch();
        assertEquals(2, c.getCount());
        String hosts = "";
        // Each host is followed by a space, so contains can find both hosts in one string whatever
        // their order.
        for (; !c.isAfterLast(); c.moveToNext()) hosts += c.getString(c.getColumnIndex("host")) + " ";
        assertEquals(true, hosts.contains("dev.server.example") && hosts.contains("intern.server.example"));
    }
}
