/*
 * Syncs the notes_labels table (type 6), whose rows link a label (type 5) to a note (type 1).
 * Links are uploaded only once both ends have server ids. Incoming links are stored only when both
 * ends map to local rows. Deletions go by server id, and VersionRegistry does every id mapping.
 */
package com.valrovo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class NotesLabelsSyncTable implements SyncTable {

    private String tableName = "notes_labels";

    @Override
    public final int getParentTableType() {
        return -1;
    }

    @Override
    public final int getTableType() {
        return 6;
    }

    @Override
    public final String getTableName() {
        return tableName;
    }

    @Override
    public final Cursor queryLocalChanges(SQLiteDatabase db) {
        // The columns are modified, queryVersion 1, version, the server id or negated local id,
        // the label server id and the note server id. The second part adds deletions (modified =
        // 2) with null ends.
        return db.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), " +
                "v2.server_id, v3.server_id from " + tableName + " h " +
                "left join versions v on h._id = v.id and v.table_type = 6 " +
                "inner join versions v2 on h.label_id = v2.id and v2.table_type = 5 and v2.server_id is not null " +
                "inner join versions v3 on h.note_id = v3.id and v3.table_type = 1 and v3.server_id is not null " +
                "where v.modified > 0 or v.version is null union all " +
                "select 2, 1, version, " +
                " ifnull(server_id, -1 * id), null, null from versions where modified = 2 and table_type = 6", null);
    }

    @Override
    public final JSONArray applyRemoteChange(JSONArray row, SQLiteDatabase db, int serverId, int version, int type, String param) throws JSONException {
        // Row index 0 is the label's server id and index 1 is the note's; a null becomes -1 before
        // the lookup.
        ContentValues values = new ContentValues();

        int remoteId = row.isNull(0) ? -1 : row.getInt(0);
        int localId = VersionRegistry.getLocalId(remoteId, 5, db);
        // When either end is unknown locally, the row is dropped and null is returned, unlike
        // labels, which hand the row back.
        if (localId != -1) {
            values.put("label_id", localId);

            remoteId = row.isNull(1) ? -1 : row.getInt(1);
            localId = VersionRegistry.getLocalId(remoteId, 1, db);
            if (localId != -1) {
                values.put("note_id", localId);
                int id = VersionRegistry.getLocalId(serverId, 6, db);
                if (id == -1) {
                    if (!ConflictChecker.hasConflict(type, param, serverId, 6, version, tableName)) {
                        // The new row id from insert is recorded as the local id for this server
                        // id.
                        VersionRegistry.insertVersion(6, db.insert(tableName, null, values), serverId, version);
                    }
                } else {
                    db.update(tableName, values, "_id = " + id, null);
                }
            }
        }
        return null;
    }

    @Override
    public final void deleteRemoteRows(SQLiteDatabase db, JSONArray rows) {
        // Entries that are not ints are logged and skipped.
        for (int i = 0; i < rows.length(); i++) {
            try {
                int serverId = rows.getInt(i);
                int id = VersionRegistry.getLocalId(serverId, 6, db);
                db.execSQL("delete from " + tableName + " where _id = " + id);
                VersionRegistry.removeVersion(serverId, 6);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
