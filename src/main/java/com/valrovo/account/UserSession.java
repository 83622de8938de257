/*
 * Keeps the signed-in user's state in default shared preferences and ends a session. The
 * constructor reads four profile strings once. saveUuid sets the login flag and stores the uuid,
 * which isLoggedIn and getUuid read back. clearUserData undoes both and deletes locally synced
 * rows through the versions table. showSessionExpiredDialog asks the user to sign in again.
 */
package com.valrovo.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.Ghaemiyeh.SharheMenhajolKaramaFiMaarefatelimamatJ24777.R;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.db.DatabaseHelper;

public final class UserSession {

    private Context context;

    private final SharedPreferences prefs;
    public String userName, userPicUrl, userPhone, userEducation;
    /**
     * Profile fields are null when their keys are absent, and they are not refreshed if
     * preferences change after construction.
     */
    public UserSession(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        userName = prefs.getString("user_name", null);
        userPicUrl = prefs.getString("user_picUrl", null);
        userPhone = prefs.getString("user_phone", null);
        userEducation = prefs.getString("user_education", null);
    }

    /**
     * Returns null when no uuid is stored, as before saveUuid or after clearUserData.
     */
    public static String getUuid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("uuid", null);
    }

    /**
     * Back and outside touches cannot dismiss the dialog, so one of the two buttons must be
     * pressed; both listeners get the activity and r.
     */
    public static void showSessionExpiredDialog(Activity activity, Runnable r) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.session_expire_message)
                .setPositiveButton(R.string.signin, new SessionSignInListener(activity, r))
                .setNegativeButton(android.R.string.cancel, new SessionCancelListener(activity, r))
                .setCancelable(false)
                .create().show();
    }

    /**
     * The flag and the uuid go in one edit, and commit writes synchronously, so isLoggedIn and
     * getUuid see them right after.
     */
    public static void saveUuid(Context context, String uuid) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isLogin", true)
                .putString("uuid", uuid).commit();
    }

    public final boolean isLoggedIn() {
        return prefs.getBoolean("isLogin", false);

    }

    public final void clearUserData() {
        // Each delete removes only rows whose _id is recorded in versions under that table's type,
        // so rows with no versions entry stay.
        SQLiteDatabase db = DatabaseHelper.getInstance(MyApplication.appContext).getDatabase();
        db.execSQL("delete from notes where _id in (select id from versions where table_type = 1)");
        db.execSQL("delete from highlight where _id in (select id from versions where table_type = 0)");
        db.execSQL("delete from last_search where _id in (select id from versions where table_type = 4)");
        db.execSQL("delete from fav_books where _id in (select id from versions where table_type = 2)");
        db.execSQL("delete from notes_labels where _id in (select id from versions where table_type = 6)");
        db.execSQL("delete from labels where _id in (select id from versions where table_type = 5)");
        db.execSQL("delete from books where pic_path is null");
        prefs.edit().remove("version_table_1").remove("version_table_2")
                .remove("version_table_4").remove("version_table_0")
                .remove("version_table_3").remove("version_table_6")
                .remove("version_table_5").remove("isLogin")
                .remove("uuid").commit();
        // versions is emptied last because every delete above selects its rows through it.
        DatabaseHelper.getInstance(context).getDatabase().execSQL("delete from versions");
    }
}
