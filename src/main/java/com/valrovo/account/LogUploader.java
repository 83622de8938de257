package com.valrovo.account;

import android.content.Context;

import com.android.volley.toolbox.v;
import com.android.volley.u;
import com.valrovo.net.VolleyClient;
import com.valrovo.user_v2.ServerConfig;

import java.util.ArrayList;

import org.a.a_2;
import org.a.c;

/**
 * Sends collected log entries to the server through the shared Volley queue.
 */
public final class LogUploader {

	Context context;
	u requestQueue;
	public LogUploader(Context context) {
		this.context = context;
		requestQueue = VolleyClient.getInstance(context).getRequestQueue();
	}

	/**
	 * The list must hold only c entries; anything else fails the cast while the loop runs.
	 */
	static void sendLogs(LogUploader uploader, ArrayList list, String id) {
		a_2 logs = new a_2();
		for (c entry : (ArrayList<c>) list) {
			logs.a(entry);
		}
		// The id goes straight into the URL path, so the request goes to one endpoint per id.
		v request = new v(ServerConfig.serverUrl + "/api/logs/put/" + id, logs,
				new LogsSentListener(uploader), new LogsErrorListener(uploader));
		request.a(VolleyClient.getRetryPolicy());
		uploader.requestQueue.a(request);
	}

	public final void upload() {
		new LogUploadThread(this).start();
	}
}
