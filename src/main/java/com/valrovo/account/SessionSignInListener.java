package com.valrovo.account;

import android.app.Activity;
import android.content.DialogInterface;

/** Ends the expired session, so the next login starts a full sync, then runs r. */
final class SessionSignInListener implements DialogInterface.OnClickListener {

    final Activity activity;
    final Runnable r;

    SessionSignInListener(Activity activity, Runnable r) {
        this.activity = activity;
        this.r = r;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Clearing comes before r, so whatever r starts already sees the user logged out.
        new UserSession(activity).clearUserData();
        r.run();
    }
}
