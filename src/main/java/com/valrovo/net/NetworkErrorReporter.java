package com.valrovo.net;

import android.util.Log;
import android.widget.Toast;

import com.Ghaemiyeh.SharheMenhajolKaramaFiMaarefatelimamatJ24777.R;
import com.valrovo.reader.MyApplication;

/** Tells the user that a network call failed; call it on the main thread. */
public final class NetworkErrorReporter {

    private final Throwable error;

    public NetworkErrorReporter(Throwable error) {
        this.error = error;
    }

    public void report() {
        // The cause goes only to the log. The user sees just the generic network_error text.
        Log.w("NetworkErrorReporter", error);
        // This needs MyApplication.onCreate to have run. It does not depend on any activity still
        // being alive.
        Toast.makeText(MyApplication.appContext, R.string.network_error, Toast.LENGTH_LONG).show();
    }
}
