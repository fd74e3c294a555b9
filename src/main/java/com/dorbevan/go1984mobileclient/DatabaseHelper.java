/*
 * Defines the SQLite file and the HOST table schema that DBManager reads and writes through the
 * column-name constants here. SQLiteOpenHelper calls onCreate when the file is new and onUpgrade
 * when DB_VERSION is above the stored version.
 */
package com.dorbevan.go1984mobileclient;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "HOST.DB";
    /**
     * Raising this number makes the next open run onUpgrade, which drops all saved servers.
     */
    static final int DB_VERSION = 8;

    public static final String TABLE_NAME = "HOST";

    private static final String CREATE_TABLE = "CREATE TABLE \"" + TABLE_NAME + "\" ("
            + "\"comment\" TEXT, "
            + "\"host\" TEXT, "
            + "\"_id\" TEXT PRIMARY KEY, "
            + "\"isActive\" BOOLEAN, "
            + "\"password\" TEXT, "
            + "\"port\" SMALLINT, "
            + "\"username\" TEXT, "
            + "\"row\" SMALLINT, "
            + "\"ssl\" BOOLEAN"
            + ");";

    /**
     * Each constant must match a column name in CREATE_TABLE exactly, as DBManager builds its
     * queries and values from them.
     */
    public static final String COMMENT = "comment";
    public static final String HOST = "host";
    public static final String ISACTIVE = "isActive";
    public static final String PASSWORD = "password";
    public static final String PORT = "port";
    public static final String USERNAME = "username";
    public static final String _UUID = "_id";
    public static final String ROW = "row";
    public static final String SSL = "ssl";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: every upgrade, from any old version, discards the table and its rows
        // before recreating it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

}
