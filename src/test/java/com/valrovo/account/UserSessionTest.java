package com.valrovo.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.valrovo.reader.MainActivity;
import com.valrovo.reader.engine.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Test
    public void clearUserDataDeletesSyncedRowsAndTheSyncKeys() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        db.execSQL("insert into notes (_id, title) values (1, 'synced'), (2, 'local')");
        db.execSQL("insert into labels (_id, name) values (1, 'synced as a note only')");
        db.execSQL("insert into books (_id, pic_path) values (1, null), (2, 'cover.png')");
        db.execSQL("insert into versions (id, table_type, server_id, version) values (1, 1, 10, 3)");
        UserSession.saveUuid(context, "u1");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("version_table_1", 3)
                .putString("user_name", "Sara").commit();
        UserSession session = new UserSession(context);
        assertTrue(session.isLoggedIn());
        assertEquals("u1", UserSession.getUuid(context));
        assertEquals("Sara", session.userName);

        session.clearUserData();

        assertEquals("2", DatabaseUtils.stringForQuery(db, "select group_concat(_id) from notes", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "labels"));
        assertEquals("2", DatabaseUtils.stringForQuery(db, "select group_concat(_id) from books", null));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "versions"));
        assertFalse(new UserSession(context).isLoggedIn());
        assertNull(UserSession.getUuid(context));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("version_table_1"));
    }

    @Test
    public void sessionExpiredDialogCancelKeepsTheSessionAndSignInEndsIt() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserSession.saveUuid(activity, "u1");
        int[] runs = {0};
        UserSession.showSessionExpiredDialog(activity, () -> runs[0]++);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, runs[0]);
        assertTrue(new UserSession(activity).isLoggedIn());

        UserSession.showSessionExpiredDialog(activity, () -> runs[0]++);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, runs[0]);
        assertFalse(new UserSession(activity).isLoggedIn());
    }
}
