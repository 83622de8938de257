/*
 * Opens reader.db at version 1 through SQLiteOpenHelper and creates every SCHEMA table on first
 * open. getInstance keeps a single helper, rebuilt when the caller's application context is not
 * the held one, and getDatabase opens the writable database on demand.
 */
package com.valrovo.reader.engine.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Columns given no type, such as title or date, have no affinity, so SQLite stores their
     * values as given.
     */
    private static final String[] SCHEMA = {
            "create table notes (_id integer primary key, date, last_modified_date, title, body, _order integer, " +
                    "title_normalized, body_normalized)",
            "create table labels (_id integer primary key, name, date, _order integer, parent_id integer default 0)",
            "create table notes_labels (_id integer primary key, label_id integer, note_id integer)",
            "create table highlight (_id integer primary key)",
            "create table last_search (_id integer primary key)",
            "create table fav_books (_id integer primary key)",
            "create table books (_id integer primary key, pic_path)",
            "create table versions (id integer, table_type integer, server_id integer, version integer, " +
                    "modified integer default 0)",
            "create table logs (_id integer primary key, date, message)"};

    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "reader.db", null, 1);
        this.context = context;
    }

    /** One helper per application context. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // A new application context, as a test runner gives each test, closes the old helper and
        // builds a fresh one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // The first call opens the file and runs onCreate; later calls return the cached open
        // database.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // execSQL runs one statement per call, hence one string per table; SQLiteOpenHelper wraps
        // onCreate in a transaction, so a failing statement rolls all of them back.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
