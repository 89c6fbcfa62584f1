/*
 * Loads images for ImageViews from a URL through three tiers: a memory cache, files in the file
 * cache's images folder, and finally a download into that folder. Misses are decoded on a fixed
 * pool of three worker threads and posted back on the view's Activity UI thread. A weak map
 * records the latest URL requested for each view. The worker checks that map before loading and
 * again before setting the bitmap, so a view rebound to another URL in the meantime keeps its
 * newer image. init must run before getLoader returns a usable instance.
 */
package com.lanrevo.mealplanner.content;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.generic.android.utils.StreamUtils;
import com.lanrevo.mealplanner.utils.BitmapUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private static ImageLoader loader;
	
	private final static String CACHE_FOLDER = "images";
	/** Added to the URL to key a picture kept at full size apart from its scaled icon. */
	private final static String FULL_SIZE_KEY = "#full";

	private static final int DEFAULT_ICON_SIZE = 64;
	private static final int DEFAULT_ICON_SIZE_MIN = 16;
	private static final int DEFAULT_ICON_SIZE_MAX = 128;
	
	private static final int THREAD_POOL_SIZE = 3;

	private int iconSize = DEFAULT_ICON_SIZE;
	
	private final FileCache fileCache;
	private final MemoryCache memoryCache;
	
    /**
     * Weak keys let views be garbage-collected; the synchronized wrapper matters because worker
     * threads read the map while the UI thread writes it.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService;

	/**
	 * When nonzero, this drawable is shown while an image loads and when loading yields no bitmap.
	 */
	private int drawableStubID;

	
	public static void init(FileCache fileCache, MemoryCache memoryCache) {
		loader = new ImageLoader(fileCache, memoryCache);
	}
	
	public static ImageLoader getLoader() {
		return loader;
	}
	
	protected ImageLoader(FileCache fileCache, MemoryCache memoryCache) {
		this.executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		this.fileCache = fileCache;
		this.memoryCache = memoryCache;
	}
	
	/** Sets the icon's side size. Valid range between 16 and 128 pixels. Default size is 64 pixels */
	public void setIconSize(int sizeInPixel) {
		// Clamps out-of-range sizes, so 200 becomes 128 and 10 becomes 16; only bitmaps decoded
		// afterwards use the new size, and icons already cached keep their old size under the same
		// key.
		if(sizeInPixel < DEFAULT_ICON_SIZE_MIN) 
			sizeInPixel = DEFAULT_ICON_SIZE_MIN;
		else if(sizeInPixel > DEFAULT_ICON_SIZE_MAX) 
			sizeInPixel = DEFAULT_ICON_SIZE_MAX;
		
		this.iconSize = sizeInPixel;
	}
	
	/**
	 * On disk only the images folder is cleared, while the whole memory cache is emptied.
	 */
	public void clearCache() {
		memoryCache.clear();
		fileCache.clear(CACHE_FOLDER);
	}
	
	public void displayImage(ImageView imageView, String url) {
		displayImage(imageView, url, true);
	}
	
	public void displayImage(ImageView imageView, String url, boolean scale) {
		// Recorded before any lookup, so a task already queued for an older URL of this view sees
		// the change and skips.
		imageViews.put(imageView, url);
		
		// Scaled and full-size decodes of one URL are cached under different keys, such as url and
		// url#full.
		Bitmap bitmap = memoryCache.get(scale ? url : url + FULL_SIZE_KEY);
		if(bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			if(drawableStubID != 0)
				imageView.setImageResource(drawableStubID);

			executorService.submit(new PhotoLoaderRunnable(imageView, url, scale));
		}
	}
		
	/**
	 * Downloads synchronously on the caller's thread into the same file getBitmap reads, so a
	 * later displayImage can decode it without another download.
	 */
	public File downloadFile(String url) {
		File file = getFile(url);
		StreamUtils.downloadFile(url, file);
		return file;
	}
	
	private boolean isImageViewReused(ImageView imageView, String url) {
		String tag = imageViews.get(imageView);
		
		return (tag == null || !tag.equals(url));
	}
	
	/**
	 * Tries the cached file first; a null decode, as for a missing or unreadable file, triggers a
	 * download over that file and one more decode.
	 */
	private Bitmap getBitmap(String url, boolean scaled) {
		Bitmap bitmap;
		
		File file = getFile(url);
			
		if(scaled)
			bitmap = BitmapUtils.decodeWithCaution(file.getPath(), iconSize, iconSize);
		else
			bitmap = BitmapFactory.decodeFile(file.getPath());
		
		if(bitmap == null) {
			StreamUtils.downloadFile(url, file);
			if(scaled)
				bitmap = BitmapUtils.decodeWithCaution(file.getPath(), iconSize, iconSize);
			else
				bitmap = BitmapFactory.decodeFile(file.getPath());
		}

		return bitmap;
	}
	
	private File getFile(String url) {
		return fileCache.getFile(url, CACHE_FOLDER);
	}

	private class PhotoLoaderRunnable implements Runnable {
		private ImageView imageView;
		private String url;
		private boolean scale;
		
		/**
		 * Defaults to a scaled icon.
		 */
		public PhotoLoaderRunnable(ImageView imageView, String url) {
			this(imageView, url, true);
		}
		
		public PhotoLoaderRunnable(ImageView imageView, String url, boolean scale) {
			this.imageView = imageView;
			this.url = url;
			this.scale = scale;
		}
		
		public void run() {
			if(isImageViewReused(imageView, url)) return;
			
			final Bitmap bitmap = getBitmap(url, scale);
			memoryCache.put(scale ? url : url + FULL_SIZE_KEY, bitmap);
			
			// Requires the view's context to be an Activity, since the cast fails otherwise.
			Activity a = (Activity)imageView.getContext();
			a.runOnUiThread(new Runnable() {
				
				public void run() {
					// Checked again on the UI thread because the view may have been rebound while
					// the bitmap was loading.
					if(isImageViewReused(imageView, url)) return;
					
					if(bitmap != null)
						imageView.setImageBitmap(bitmap);
					else if(drawableStubID != 0)
						imageView.setImageResource(drawableStubID);
				}
			});
		}
	}
}
