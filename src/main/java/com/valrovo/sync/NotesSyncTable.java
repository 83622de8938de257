/*
 * Syncs the notes table (type 1). queryLocalChanges returns changed or unversioned notes plus
 * deletions. applyRemoteChange inserts or updates a note from a server row and fills its
 * normalized search columns. deleteRemoteRows removes notes by server id through VersionRegistry.
 */
package com.valrovo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.text.TextNormalizer;

import org.json.JSONArray;
import org.json.JSONException;

public class NotesSyncTable implements SyncTable {

    private String tableName = "notes";

    @Override
    public final int getParentTableType() {
        return -1;
    }

    @Override
    public final int getTableType() {
        return 1;
    }

    @Override
    public final String getTableName() {
        return tableName;
    }

    @Override
    public final Cursor queryLocalChanges(SQLiteDatabase db) {
        // Unversioned notes have a null version and send their negated local id as the server id,
        // so _id 3 is sent as -3. Deletions come from versions with modified = 2 and carry null
        // data.
        return db.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), " +
                "h.date, h.last_modified_date, h.title, h.body, h._order " +
                "from notes h left join versions v on h._id = v.id and v.table_type = 1 " +
                "where v.modified > 0 or version is null " +
                "union all " +
                "select 2, 1, version, " +
                " ifnull(server_id, -1 * id), null, null, null, null, null from " +
                "versions where modified = 2 and table_type = 1", null);

    }

    @Override
    public final JSONArray applyRemoteChange(JSONArray row, SQLiteDatabase db, int serverId, int version, int type, String param) throws JSONException {
        ContentValues values = new ContentValues();

        // Row positions follow this order, from index 0 date through index 4 _order.
        String[] fields = {"date", "last_modified_date", "title", "body", "_order"};
        for(int i=0; i<row.length(); i++){
            String val = row.isNull(i) ? null : row.getString(i);
            values.put(fields[i], val);
        }

        // Both normalized columns are derived from the incoming title and body, so an update
        // refreshes them together.
        values.put("title_normalized", TextNormalizer.normalize(TextNormalizer.prepare(values.getAsString("title"))));
        values.put("body_normalized", TextNormalizer.normalize(TextNormalizer.prepare(values.getAsString("body"))));

        int id = VersionRegistry.getLocalId(serverId, 1, db);
        // An unknown server id inserts a new note, unless ConflictChecker reports a conflict, and
        // then records its versions entry; a known server id updates the note in place.
        if (id == -1) {
            if (!ConflictChecker.hasConflict(type, param, serverId, 1, version, tableName)) {
                long localId = db.insert(tableName, null, values);
                VersionRegistry.insertVersion(1, localId, serverId, version);
            }
        } else {
            db.update(tableName, values, "_id = " + id, null);
        }
        return null;
    }

    @Override
    public final void deleteRemoteRows(SQLiteDatabase db, JSONArray rows) {
        // An entry that is not an int is logged, and the loop goes on.
        for (int i = 0; i < rows.length(); i++) {
            try {
                int serverId = rows.getInt(i);
                int id = VersionRegistry.getLocalId(serverId, 1, db);
                db.execSQL("delete from " + tableName + " where _id = " + id);
                VersionRegistry.removeVersion(serverId, 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
