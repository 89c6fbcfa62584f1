package com.lanrevo.mealplanner.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lanrevo.mealplanner.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/** MemoryCache as ImageLoader uses it: a failed download is cached as null and fetched again, a loaded bitmap is served,
 * a picture's icon and its full size are kept apart. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCacheTest {

	private static void await(ImageLoader loader, long tasks) throws Exception {
		Field field = ImageLoader.class.getDeclaredField("executorService");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(loader);
		long end = System.currentTimeMillis() + 10000;
		while (pool.getCompletedTaskCount() < tasks && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		AppHost.idle(0);
	}

	@Test
	public void failedDownloadIsFetchedAgainAndALoadedBitmapServedFromMemory() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileCache files = new FileCache(activity);
		MemoryCache cache = new MemoryCache();
		ImageLoader loader = new ImageLoader(files, cache);
		// Nothing listens on port 1: the download fails and the loader stores null.
		String url = "http://localhost:1/images/recipe-1.png";

		ImageView first = new ImageView(activity);
		loader.displayImage(first, url);
		await(loader, 1);
		assertNull(cache.get(url));
		assertNull(first.getDrawable());

		// The picture reaches the file cache later: a null in memory does not keep the loader from it.
		FileOutputStream out = new FileOutputStream(files.getFile(url, "images"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageView second = new ImageView(activity);
		loader.displayImage(second, url);
		await(loader, 2);
		assertTrue(second.getDrawable() instanceof BitmapDrawable);
		assertNotNull(cache.get(url));

		// Now the bitmap is in memory and shown at once, with no load in between.
		ImageView third = new ImageView(activity);
		loader.displayImage(third, url);
		assertTrue(third.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aPictureShownAsAnIconAndAtFullSizeKeepsBothSizes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileCache files = new FileCache(activity);
		ImageLoader loader = new ImageLoader(files, new MemoryCache());
		String url = "http://localhost:1/images/recipe-2.png";
		FileOutputStream out = new FileOutputStream(files.getFile(url, "images"));
		Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ImageView icon = new ImageView(activity);
		loader.displayImage(icon, url);
		await(loader, 1);
		ImageView full = new ImageView(activity);
		loader.displayImage(full, url, false);
		await(loader, 2);
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertEquals(256, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
	}
}
