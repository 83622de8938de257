/*
 * Runs the app under Robolectric against an in-process AppServer that each test's constructor
 * starts and points ServerConfig at. Tests drive MainActivity or a separate ConflictChecker, then
 * pump the main looper until the database, preferences, toasts and panel reach the state they
 * expect. They cover clearing user data, the session-expired dialog, the start-up sync and log
 * upload, failure with no server, and two-way sync of new, edited, deleted and re-downloaded rows.
 */
package com.valrovo.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.Ghaemiyeh.SharheMenhajolKaramaFiMaarefatelimamatJ24777.R;
import com.nineoldandroids.animation.ValueAnimator;
import com.valrovo.account.UserSession;
import com.valrovo.reader.engine.db.DatabaseHelper;
import com.valrovo.sync.ConflictChecker;
import com.valrovo.sync.SlidingPanel;
import com.valrovo.user_v2.ServerConfig;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Each test gets a new application, so DatabaseHelper.getInstance builds a new helper for it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run before the constructor body, so the database is open before the
     * activity is built.
     */
    private final SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
    private final AppServer server;
    private final MainActivity activity;
    private final ConflictChecker checker;

    public ReaderTest() throws Exception {
        server = new AppServer();
        // Set before the activity is built, so any sync it starts already uses this server.
        ServerConfig.serverUrl = server.url();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No status view is passed; the panel belongs to activity, so the sync() helper below
        // waits on activity.contentView.
        checker = new ConflictChecker(null, new Handler(getMainLooper()), new SlidingPanel(activity));
    }

    @After
    public void tearDown() {
        // Stops the HTTP server so its listener does not outlive the test.
        server.stop();
    }

    /** Volley delivers on the main looper, so it keeps running while the worker waits. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles 10 ms of Robolectric time, so posted work and animation frames run,
        // then sleeps 5 ms of real time for the io worker and Volley threads; 1000 rounds give at
        // least five real seconds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // A timeout fails here instead of letting the test go on.
        assertTrue(done.getAsBoolean());
    }

    private void click(int button, Runnable r) {
        UserSession.showSessionExpiredDialog(activity, r);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the button's listener posted before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void clearUserDataDeletesSyncedRowsAndTheSyncKeys() {
        db.execSQL("insert into notes (_id) values (1), (2)");
        db.execSQL("insert into labels (_id) values (1)");
        db.execSQL("insert into books (_id, pic_path) values (1, null), (2, 'cover.png')");
        // Only id and table_type are filled: note 1 counts as synced under table type 1, and note
        // 2 does not.
        db.execSQL("insert into versions (id, table_type) values (1, 1)");
        UserSession.saveUuid(context, "u1");
        // syncTables keeps table type 1's server version under version_table_1.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("version_table_1", 3)
                .putString("user_name", "Sara").commit();
        UserSession session = new UserSession(context);
        assertTrue(session.isLoggedIn());
        assertEquals("u1 Sara", UserSession.getUuid(context) + " " + session.userName);

        session.clearUserData();

        // Expects "2 1 2 0": paired note 1 goes and unpaired note 2 stays, label 1 has no pairing
        // and stays, the book with no pic_path goes while the one with a cover stays, and versions
        // is emptied.
        assertEquals("2 1 2 0", DatabaseUtils.stringForQuery(db, "select (select group_concat(_id) from notes) || ' ' ||"
                + " (select count(*) from labels) || ' ' || (select group_concat(_id) from books) || ' ' ||"
                + " (select count(*) from versions)", null));
        assertFalse(new UserSession(context).isLoggedIn());
        assertNull(UserSession.getUuid(context));
        // With the key gone, the next sync asks the server for every row from version 0.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("version_table_1"));
    }

    @Test
    public void sessionExpiredDialogCancelKeepsTheSessionAndSignInEndsIt() {
        UserSession.saveUuid(activity, "u1");
        // A one-element array lets the lambdas count runs.
        int[] runs = {0};
        click(DialogInterface.BUTTON_NEGATIVE, () -> runs[0]++);
        assertEquals(1, runs[0]);
        // Cancel ran the callback and kept the uuid.
        assertTrue(new UserSession(activity).isLoggedIn());

        // A new dialog; the count reaching 2 shows sign-in also runs the callback, and the session
        // ends.
        click(DialogInterface.BUTTON_POSITIVE, () -> runs[0]++);
        assertEquals(2, runs[0]);
        assertFalse(new UserSession(activity).isLoggedIn());
    }

    /** A signed-in user with a note, a label, their link and a log entry opens the app. */
    private MainActivity start() {
        db.execSQL("insert into notes (_id, title) values (1, 'First note')");
        db.execSQL("insert into labels (_id, name) values (1, 'Reading')");
        // SQLite assigns the link's _id, like the log entry's below.
        db.execSQL("insert into notes_labels (label_id, note_id) values (1, 1)");
        db.execSQL("insert into logs (date, message) values ('2026-12-12', 'opened book 7')");
        UserSession.saveUuid(context, "u1");
        // With a saved uuid isLoggedIn is true, so onCreate starts the sync and the log upload.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The panel's animations are over and the content is back in place. */
    private static boolean closed(MainActivity activity) {
        // Both checks are needed: contentView also sits at 0 before the open animation's first
        // frame, and the animator count rules that moment out.
        return ValueAnimator.getCurrentAnimationsCount() == 0 && activity.contentView.getTranslationX() == 0;
    }

    @Test
    public void signedInStartSyncsAndUploadsTheLogs() throws Exception {
        MainActivity started = start();
        // syncTables writes the key for notes_labels, table type 6, after notes and labels, so its
        // presence means all three synced; an empty logs table means the reply's ids were deleted.
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "logs") == 0 && closed(started)
                && PreferenceManager.getDefaultSharedPreferences(context).contains("version_table_6"));
        // Printed for reading the run's output; the asserts below check the same values.
        CharSequence status = ((TextView) started.findViewById(R.id.sync_status)).getText();
        System.out.println("screen: status \"" + status + "\", content at x = " + started.contentView.getTranslationX());
        System.out.println("server: notes " + server.rows.get("1/u1") + ", labels " + server.rows.get("5/u1")
                + ", links " + server.rows.get("6/u1") + ", logs " + server.logs);
        // After the finish, the status still shows the syncing string that sync() hands
        // ResultSubscriber.
        assertEquals(context.getString(R.string.syncing), status.toString());
        // Label 1 and note 1 arrive as strings because syncTables reads each column with
        // getString.
        assertEquals("[[\"1\",\"1\"]]", server.rows.get("6/u1").values().toString());
        assertEquals("opened book 7", server.logs.get("u1").getJSONObject(0).getString("message"));
    }

    @Test
    public void withNoServerBothReportTheErrorThePanelClosesAndTheLogsStay() throws Exception {
        // Stopped before the activity starts, so both the sync and the log upload fail to connect.
        server.stop();
        MainActivity started = start();
        // Expects one toast per failed call, and the panel back in place even after the failure.
        waitFor(() -> ShadowToast.shownToastCount() == 2 && closed(started));
        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // The error listener deletes nothing, so the entry stays.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "logs"));
        // No pairing was written, since the first request already failed.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "versions"));
    }

    /** Syncs and waits until the panel has slid the content aside and back. */
    private void sync() throws InterruptedException {
        UserSession.saveUuid(context, "u1");
        checker.sync();
        // moved[0] latches once the content has slid left, so closed(), true before the slide
        // begins, can't end the wait early.
        boolean[] moved = {false};
        waitFor(() -> (moved[0] |= activity.contentView.getTranslationX() < 0) && closed(activity));
    }

    private String query(String sql) {
        return DatabaseUtils.stringForQuery(db, sql, null);
    }

    @Test
    public void newRowsAreUploadedOnceAndComeBackAfterAFreshLogin() throws Exception {
        db.execSQL("insert into notes (_id, title, body) values (1, ' Kitab ', '\u0643\u064E\u062A\u0627\u0628\u064A')");
        // Child label 2 refers to label 1 by local id; the final join checks that this link
        // survives the round trip.
        db.execSQL("insert into labels (_id, name, parent_id) values (1, 'parent', 0), (2, 'child', 1)");
        db.execSQL("insert into notes_labels (_id, label_id, note_id) values (1, 2, 1)");
        sync();
        // A second sync must not upload the rows again: the server keeps one note, two labels and
        // one link.
        sync();
        assertEquals("1 2 1", server.rows.get("1/u1").size() + " " + server.rows.get("5/u1").size() + " "
                + server.rows.get("6/u1").size());
        // Four pairings in versions, one per synced row.
        assertEquals("1 2 1 4", query("select (select count(*) from notes) || ' ' || (select count(*) from labels)"
                + " || ' ' || (select count(*) from notes_labels) || ' ' || (select count(*) from versions)"));

        new UserSession(context).clearUserData();
        // Synced labels are gone, so the next sync has to rebuild them from the server.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "labels"));
        // The version keys are cleared too, so this sync downloads every row from version 0.
        sync();
        // ' Kitab ' trims and lowercases to kitab; in the body the fatha U+064E is dropped, kaf
        // U+0643 becomes U+06A9 and yeh U+064A becomes U+06CC, as TextNormalizer does.
        assertEquals("kitab|\u06A9\u062A\u0627\u0628\u06CC", query("select title_normalized || '|' || body_normalized from notes"));
        // The join matches only if the link, the child and its parent all point at each other's
        // new local ids.
        assertEquals("child|parent", query("select c.name || '|' || p.name from notes_labels l join labels c"
                + " on l.label_id = c._id join labels p on c.parent_id = p._id join notes n on l.note_id = n._id"));
    }

    @Test
    public void editsAndDeletionsTravelBothWays() throws Exception {
        db.execSQL("insert into notes (_id, title) values (1, 'keep'), (2, 'drop'), (3, 'gone')");
        db.execSQL("insert into labels (_id, name, parent_id) values (1, 'a', 0), (2, 'b', 0)");
        sync();
        db.execSQL("delete from notes where _id = 2");
        // modified 2 has the test server take note 2 as deleted.
        db.execSQL("update versions set modified = 2 where table_type = 1 and id = 2");
        db.execSQL("update labels set parent_id = 2 where _id = 1");
        // modified 1 sends label 1's new parent as an edit.
        db.execSQL("update versions set modified = 1 where table_type = 5 and id = 1");
        // Another device renames note 1 and deletes note 3.
        server.versions.get("1/u1").put(1, 100);
        server.rows.get("1/u1").put(1, new JSONArray("[null, null, 'renamed', null, null]"));
        server.versions.get("1/u1").put(3, 100);
        // A null row stands for a deletion on the server.
        server.rows.get("1/u1").put(3, null);
        sync();
        // The local deletion reached the server, where note 2's row is now null.
        assertNull(server.rows.get("1/u1").get(2));
        // The edited label reached the server with the new parent 2 as its first value.
        assertEquals(2, server.rows.get("5/u1").get(1).getInt(0));
        // Only note 1 is left, renamed: note 2 was deleted here and note 3 on the server.
        assertEquals("renamed", query("select group_concat(title) from notes"));
        // One notes pairing remains, for note 1.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "versions", "table_type = 1"));

        new UserSession(context).clearUserData();
        // A full download from version 0 into the emptied tables.
        sync();
        // Label a, server id 1, now comes before its parent b: it is handed back and placed after b.
        assertEquals("a|b", query("select c.name || '|' || p.name from labels c join labels p on c.parent_id = p._id"));
    }
}
