/*
 * Resolves cache files and folders under either external storage or the app's internal cache
 * directory, choosing external whenever that storage is mounted at the time of the call. Names
 * pass through a path sanitiser before use. Folder paths are built segment by segment, and are
 * created on lookup but never on clearing. Clearing walks directories depth-first, so each folder
 * is emptied before it is deleted.
 */
package com.lanrevo.mealplanner.content;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.generic.android.utils.ExtraTextUtils;

import java.io.File;

/** This Class offers file management for the app. */
public class FileCache {

    private static final String TAG = "Nestle.FileCache";
    
    /**
     * Joined with the package name under the external storage root, giving root/Android/data/
     * followed by the package name.
     */
    private static final String DEFAULT_LOCATION = "/Android/data/";
    
	private final File cacheInternal;
	private final File cacheExternal;
	
	public FileCache(Context context) {
		this.cacheInternal = context.getCacheDir();
		this.cacheExternal = new File(Environment.getExternalStorageDirectory(), DEFAULT_LOCATION + context.getPackageName());
		
		// Creation is tried here and again lazily in getExternalCacheAvailability, because the
		// storage may be unmounted at construction.
		if(!cacheExternal.exists())
			createSubFolders(cacheExternal);
	}
	
	private void createSubFolders(File file) {
		if(file.exists()) return;
		
		if(!file.mkdirs())
			Log.e(TAG, "Cache folder (" + file.getPath() + ") could not be created");
	}
	
	
	private boolean getExternalCacheAvailability() {
		boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		// Double-checked under a lock on the folder object, so concurrent callers do not race on
		// mkdirs; the outer check skips the lock once the folder exists.
		if(result && !cacheExternal.exists())
			synchronized (cacheExternal) {
				if(!cacheExternal.exists())
					createSubFolders(cacheExternal);
			}

		return result;
	}
	
	
	public String getEncodedName(String name) {
		return ExtraTextUtils.sanitizePath(name);
	}
	
	public File getFile(String name) {
		return new File(getCache(), getEncodedName(name));
	}
	
	/**
	 * If folderPath is empty or has an empty segment, getFolder returns null and the result is a
	 * bare relative path made of the encoded name.
	 */
	public File getFile(String name, String... folderPath) {
		return new File(getFolder(folderPath), getEncodedName(name));
	}
	
	public File getFolder(String... folderName) {
		return buildPath(getCache(), true, folderName);
	}
	
	/**
	 * Removes everything inside both cache roots but keeps the roots themselves.
	 */
	public void clear() {
		clear(cacheInternal.listFiles());
		clear(cacheExternal.listFiles());
	}
	
	
	/**
	 * Clears the same relative folder in both caches, whichever one is active, and does not create
	 * it if it is absent.
	 */
	public void clear(String... folderName) {
		clear(buildPath(cacheInternal, false, folderName));
		clear(buildPath(cacheExternal, false, folderName));
	}
	
	private File getCache() {
		return getExternalCacheAvailability() ? cacheExternal : cacheInternal;
	}
	
	/**
	 * Returns null for no segments or for any empty segment, so ("images","") gives null, while
	 * ("a","b") gives cache/a/b.
	 */
	private File buildPath(File cache, boolean create, String... folderName) {
		if(folderName == null || folderName.length == 0) return null;
		
		File folder = cache;
		
		for(String p : folderName) {
			if(TextUtils.isEmpty(p)) return null;
			folder = new File(folder, p);
		}

		if(create)
			createSubFolders(folder);		
		
		return folder;
	}
	
	
	private void clear(File[] files) {
		if(files != null)
			for (File file : files)
				clear(file);
	}

	private void clear(File file) {
		if(file == null || !file.exists()) return;
		
		// Children are deleted first because File.delete succeeds on a directory only when it is
		// empty.
		if(file.isDirectory()) {
			clear(file.listFiles());
			
			if(!file.delete()) {
				Log.e(TAG, "Error deleting cache folder: " + file.getPath());
			}
			
		} else if(file.isFile()) {
			if(!file.delete()) {
				Log.e(TAG, "Error deleting cache file: " + file.getPath());
			}
		}
	}
}
