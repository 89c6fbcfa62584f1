/*
 * Runs Apache HttpClient requests off the UI thread, passes each response to a ResponseHandler,
 * and logs the exchange under a hex id. Before the real call, a request can be dumped to the
 * sniffer directory, is held for a configurable delay, and may hit a random simulated failure;
 * afterwards the response is dumped the same way. In debug mode, which is the default, the delay
 * is 250 ms and one request in ten fails on average; both values can be changed at run time.
 */
package com.zalvetia.android.http;

import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpEngine {
	/* package */static final String TAG = "AndroidHttpEngine";
	private static final float DEBUG_FAILURE_PROBABILITY = 0.1f;
	private static final int DEBUG_REQUEST_DELAY = 250;

	/**
	 * generateNextId formats this as eight uppercase hex digits, so 0 becomes 00000000 and 26
	 * becomes 0000001A.
	 */
	private static volatile int NEXT_ID = 0;

	private static synchronized String generateNextId() {
		return String.format("%08X", NEXT_ID++);
	}

	private final HttpClient httpClient;
	private final FailSimulator failSimulator;
	private volatile File snifferDirectory;
	private volatile long requestDelay;

	public HttpEngine() {
		this(true);
	}

	public HttpEngine(boolean debug) {
		this.httpClient = createHttpClient();
		this.failSimulator = new FailSimulator(//
				debug ? DEBUG_FAILURE_PROBABILITY : 0);
		this.snifferDirectory = null;
		this.requestDelay = debug ? DEBUG_REQUEST_DELAY : 0;
	}

	/**
	 * Subclasses can override this to supply another client; it runs from the constructor, before
	 * a subclass's own fields are initialised.
	 */
	protected HttpClient createHttpClient() {
		return new DefaultHttpClient();
	}

	public final synchronized File getSnifferDirectory() {
		return snifferDirectory;
	}

	public final synchronized void setSnifferDirectory(File dir) {
		this.snifferDirectory = dir;
	}

	public long getRequestDelay() {
		return requestDelay;
	}

	public void setRequestDelay(long requestDelay) {
		this.requestDelay = requestDelay;
	}

	public float getFailureProbability() {
		return failSimulator.getFailureProbability();
	}

	public void setFailureProbability(float probability) {
		failSimulator.setFailureProbability(probability);
	}

	/**
	 * Subclasses can override this to choose the exception thrown when the simulator fires; the
	 * base version ignores the request.
	 */
	protected IOException generateFailureSimulation(HttpUriRequest request) {
		return new IOException("Android Http Engine causes the failure simulation");
	}

	private HttpResponse execute(String id, HttpUriRequest request) throws IOException {
		synchronized (this) {
			try {
				final File dir = getSnifferDirectory();
				if (dir != null) {
					request = HttpEngineUtils.dumpHttpRequest(id, request, dir);
				}
			} catch (Exception e) {
				Log.e(TAG, "cannot dump http request", e);
				setSnifferDirectory(null);
			}
		}

		// This check comes after the request dump, so a call on the main thread can still write
		// dump files before it throws.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			throw new RuntimeException("network operations shouldn't be performed in UI thread");
		}

		// An interrupt only ends the delay early; the request still goes ahead.
		try {
			final long time = requestDelay;
			if (time > 0)
				Thread.sleep(time);
		} catch (InterruptedException e) {
		}

		if (failSimulator.shouldFail()) {
			throw generateFailureSimulation(request);
		}

		HttpResponse response = httpClient.execute(request);

		synchronized (this) {
			try {
				final File dir = getSnifferDirectory();
				if (dir != null) {
					response = HttpEngineUtils.dumpHttpResponse(id, response, dir);
				}
			} catch (Exception e) {
				Log.e(TAG, "cannot dump http response", e);
				setSnifferDirectory(null);
			}

			return response;
		}
	}

	public <Input, Output> Output execute(HttpUriRequest request, ResponseHandler<Input, Output> responseHandler) throws IOException {
		return execute(request, responseHandler, null);
	}

	public <Input, Output> Output execute(HttpUriRequest request, ResponseHandler<Input, Output> responseHandler, Input responseHandlerInput)
			throws IOException {
		final String id = generateNextId();
		final HttpEngineLogger logger = new HttpEngineLogger(id);

		HttpResponse response = null;

		logger.onStart();

		boolean success = false;
		try {
			logger.onRequest(request);
			response = execute(id, request);
			logger.onResponse(response);

			final Output result = responseHandler.handleResponse(response, responseHandlerInput);
			success = true;
			return result;
		} catch (IOException e) {
			logger.onFailure(e);
			throw e;
		} catch (RuntimeException e) {
			logger.onFailure(e);
			throw e;
		} finally {
			// The entity is consumed here on every path so the connection is freed. An error while
			// consuming is logged, but it is rethrown only if the handler succeeded, so it never
			// hides an earlier exception.
			if (response != null) {
				try {
					final HttpEntity httpEntity = response.getEntity();
					if (httpEntity != null)
						httpEntity.consumeContent();
				} catch (IOException e) {
					logger.onFailure(e);
					if (success)
						throw e;
				} catch (RuntimeException e) {
					logger.onFailure(e);
					if (success)
						throw e;
				} finally {
					logger.onFinally();
				}
			} else {
				logger.onFinally();
			}
		}
	}

	public void shutdown() {
		httpClient.getConnectionManager().shutdown();
	}
}
