package com.valrovo.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.Ghaemiyeh.SharheMenhajolKaramaFiMaarefatelimamatJ24777.R;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.valrovo.account.UserSession;
import com.valrovo.net.VolleyClient;
import com.valrovo.reader.MyApplication;
import com.valrovo.user_v2.ServerConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

/** Holds the sync's view, handler and panel, and runs the sync. */
public final class ConflictChecker {

    final TextView statusView;
    final Handler handler;
    final SlidingPanel panel;

    public ConflictChecker(TextView statusView, Handler handler, SlidingPanel panel) {
        this.statusView = statusView;
        this.handler = handler;
        this.panel = panel;
    }

    /** Call on the main thread; the tables sync on a worker and the result comes back here. */
    public void sync() {
        // syncTables runs on an io thread. Its result or error is posted through handler, so
        // ResultSubscriber runs on that handler's looper.
        Observable.fromCallable(this::syncTables).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(handler::post))
                .subscribe(new ResultSubscriber(this, MyApplication.appContext.getString(R.string.syncing)));
    }

    /** Notes first, then labels, then their links, which need the server ids of both. */
    private Boolean syncTables() throws Exception {
        Context context = MyApplication.appContext;
        SQLiteDatabase db = VersionRegistry.database();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (SyncTable table : new SyncTable[]{new NotesSyncTable(), new LabelsSyncTable(), new NotesLabelsSyncTable()}) {
            // clearUserData removes these keys. The next sync then sends version 0 and gets every
            // row back, as the tests check.
            String key = "version_table_" + table.getTableType();
            JSONArray rows = new JSONArray();
            Cursor c = table.queryLocalChanges(db);
            while (c.moveToNext()) {
                JSONArray row = new JSONArray();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // SQL NULL goes as JSON null. Every other column goes as text.
                    row.put(c.isNull(i) ? JSONObject.NULL : c.getString(i));
                }
                rows.put(row);
            }
            // The cursor is closed before the worker blocks on the network.
            c.close();
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(ServerConfig.serverUrl + "/api/sync/" + table.getTableType()
                    + "/" + UserSession.getUuid(context), new JSONObject().put("version", prefs.getInt(key, 0))
                    .put("rows", rows), future, future);
            request.setRetryPolicy(VolleyClient.getRetryPolicy());
            VolleyClient.getInstance(context).getRequestQueue().add(request);
            // This blocks the worker until Volley answers on the main thread. A failure throws
            // here and ends the sync. This table's key and all later tables stay as they were, so
            // they are sent again next time.
            JSONObject reply = future.get();
            JSONArray changes = reply.getJSONArray("changes");
            // A row handed back (a label whose parent is not known yet) is tried again after the others.
            for (int left = -1; left != changes.length(); ) {
                // left starts at -1, so the first pass always runs. Example: 3 changes with 1
                // handed back give a second pass over 1. If that one is handed back again, 1 == 1
                // ends the loop and the row stays unapplied.
                left = changes.length();
                JSONArray handedBack = new JSONArray();
                for (int i = 0; i < left; i++) {
                    JSONObject change = changes.getJSONObject(i);
                    int id = change.getInt("id");
                    int version = change.getInt("version");
                    if (table.applyRemoteChange(change.getJSONArray("row"), db, id, version, change.getInt("type"),
                            change.isNull("param") ? null : change.getString("param")) != null) {
                        handedBack.put(change);
                    } else {
                        // Only a placed row gets its server version recorded and modified cleared.
                        db.execSQL("update versions set version = ?, modified = 0 where server_id = ? and table_type = ?",
                                new Object[]{version, id, table.getTableType()});
                    }
                }
                changes = handedBack;
            }
            // Deletions come after the changes. The version is saved last, so if anything above
            // throws, the same changes come again.
            table.deleteRemoteRows(db, reply.getJSONArray("deleted"));
            // commit writes synchronously, so the key is stored before the next table's request.
            prefs.edit().putInt(key, reply.getInt("version")).commit();
        }
        // true is returned only after all three tables finish. Failures arrive as errors instead.
        return true;
    }

    /**
     * A remote row of type 1 is this device's own new row coming back under the local _id in param;
     * while tableName holds that row, the two are paired instead of the row being inserted twice.
     */
    static boolean hasConflict(int type, String param, int serverId, int tableType, int version, String tableName) {
        // param holds the local _id as text. If that row is gone, as after clearUserData, the row
        // is not counted as own and is inserted anew.
        boolean own = type == 1 && param != null
                && DatabaseUtils.queryNumEntries(VersionRegistry.database(), tableName, "_id = ?", new String[]{param}) > 0;
        if (own) {
            // This pairs the local and server ids, so later changes to this server id reach the
            // same local row.
            VersionRegistry.insertVersion(tableType, Long.parseLong(param), serverId, version);
        }
        return own;
    }
}
