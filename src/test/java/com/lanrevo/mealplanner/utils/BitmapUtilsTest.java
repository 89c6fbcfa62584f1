/*
 * Both tests check that BitmapUtils decodes an image to the requested size, using a 400x400 PNG
 * that photo() writes into the temporary folder. The first decodes the file path directly. The
 * second serves the same bytes from a local HttpServer and hands the http URI to
 * startImageDecoder. Its callback reports the small file's path or an error, while the test pumps
 * the main looper until one of them arrives.
 */
package com.lanrevo.mealplanner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The photos a child or bump takes, and the images the server sends, decoded to the size asked for. */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

	/**
	 * Each test gets a fresh directory, removed afterwards; it also serves as the decoder's cache
	 * folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A 400x400 photo as a PNG file. */
	private File photo() throws Exception {
		File file = folder.newFile("photo.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 does not change the output.
		Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void aPhotoFourTimesTooLargeIsSampledByFour() throws Exception {
		// 400 / 100 = 4, so sampling by 4 yields a width of 100.
		assertEquals(100, BitmapUtils.decodeWithCaution(photo().getPath(), 100, 100).getWidth());
	}

	@Test
	public void aPhotoAtAnHttpAddressIsDownloadedAndDecoded() throws Exception {
		final byte[] png = Files.readAllBytes(photo().toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/photo.png", exchange -> {
			// The declared length matches the bytes written, so the client reads the whole image.
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		final Activity activity = Robolectric.setupActivity(Activity.class);
		// One-element arrays let the anonymous callback hand results back, since it can only
		// capture effectively final locals.
		final String[] small = new String[1];
		final Exception[] error = new Exception[1];
		try {
			BitmapUtils.startImageDecoder(new BitmapUtils.ImageDecoderCallback() {
				public void onFinish(boolean isCamera, String largePath, String smallPath) {
					small[0] = smallPath;
				}

				public void onError(Exception exception) {
					error[0] = exception;
				}

				public Activity getActivity() {
					return activity;
				}

				public File getCacheFolder() {
					return folder.getRoot();
				}
			}, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png"), false, 100, 100);
			// Waits up to 10 seconds, sleeping 10 ms per pass and idling the main looper so work
			// posted there runs; the loop stops once either result is set.
			for (long end = System.currentTimeMillis() + 10000; small[0] == null && error[0] == null && System.currentTimeMillis() < end; ) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.stop(0);
		}

		assertNull(error[0]);
		// The small file at smallPath decodes to the requested width of 100.
		assertEquals(100, BitmapFactory.decodeFile(small[0]).getWidth());
	}
}
