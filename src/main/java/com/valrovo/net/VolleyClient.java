/*
 * Builds one Volley RequestQueue lazily on the application context and gives it to every caller,
 * while each request gets its own default retry policy.
 */
package com.valrovo.net;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/** The one Volley queue of the process. */
public final class VolleyClient {

    private static VolleyClient instance;
    private final RequestQueue requestQueue;

    private VolleyClient(Context context) {
        // The application context keeps the queue from holding on to an activity that has ended.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized lets racing first calls share one instance; once built, the context argument is
     * ignored.
     */
    public static synchronized VolleyClient getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyClient(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static RetryPolicy getRetryPolicy() {
        // A new policy per call, because a DefaultRetryPolicy counts its own retries.
        return new DefaultRetryPolicy();
    }
}
