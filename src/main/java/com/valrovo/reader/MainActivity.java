/*
 * Shows the main screen and, when a user is signed in, starts a table sync and a log upload
 * together. ConflictChecker gets the status text view, a main-looper handler for delivering its
 * result, and a SlidingPanel bound to this activity.
 */
package com.valrovo.reader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.Ghaemiyeh.SharheMenhajolKaramaFiMaarefatelimamatJ24777.R;
import com.valrovo.account.LogUploader;
import com.valrovo.account.UserSession;
import com.valrovo.sync.ConflictChecker;
import com.valrovo.sync.SlidingPanel;

/** Hosts the sync panel: the content slides aside over the sync status while a signed-in user syncs. */
public class MainActivity extends Activity {

    /**
     * Public so code outside the activity, the tests among it, can read its translationX.
     */
    public View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        contentView = findViewById(R.id.content);
        // The constructor takes a TextView, so sync_status must be one in the layout.
        ConflictChecker checker = new ConflictChecker(findViewById(R.id.sync_status),
                new Handler(Looper.getMainLooper()), new SlidingPanel(this));
        if (new UserSession(this).isLoggedIn()) {
            // sync() returns at once with its work on an io worker, so the upload starts without
            // waiting for it.
            checker.sync();
            new LogUploader(this).upload();
        }
    }
}
