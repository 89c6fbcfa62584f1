/*
 * Formats HTTP messages and throwables as text and writes request and response dumps into a
 * directory for HttpEngine. Each dump puts the first line and headers into a header file and
 * copies the body into a body file. The message's entity is then replaced with one that reads from
 * that file, because the original stream can be read only once.
 */
package com.zalvetia.android.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;

/* package */final class HttpEngineUtils {

	/**
	 * The class holds only static helpers; this constructor throws even when called through
	 * reflection.
	 */
	private HttpEngineUtils() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the full stack trace, including causes, as printStackTrace writes it.
	 */
	public static String toString(Throwable e) {
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		return stringWriter.toString();
	}

	/**
	 * Produces text such as HTTP/1.1; a null input gives null.
	 */
	public static String toString(ProtocolVersion protocolVersion) {
		return protocolVersion == null ? null : String.format("%s/%d.%d", protocolVersion.getProtocol(), protocolVersion.getMajor(),
				protocolVersion.getMinor());
	}

	/**
	 * Produces a line such as "GET /path HTTP/1.1", or null when the request or its request line
	 * is null.
	 */
	public static String toString(HttpRequest request) {
		if (request == null)
			return null;

		final RequestLine requestLine = request.getRequestLine();
		return requestLine != null ? String.format("%s %s %s", requestLine.getMethod(), requestLine.getUri(),
				toString(requestLine.getProtocolVersion())) : null;
	}

	/**
	 * Produces a line such as "HTTP/1.1 200 OK", or null when the response or its status line is
	 * null.
	 */
	public static String toString(HttpResponse response) {
		if (response == null)
			return null;

		final StatusLine statusLine = response.getStatusLine();
		return statusLine != null ? String.format("%s %s %s", toString(statusLine.getProtocolVersion()), statusLine.getStatusCode(),
				statusLine.getReasonPhrase()) : null;
	}

	/**
	 * Reads the whole entity into the file and returns a new entity reading from that file. The
	 * original stream is used up, so callers must set the returned entity. A message without an
	 * entity writes no file and keeps none.
	 */
	private static HttpEntity convertToSavedHttpEntity(HttpEntity httpEntity, File savedHttpEntityFile) throws IOException {
		if (httpEntity == null)
			return null;

		FileOutputStream os = null;

		try {
			os = new FileOutputStream(savedHttpEntityFile);
			httpEntity.writeTo(os);
			// The file stream stays open for whoever consumes the returned entity, and the length
			// comes from the file just written.
			return new InputStreamEntity(new FileInputStream(savedHttpEntityFile), savedHttpEntityFile.length());
		} finally {
			// This runs whether or not writeTo fails; a failed copy leaves a partial file, and the
			// exception passes to the caller.
			if (os != null)
				os.close();
		}
	}

	private static void dumpHttpHeader(HttpMessage message, File headerFile) throws IOException {
		FileWriter fileWriter = null;

		try {
			fileWriter = new FileWriter(headerFile);
			// Both interfaces are checked, so the first line is the request line or the status
			// line, followed by one "Name: value" line per header.
			if (message instanceof HttpRequest) {
				fileWriter.write(toString((HttpRequest) message) + "\n");
			}
			if (message instanceof HttpResponse) {
				fileWriter.write(toString((HttpResponse) message) + "\n");
			}
			Header[] headers = message.getAllHeaders();
			for (Header header : headers) {
				fileWriter.write(String.format("%s: %s\n", header.getName(), header.getValue()));
			}
		} finally {
			if (fileWriter != null)
				fileWriter.close();
		}
	}

	public static HttpUriRequest dumpHttpRequest(String id, HttpUriRequest request, File dir) throws IOException {
		// If the directory can't be created, opening the header file throws an IOException, which
		// HttpEngine catches to turn sniffing off.
		dir.mkdirs();

		final File headerFile = new File(dir, String.format("%s-request-header", id));
		dumpHttpHeader(request, headerFile);

		// Only entity-enclosing requests such as POST or PUT can get a body file; such a request
		// with no entity gets none.
		if (request instanceof HttpEntityEnclosingRequest) {
			final HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
			final File entityFile = new File(dir, String.format("%s-request-body", id));
			final HttpEntity entity = convertToSavedHttpEntity(entityEnclosingRequest.getEntity(), entityFile);
			entityEnclosingRequest.setEntity(entity);
		}
		return request;
	}

	/**
	 * Writes "<id>-response-header" and "<id>-response-body" (when the response has a body), then
	 * swaps in the file-backed entity.
	 */
	public static HttpResponse dumpHttpResponse(String id, HttpResponse response, File dir) throws IOException {
		dir.mkdirs();

		final File headerFile = new File(dir, String.format("%s-response-header", id));
		dumpHttpHeader(response, headerFile);

		final File entityFile = new File(dir, String.format("%s-response-body", id));
		final HttpEntity entity = convertToSavedHttpEntity(response.getEntity(), entityFile);
		response.setEntity(entity);

		return response;
	}
}
