/*
 * Sends log entries to the server. upload() starts a LogUploadThread that is given this instance.
 * sendLogs packs the entries into one JSON array and queues a Volley request on the queue taken at
 * construction.
 */
package com.valrovo.account;

import android.content.Context;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.RequestQueue;
import com.valrovo.net.VolleyClient;
import com.valrovo.user_v2.ServerConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogUploader {

	Context context;
	RequestQueue requestQueue;
	public LogUploader(Context context) {
		this.context = context;
		requestQueue = VolleyClient.getInstance(context).getRequestQueue();
	}

	/**
	 * The array keeps list order, and an empty list still sends an empty array. The success and
	 * error listeners both receive the same uploader.
	 */
	static void sendLogs(LogUploader uploader, ArrayList<JSONObject> list, String id) {
		JSONArray logs = new JSONArray();
		for (JSONObject entry : list) {
			logs.put(entry);
		}
		JsonArrayRequest request = new JsonArrayRequest(ServerConfig.serverUrl + "/api/logs/put/" + id, logs,
				new LogsSentListener(uploader), new LogsErrorListener(uploader));
		request.setRetryPolicy(VolleyClient.getRetryPolicy());
		uploader.requestQueue.add(request);
	}

	public final void upload() {
		new LogUploadThread(this).start();
	}
}
