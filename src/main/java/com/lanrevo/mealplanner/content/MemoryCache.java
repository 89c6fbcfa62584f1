package com.lanrevo.mealplanner.content;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL for ImageLoader. The map is synchronized because the loader's worker threads and
 * the UI thread use it at once. Bitmaps are held softly, so the system may reclaim them; get then
 * returns null, as it does for a URL stored with a null bitmap, and the loader fetches it again.
 */
public class MemoryCache {

	private final Map<String, SoftReference<Bitmap>> cache =
			Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public Bitmap get(String url) {
		SoftReference<Bitmap> reference = cache.get(url);
		return reference == null ? null : reference.get();
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}

	public void clear() {
		cache.clear();
	}
}
