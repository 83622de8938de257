package com.valrovo.sync;

import android.database.Cursor;
import android.os.Handler;
import android.widget.TextView;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.db.DatabaseHelper;

/** Holds the sync's view, handler and panel. */
public final class ConflictChecker {

    final TextView statusView;
    final Handler handler;
    final SlidingPanel panel;

    public ConflictChecker(TextView statusView, Handler handler, SlidingPanel panel) {
        this.statusView = statusView;
        this.handler = handler;
        this.panel = panel;
    }

    /**
     * A remote row of type 1 is this device's own new row coming back, param being the local _id it
     * was uploaded under; when tableName still holds that row, the two are paired instead of the row
     * being inserted twice.
     */
    static boolean hasConflict(int type, String param, int serverId, int tableType, int version, String tableName) {
        if (type != 1 || param == null) {
            return false;
        }
        Cursor c = DatabaseHelper.getInstance(MyApplication.appContext).getDatabase()
                .rawQuery("select _id from " + tableName + " where _id = ?", new String[]{param});
        boolean own;
        try {
            own = c.moveToFirst();
        } finally {
            c.close();
        }
        if (own) {
            VersionRegistry.insertVersion(tableType, Long.parseLong(param), serverId, version);
        }
        return own;
    }
}
