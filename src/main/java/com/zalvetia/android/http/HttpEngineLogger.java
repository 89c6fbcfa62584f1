/*
 * Collects the log lines for one request under its id. When DEBUG is loggable for the tag, each
 * line goes straight to Log.d; otherwise lines are buffered and written as one error entry only
 * after onFailure was called. HttpEngine calls onStart first, then onRequest, onResponse and any
 * number of onFailure calls, and onFinally exactly once at the end.
 */
package com.zalvetia.android.http;

import android.os.SystemClock;
import android.util.Log;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/* package */class HttpEngineLogger {

	private static final String LOG_REQUEST_HEADER = "--------------- REQUEST ----------------";
	private static final String LOG_RESPONSE_HEADER = "--------------- RESPONSE ---------------";
	private static final String LOG_FAILURE_HEADER = "--------------- FAILURE ----------------";

	private final String id;
	private long requestStartTime;
	private StringBuilder builder = new StringBuilder();
	private boolean success = true;

	public HttpEngineLogger(String id) {
		this.id = id;
	}

	private void print(String message) {
		// Nothing is printed or buffered unless ERROR is loggable for the tag.
		if (Log.isLoggable(HttpEngine.TAG, Log.ERROR)) {
			if (Log.isLoggable(HttpEngine.TAG, Log.DEBUG))
				Log.d(HttpEngine.TAG, message);
			else
				builder.append(message).append("\n");
		}
	}

	public void onStart() {
		requestStartTime = SystemClock.uptimeMillis();
	}

	public void onFinally() {
		if (!success)
			if (!Log.isLoggable(HttpEngine.TAG, Log.DEBUG))
				Log.e(HttpEngine.TAG, builder.toString());

		// The duration is measured from onStart, so it covers the dumps, the delay, the handler
		// and the entity cleanup.
		final long duration = SystemClock.uptimeMillis() - requestStartTime;

		print(String.format("%s: request executed in %d ms", id, duration));
	}

	public void onFailure(Throwable e) {
		success = false;
		print(LOG_FAILURE_HEADER);
		print(String.format("%s: %s", id, HttpEngineUtils.toString(e)));
	}

	public void onRequest(HttpRequest request) {
		print(LOG_REQUEST_HEADER);
		print(HttpEngineUtils.toString(request));
	}

	public void onResponse(HttpResponse response) {
		print(LOG_RESPONSE_HEADER);
		print(HttpEngineUtils.toString(response));
	}

}
