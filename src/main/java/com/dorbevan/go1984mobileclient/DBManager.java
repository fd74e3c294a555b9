/*
 * Wraps the HOST table of the local SQLite store as the app's list of go1984 servers, keyed by a
 * text UUID. A caller builds it with a Context and must call open() before any other method, since
 * every query uses the database handle that open() sets; close() is called when done. Each row
 * carries a row value that sets the list order: insert and update draw a random one, and
 * updateItemPosition writes the drag-and-drop index. Both fetch methods return a cursor already
 * moved to its first row, which the caller must close.
 */
package com.dorbevan.go1984mobileclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.UUID;

public class DBManager {

    private DatabaseHelper dbHelper;
    private Context context;
    private SQLiteDatabase database;

    public DBManager(Context c) {
        context = c;
    }

    /**
     * Builds the helper and opens a writable database, which creates or upgrades the schema on
     * first use. Returns itself so the call can be chained after the constructor.
     */
    public DBManager open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }


    // Löschen der Hostliste
    public void emptyDatabase(){
        // Removes every server row; the table and its schema stay.
        database.execSQL("DELETE FROM HOST");
    }

    // Wiederherstellen der Hostliste mit Standard-Server
    public void resetDatabase(){
        emptyDatabase();
        // Standard Server
        // Both default entries get fresh random UUIDs, so each reset yields new keys.
        insert(UUID.randomUUID().toString(),"DEV Server", "dev.server.example", "2983","USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER",true,true);
        insert(UUID.randomUUID().toString(),"Surveillance Intern", "intern.server.example", "8181","USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER",true,true);


    }


    // Insert with UUID, comment, host, port, username, password, ssl and active flag
    public long insert(String uuid, String comment, String host, String port, String username, String password, Boolean ssl, Boolean isActive) {
        // Returns the new rowid, or -1 if the insert fails, for example when the UUID is already
        // taken as primary key.
        ContentValues contentValue = new ContentValues();
        contentValue.put(DatabaseHelper._UUID, uuid);
        contentValue.put(DatabaseHelper.COMMENT, comment);
        contentValue.put(DatabaseHelper.HOST, host);
        contentValue.put(DatabaseHelper.PORT, port);
        contentValue.put(DatabaseHelper.USERNAME, username);
        contentValue.put(DatabaseHelper.PASSWORD, password);
        contentValue.put(DatabaseHelper.ISACTIVE,isActive);
        contentValue.put(DatabaseHelper.SSL,ssl);
        // Random position in [0, 1000), e.g. 0.42 gives 420.0, so a new server lands at a random
        // place in the row-ordered list.
        contentValue.put(DatabaseHelper.ROW,Math.random()*1000);
        return database.insert(DatabaseHelper.TABLE_NAME, null, contentValue);
    }

    // Fetch all active servers
    public Cursor fetchActive() {
        String[] columns = new String[] {"*"};
        // Booleans put into ContentValues are stored as 1 or 0, so the string "1" matches the
        // active servers.
        String[] intPar = new String[] {"1"};
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME, columns,DatabaseHelper.ISACTIVE+" = ?", intPar, null, null, "row asc");
        if (cursor != null) {
            // On an empty result moveToFirst returns false and the cursor stays usable; callers
            // check getCount.
            cursor.moveToFirst();
        }
        return cursor;
    }


    // Fetch all servers
    public Cursor fetch() {
        String[] columns = new String[] {"*"};
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME, columns,null, null, null, null, "row asc");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }


    // Manual Update of dataset
    public int update(String uuid, String comment, String host, String port, String username, String password, Boolean ssl,  Boolean isActive) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseHelper._UUID,uuid); // should not change..
        contentValues.put(DatabaseHelper.COMMENT, comment);
        contentValues.put(DatabaseHelper.HOST, host);
        contentValues.put(DatabaseHelper.PORT, port);
        contentValues.put(DatabaseHelper.USERNAME, username);
        contentValues.put(DatabaseHelper.PASSWORD, password);
        contentValues.put(DatabaseHelper.ISACTIVE,isActive);
        contentValues.put(DatabaseHelper.SSL,ssl);
        // The row value is drawn afresh here as in insert, so an edited server takes a new random
        // place in the order.
        contentValues.put(DatabaseHelper.ROW,Math.random()*1000);
        // Returns the number of rows changed, which is 0 when no server has this UUID.
        return database.update(DatabaseHelper.TABLE_NAME, contentValues, DatabaseHelper._UUID + " = ?", new String[] {String.valueOf(uuid)});
    }

    // Update row position value after change via drag&drop
    public void updateItemPosition(String uuid, int newRow) {

        ContentValues contentValue = new ContentValues();
        // The column has integer affinity, so SQLite stores the string "3" as the integer 3 and it
        // sorts with the other row values.
        contentValue.put(DatabaseHelper.ROW, String.valueOf(newRow));
        int i = database.update(DatabaseHelper.TABLE_NAME, contentValue, DatabaseHelper._UUID + " = ?", new String[] {String.valueOf(uuid)});
        Log.e("go1984 Mobile","for ID -> "+uuid+" To Row->"+String.valueOf(newRow)+"Insert Result="+String.valueOf(i));
    }

    // Delete item by given UUID
    public void delete(String uuid) {
        database.delete(DatabaseHelper.TABLE_NAME, DatabaseHelper._UUID + "=?", new String[] {String.valueOf(uuid)});
    }

    // Delete demo server
    public void deleteDemo(){
        // Matches by host name, not UUID, so it removes every row with this demo address,
        // including the one MainActivity inserts on first launch.
        database.delete(DatabaseHelper.TABLE_NAME, "host='demo.server.example'", null);
    }


}
