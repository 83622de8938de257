package com.valrovo.sync;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.MainActivity;
import com.valrovo.reader.engine.db.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SyncTablesTest {

    private final SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase();

    @Test
    public void notesAreReportedMappedAppliedAndDeleted() throws JSONException {
        NotesSyncTable notes = new NotesSyncTable();
        db.execSQL("insert into notes (_id, title, body) values (4, 't', 'b')");
        Cursor c = notes.queryLocalChanges(db);
        assertTrue(c.moveToFirst());
        assertEquals(-4, c.getInt(3));
        c.close();

        assertNull(notes.applyRemoteChange(new JSONArray("['d', 'd', 't', 'b', 1]"), db, 20, 7, 1, "4"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "notes"));
        assertEquals(4, VersionRegistry.getLocalId(20, 1, db));
        assertEquals(0, notes.queryLocalChanges(db).getCount());

        notes.applyRemoteChange(new JSONArray("['d', 'd', ' Kitab ', '\u0643\u064E\u062A\u0628', 2]"), db, 21, 8, 0, null);
        int id = VersionRegistry.getLocalId(21, 1, db);
        assertEquals("kitab|\u06A9\u062A\u0628", DatabaseUtils.stringForQuery(db,
                "select title_normalized || '|' || body_normalized from notes where _id = " + id, null));

        notes.deleteRemoteRows(db, new JSONArray("[21]"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "notes"));
        assertEquals(-1, VersionRegistry.getLocalId(21, 1, db));
    }

    @Test
    public void childLabelIsHandedBackUntilItsParentIsKnown() throws JSONException {
        LabelsSyncTable labels = new LabelsSyncTable();
        JSONArray child = new JSONArray("[30, 'child', 'd', 0]");
        assertSame(child, labels.applyRemoteChange(child, db, 31, 2, 0, null));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "labels"));

        assertNull(labels.applyRemoteChange(new JSONArray("[0, 'parent', 'd']"), db, 30, 1, 0, null));
        assertNull(labels.applyRemoteChange(child, db, 31, 2, 0, null));
        int parent = VersionRegistry.getLocalId(30, 5, db);
        int childId = VersionRegistry.getLocalId(31, 5, db);
        assertEquals(parent + "|" + childId, DatabaseUtils.stringForQuery(db,
                "select parent_id || '|' || _order from labels where _id = " + childId, null));

        db.execSQL("insert into labels (_id, name, parent_id) values (9, 'new', " + parent + ")");
        Cursor c = labels.queryLocalChanges(db);
        assertTrue(c.moveToFirst());
        assertEquals(-9, c.getInt(3));
        assertEquals(30, c.getInt(4));
        c.close();
    }

    @Test
    public void linksTravelOnlyWithTheirNoteAndLabel() throws JSONException {
        NotesLabelsSyncTable links = new NotesLabelsSyncTable();
        db.execSQL("insert into notes (_id) values (1)");
        db.execSQL("insert into labels (_id, name) values (2, 'l')");
        db.execSQL("insert into notes_labels (_id, label_id, note_id) values (3, 2, 1)");
        assertEquals(0, links.queryLocalChanges(db).getCount());

        VersionRegistry.insertVersion(1, 1, 40, 1);
        VersionRegistry.insertVersion(5, 2, 50, 1);
        Cursor c = links.queryLocalChanges(db);
        assertTrue(c.moveToFirst());
        assertEquals("-3 50 40", c.getInt(3) + " " + c.getInt(4) + " " + c.getInt(5));
        c.close();

        links.applyRemoteChange(new JSONArray("[50, 40]"), db, 60, 2, 0, null);
        links.applyRemoteChange(new JSONArray("[51, 40]"), db, 61, 2, 0, null);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "notes_labels"));
        links.deleteRemoteRows(db, new JSONArray("[60]"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "notes_labels"));
    }

    @Test
    public void panelOpensAndClosesUnderTheMainLooper() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity);
        SlidingPanel.onSyncStarted(panel);
        settle(panel, SlidingState.OPEN);
        assertEquals(-panel.slideWidth, activity.contentView.getTranslationX(), 0.01f);
        SlidingPanel.onSyncFinished(panel);
        settle(panel, SlidingState.CLOSED);
        assertEquals(0f, activity.contentView.getTranslationX(), 0.01f);
    }

    static void settle(SlidingPanel panel, SlidingState end) {
        for (int i = 0; i < 100 && panel.state != end; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(end, panel.state);
    }
}
