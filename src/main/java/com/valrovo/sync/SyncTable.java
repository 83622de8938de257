package com.valrovo.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/** A local table that the sync sends and updates; applyRemoteChange hands back a row it can't place yet. */
public interface SyncTable {

    int getParentTableType();

    int getTableType();

    String getTableName();

    /**
     * The rows go to the server as text arrays in column order, and the caller closes the cursor.
     */
    Cursor queryLocalChanges(SQLiteDatabase db);

    /**
     * null means the row was stored. A non-null result makes ConflictChecker try the row again
     * after the others.
     */
    JSONArray applyRemoteChange(JSONArray row, SQLiteDatabase db, int serverId, int version, int type, String param)
            throws JSONException;

    void deleteRemoteRows(SQLiteDatabase db, JSONArray rows);
}
