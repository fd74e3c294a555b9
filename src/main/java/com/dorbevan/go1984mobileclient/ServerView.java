package com.dorbevan.go1984mobileclient;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every stored server in its row order. A tap edits a server, a long press drags it to
 * another place, and the buttons add a server or restore the standard list.
 */
public class ServerView extends AppCompatActivity {

    private DBManager db;
    private SimpleCursorAdapter adapter;
    private ListView serverList;
    // Position of the server picked up by a long press, -1 while nothing is dragged
    private int dragPosition = -1;

    /**
     * The two arrays pair up by index: the "comment" column fills R.id.comment and "host" fills
     * R.id.host, so both must keep the same length and order.
     */
    final String[] from = new String[] { "comment", "host" };
    final int[] to = new int[] { R.id.comment, R.id.host };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Server");
        setContentView(R.layout.server_view);

        db = new DBManager(this);
        db.open();

        serverList = findViewById(R.id.serverList);
        // With flags 0 the adapter never requeries by itself, so the list changes only when
        // moveServer hands it a new cursor.
        adapter = new SimpleCursorAdapter(this, R.layout.server_row, db.fetch(), from, to, 0);
        serverList.setAdapter(adapter);

        // Edit the tapped server; its UUID is the text _id column
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // getItem moves the adapter's shared cursor to this row, so the id is read before
                // anything else moves it.
                Cursor c = (Cursor) adapter.getItem(position);
                Intent editIntent = new Intent(ServerView.this, ServerEdit.class);
                // The id is read as a string from the cursor rather than taken from rowId, which
                // the adapter hands over as a long.
                editIntent.putExtra("id", c.getString(c.getColumnIndex("_id")));
                startActivity(editIntent);
            }
        });

        // Drag & drop: pick up the server on a long press, drop it on another's place
        serverList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
                dragPosition = position;
                // The clip text is only a payload for the drag; the drop reads dragPosition, not
                // the clip.
                view.startDrag(ClipData.newPlainText("server", String.valueOf(position)), new View.DragShadowBuilder(view), null, 0);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        serverList.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                // Only a drop acts. Every event still returns true, because a view that answers
                // false to the drag start gets no further events, including the drop.
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    // Coordinates are relative to the list because the listener sits on it; a drop
                    // between rows or below the last one gives INVALID_POSITION and moves nothing.
                    int target = serverList.pointToPosition((int) event.getX(), (int) event.getY());
                    if (dragPosition >= 0 && target != AdapterView.INVALID_POSITION && target != dragPosition) {
                        moveServer(dragPosition, target);
                    }
                    // Cleared after every drop, so a later drop without a new long press moves
                    // nothing.
                    dragPosition = -1;
                }
                return true;
            }
        });

        Button addBtn = findViewById(R.id.btn_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an "id" extra, ServerEdit opens an empty form for a new server.
                startActivity(new Intent(ServerView.this, ServerEdit.class));
            }
        });

        Button resetBtn = findViewById(R.id.btn_reset);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// Reset abfragen, Standard-Server wiederherstellen und neu starten
                new AlertDialog.Builder(ServerView.this)
                    .setTitle(R.string.Reset)
                    .setMessage(R.string.Sure)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            db.resetDatabase();
                            // triggerRebirth ends with a process exit, so nothing after it runs.
                            ServerEdit.triggerRebirth(getApplicationContext());
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            }
        });
    }

    // Writes the new order of all servers as their row values and shows it
    private void moveServer(int fromPosition, int toPosition) {
        Cursor c = adapter.getCursor();
        List<String> ids = new ArrayList<>();
        // Starts with moveToFirst because getItem may have left the cursor on any row.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.add(c.getString(c.getColumnIndex("_id")));
        }
        // Remove first, then insert at the target: [a,b,c,d] moved from 0 to 2 gives [b,c,a,d], so
        // a ends on the drop row. The target is at most size-1, which is still a valid insert
        // index after the removal.
        ids.add(toPosition, ids.remove(fromPosition));
        for (int i = 0; i < ids.size(); i++) {
            // Every row is rewritten with 0..n-1, so positions stay dense with no gaps or
            // duplicates.
            db.updateItemPosition(ids.get(i), i);
        }
        // changeCursor closes the old cursor and shows the new order.
        adapter.changeCursor(db.fetch());
    }
}
