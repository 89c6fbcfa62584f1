/*
 * Before each test an HttpServer starts on a free local port with three handlers: a body sent
 * without a length, a full 200 answer that ignores Range, and one that never answers. The tests
 * call StreamUtils.downloadFile against them and check the file written or how soon it gives up;
 * tearDown frees the silent handler before stopping the server.
 */
package com.generic.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads as the weekly planning and the images take them, from a plain HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class StreamUtilsTest {

	private static final byte[] PLANNING = "Monday: carrot puree\nTuesday: apple and pear\n".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Holds the silent handler until tearDown, so its thread does not linger for up to 20 seconds.
	 */
	private final CountDownLatch done = new CountDownLatch(1);

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads, so a handler blocked on the latch does not hold up requests to the
		// other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		// No length given: the body goes chunked.
		server.createContext("/chunked", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A length of 0 makes HttpServer send the body chunked, with no Content-Length.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(PLANNING);
				exchange.close();
			}
		});
		// Ignores any Range header.
		server.createContext("/whole", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, PLANNING.length);
				exchange.getResponseBody().write(PLANNING);
				exchange.close();
			}
		});
		// Takes the request and does not answer.
		server.createContext("/silent", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					done.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Counting down first frees the blocked handler; stop(0) then does not wait for open
		// exchanges.
		done.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void aBodyWithoutLengthIsDownloadedAndAResumeTheServerIgnoresReplacesTheFile() throws IOException {
		File planning = new File(folder.getRoot(), "planning.txt");
		assertTrue(StreamUtils.downloadFile(url("/chunked"), planning));
		assertEquals(new String(PLANNING, StandardCharsets.UTF_8), new String(Files.readAllBytes(planning.toPath()), StandardCharsets.UTF_8));

		File partial = new File(folder.getRoot(), "partial.txt");
		FileOutputStream out = new FileOutputStream(partial);
		// The first 10 of the 45 bytes make the partial file; a download that kept them and
		// appended the whole answer would give 55 bytes, so only a replaced file passes.
		out.write(PLANNING, 0, 10);
		out.close();
		assertTrue(StreamUtils.downloadFile(url("/whole"), partial, null, true));
		assertEquals(new String(PLANNING, StandardCharsets.UTF_8), new String(Files.readAllBytes(partial.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aServerThatDoesNotAnswerTimesOut() {
		long start = System.currentTimeMillis();
		assertFalse(StreamUtils.downloadFile(url("/silent"), new File(folder.getRoot(), "image.png")));
		// 15 seconds sits below the handler's 20-second wait, so the call must give up on its own
		// to return false this soon.
		assertTrue(System.currentTimeMillis() - start < 15000);
	}
}
