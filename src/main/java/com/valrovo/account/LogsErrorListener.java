/*
 * On a failed log upload, reports the Volley error through NetworkErrorReporter, which logs a
 * warning and shows a toast, and changes no rows.
 */
package com.valrovo.account;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrovo.net.NetworkErrorReporter;

/** The entries stay for the next upload. */
final class LogsErrorListener implements Response.ErrorListener {

    LogsErrorListener(LogUploader uploader) {
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        new NetworkErrorReporter(error).report();
    }
}
