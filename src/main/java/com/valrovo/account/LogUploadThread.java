/*
 * Reads every logs row, on this thread, into objects of _id, date and message, then passes the
 * list with the user's uuid to LogUploader.sendLogs; an empty table sends nothing.
 */
package com.valrovo.account;

import android.database.Cursor;

import com.valrovo.reader.engine.db.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Reads the collected log entries off the main thread and hands them to the uploader. */
final class LogUploadThread extends Thread {

    final LogUploader uploader;

    LogUploadThread(LogUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        ArrayList<JSONObject> list = new ArrayList<>();
        Cursor c = DatabaseHelper.getInstance(uploader.context).getDatabase()
                .rawQuery("select _id, date, message from logs", null);
        try {
            while (c.moveToNext()) {
                // The _id travels with each entry because LogsSentListener deletes rows by the _id
                // values in the server's reply.
                list.add(new JSONObject().put("_id", c.getLong(0)).put("date", c.getString(1))
                        .put("message", c.getString(2)));
            }
        } catch (JSONException e) {
            // A failed put ends the loop early, but the entries collected before it are still
            // sent.
            e.printStackTrace();
        } finally {
            // Closing in finally means an exception leaves no open cursor behind.
            c.close();
        }
        if (!list.isEmpty()) {
            LogUploader.sendLogs(uploader, list, UserSession.getUuid(uploader.context));
        }
    }
}
