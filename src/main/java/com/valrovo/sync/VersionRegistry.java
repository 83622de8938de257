/*
 * Reads and writes the versions table, which pairs a local row id with a server id per table type,
 * along with the server version and a modified flag. Each method except getLocalId reaches the
 * database through DatabaseHelper on the application context.
 */
package com.valrovo.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.db.DatabaseHelper;

/** The versions table: which local row each server id of a table type stands for. */
final class VersionRegistry {

    private VersionRegistry() {
    }

    static int getLocalId(int serverId, int tableType, SQLiteDatabase db) {
        Cursor c = db.rawQuery("select id from versions where server_id = ? and table_type = ?",
                new String[]{String.valueOf(serverId), String.valueOf(tableType)});
        try {
            // Gives the first match's local id, or -1 when the server id has no pairing.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    static void insertVersion(int tableType, long localId, int serverId, int version) {
        // modified 0 marks the row as in step with the server; the tests mark local edits with 1
        // and deletions with 2.
        database().execSQL("insert into versions (id, table_type, server_id, version, modified) values (?, ?, ?, ?, 0)",
                new Object[]{localId, tableType, serverId, version});
    }

    static void removeVersion(int serverId, int tableType) {
        // Only the pairing goes; the local row is left to the caller.
        database().execSQL("delete from versions where server_id = ? and table_type = ?", new Object[]{serverId, tableType});
    }

    static SQLiteDatabase database() {
        // Fetched on each call, so a helper rebuilt for a new application context is picked up.
        return DatabaseHelper.getInstance(MyApplication.appContext).getDatabase();
    }
}
