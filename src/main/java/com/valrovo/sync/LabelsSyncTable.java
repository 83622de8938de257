/*
 * Syncs the labels table (type 5) between the local database and the server. queryLocalChanges
 * lists changed, unversioned and deleted labels for upload. applyRemoteChange writes a server row
 * after resolving its parent label, and hands the row back when that parent is not yet local.
 * deleteRemoteRows removes labels by server id. VersionRegistry maps server ids to local ids
 * throughout.
 */
package com.valrovo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class LabelsSyncTable implements SyncTable {

    private String tableName = "labels";

    @Override
    public final int getParentTableType() {
        return -1;
    }

    @Override
    public final int getTableType() {
        return 5;
    }

    @Override
    public final String getTableName() {
        return tableName;
    }

    @Override
    public final Cursor queryLocalChanges(SQLiteDatabase db) {
        // The query has three parts. The first is child labels whose parent already has a server
        // id. The second is top-level labels, sent with parent_id 0 as-is. The third is versions
        // rows with modified = 2, sent as deletions with null data. Unversioned rows send a
        // negated local id, so _id 7 gives -7.
        return db.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), " +
                "v2.server_id, h.name, h.date, h._order from labels h " +
                "left join versions v on h._id = v.id and v.table_type = 5 " +
                "inner join versions v2 on h.parent_id = v2.id and v2.table_type = 5 and v2.server_id is not null " +
                "where v.modified > 0 or v.version is null " +
                "union all " +
                "select v.modified, 1 as queryVersion, v." +
                "version, ifnull(v.server_id, -1 * h._id), h.parent_id, h.name, h.date, h._order " +
                "from labels h left join versions v on h._id = v.id and v.table_type = 5 " +
                "where h.parent_id = 0 and (v.modified > 0 or v.version is null) " +
                "union all " +
                "select 2, 1, version, " +
                " ifnull(server_id, -1 * id), null, null, null, null from versions where modified = 2 and table_type = 5", null);
    }

    @Override
    public final JSONArray applyRemoteChange(JSONArray row, SQLiteDatabase db, int serverId, int version, int type, String param) throws JSONException {
        // The row layout is parent server id, name, date and optionally _order, so the fields map
        // to indexes 1 and 2.
        String[] fields = {"name", "date"};

        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.length; i++) {
            String val = row.isNull(i + 1) ? null : row.getString(i + 1);
            values.put(fields[i], val);
        }

        if(row.length() >= 4) {
            values.put("_order", row.isNull(3) ? null : row.getString(3));
        }

        int parentRemoteId = row.isNull(0) ? -1 : row.getInt(0);
        // A parent of 0 means top level and is stored as 0; a null parent becomes -1 and goes
        // through the lookup.
        if (parentRemoteId != 0) {
            int localId = VersionRegistry.getLocalId(parentRemoteId, 5, db);
            if (localId == -1) {
                // parent label is not known locally yet; hand the row back
                return row;
            }
            values.put("parent_id", localId);
        }
        if (parentRemoteId == 0) {
            values.put("parent_id", 0);
        }

        int id = VersionRegistry.getLocalId(serverId, 5, db);
        if (id == -1) {
            // If a conflict is reported, nothing is inserted and null is still returned.
            if (!ConflictChecker.hasConflict(type, param, serverId, 5, version, tableName)) {
                long localId = db.insert(tableName, null, values);
                // A missing, null or zero _order is replaced with the new row id, so row 12 gets
                // _order 12.
                if (!values.containsKey("_order") || values.getAsInteger("_order") == null
                        || values.getAsInteger("_order") == 0) {
                    db.execSQL("update labels set _order = " + localId + " where _id = " + localId);
                }
                VersionRegistry.insertVersion(5, localId, serverId, version);
            }
        } else {
            db.update(tableName, values, "_id = " + id, null);
        }
        return null;
    }

    @Override
    public final void deleteRemoteRows(SQLiteDatabase db, JSONArray rows) {
        // An entry that is not an int is logged and skipped, and later entries are still
        // processed.
        for (int i = 0; i < rows.length(); i++) {
            try {
                int serverId = rows.getInt(i);
                int id = VersionRegistry.getLocalId(serverId, 5, db);
                db.execSQL("delete from " + tableName + " where _id = " + id);
                VersionRegistry.removeVersion(serverId, 5);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
