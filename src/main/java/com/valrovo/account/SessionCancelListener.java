package com.valrovo.account;

import android.app.Activity;
import android.content.DialogInterface;

/** Leaves the data as it is and runs r. */
final class SessionCancelListener implements DialogInterface.OnClickListener {

    final Runnable r;

    SessionCancelListener(Activity activity, Runnable r) {
        this.r = r;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The session is kept, so the user stays logged in.
        r.run();
    }
}
