/*
 * Takes the server's reply to a log upload, an array of objects, and deletes each logs row whose
 * _id an element names, one delete per element.
 */
package com.valrovo.account;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Response;
import com.valrovo.reader.engine.db.DatabaseHelper;

import org.json.JSONArray;

/** Deletes the entries that the server took; entries written meanwhile stay. */
final class LogsSentListener implements Response.Listener<JSONArray> {

    final LogUploader uploader;

    LogsSentListener(LogUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void onResponse(JSONArray response) {
        // Volley delivers responses on the main looper by default, so these deletes run there.
        SQLiteDatabase db = DatabaseHelper.getInstance(uploader.context).getDatabase();
        for (int i = 0; i < response.length(); i++) {
            // The id is bound as text; SQLite applies the integer _id column's affinity to it, so
            // '5' matches row 5.
            db.delete("logs", "_id = ?", new String[]{response.optJSONObject(i).optString("_id")});
        }
    }
}
