package com.lanrevo.mealplanner.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.generic.android.utils.DatabaseUtils;
import com.generic.android.utils.DateUtils;
import com.generic.android.utils.ExifUtils;
import com.generic.android.utils.ExtraTextUtils;
import com.generic.android.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decoding runs in two passes: power-of-2 sampling bounds memory, then exact scaling.
 */
public final class BitmapUtils {
	private static final String TAG = "Nestle.BitmapUtils";
	
	private static final String URI_START_CONTENT = "content://";
	private static final String URI_START_FILE = "file://";
	private static final Pattern URI_START_HTTP = Pattern.compile("https?://.*");

	public interface ImageDecoderCallback {
		public void onFinish(boolean isCamera, String largePath, String smallPath);
		
		public void onError(Exception exception);
		
		public Activity getActivity();
		
		public File getCacheFolder();
	}
	
	/**
	 * Defines the image path in the filesystem
	 * and matrix of its orientation
	 */
	private static class OrientedImage {
		public String path;
		public Matrix matrix;
		public OrientedImage(String path) {
			this.path = path;
		}
	}
	
	
	private BitmapUtils() {
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * Fits the bitmap inside width x height keeping its aspect ratio and never enlarges it. For
	 * example, 1000x500 into 400x400 gives scale 0.4 and a 400x200 result. A null source returns
	 * null.
	 */
	public static Bitmap scaleBitmapToFit(Bitmap sourceMap, int width, int height, Matrix matrix) {
		if (sourceMap == null) {
			return null;
		}
		
		float scaleW = ((float) width) / sourceMap.getWidth();
		float scaleH = ((float) height) / sourceMap.getHeight();
		float scale = Math.min(scaleW, scaleH);

		if (scale > 1f) {
			// Do not scale up
			return sourceMap;
		}

		if (scaleW < scaleH) {
			// Scaling by Width, modifying Height
			height = Math.round(sourceMap.getHeight() * scale);
		} else if (scaleW > scaleH) {
			// Scaling by Height, modifying Width
			width = Math.round(sourceMap.getWidth() * scale);
		}
		// else - proportions already match
		
		Bitmap bm = null;
		// The caller's matrix is changed in place. Output size then comes from the matrix applied
		// to the full source, and the computed width and height are unused.
		if (matrix != null) {
			// New scaling
			matrix.postScale(scale, scale);
			bm = Bitmap.createBitmap(sourceMap, 0, 0, sourceMap.getWidth(), sourceMap.getHeight(), matrix, true);
		} else {
			bm = Bitmap.createScaledBitmap(sourceMap, width, height, false);
		}
		return bm;
	}
	
	
	public static Matrix getMatrixForRotation(int angle) {
		Matrix matrix = new Matrix();
		matrix.setRotate(angle);
		return matrix;
	}
	
	
	/**
	 * Returns the centred square of the shorter side. For example, 800x600 gives size 600 at sx =
	 * 400 - 300 = 100.
	 */
	public static Bitmap cropCenter(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		
		if (bitmap.getWidth() == bitmap.getHeight()) {
			// Already cropped :)
			return bitmap;
		}
		
		int size, sx, sy;
		if (bitmap.getWidth() > bitmap.getHeight()) {
			size = bitmap.getHeight();
			sx = bitmap.getWidth() / 2 - size / 2;
			sy = 0;
		} else {
			size = bitmap.getWidth();
			sx = 0;
			sy = bitmap.getHeight() / 2 - size / 2;
		}
		
		return Bitmap.createBitmap(bitmap, sx, sy, size, size);
	}
	
	
	/**
	 * With powerOf2 this returns the largest power of 2 that keeps both sides at least at the
	 * target. For example, 4000x3000 into 1000x1000 gives ratios 0.25 and 0.33, logs 2 and 1.58,
	 * rounded down 2 and 1, so 2^1 = 2. Otherwise it returns the rounded larger shrink factor, 4 here.
	 */
	private static int calcSampleSize(Options opt, int maxWidth, int maxHeight, boolean powerOf2) {
		int inWidth = opt.outWidth; 
		int inHeight = opt.outHeight;

		float widthRatio = ((float)maxWidth) / inWidth;
        float heightRatio = ((float)maxHeight) / inHeight;
        int inSampleSize = 1;

        float ratio = Math.min(widthRatio, heightRatio);
        // A ratio of 1 or more means the image already fits, so no sampling is applied.
        if (ratio < 1.0f) {
        	if (powerOf2) {
        		// This is used because of Android treats decompression power of 2  
                int downSampleWidth = (int) Math.floor((Math.log(1f / widthRatio) / Math.log(2)));
                int downSampleHeight = (int) Math.floor((Math.log(1f / heightRatio) / Math.log(2)));
                inSampleSize = 1 << Math.max(Math.min(downSampleWidth, downSampleHeight), 0);
        	} else {
        		int downSampleWidth = Math.round(1f / widthRatio);
        		int downSampleHeight = Math.round(1f / heightRatio);
        		inSampleSize = Math.max(downSampleWidth, downSampleHeight);
        	}
        }
        
        return inSampleSize;
	}

	
	/**
	 * Try to decode file path using 2^n sampling, if heap is too small
	 * 
	 * @param path
	 *            Path in filesystem (not an uri!)
	 * @param maxWidth
	 *            If we want to scale the image - maxWidth used
	 * @param maxHeight
	 *            If we want to scale the image - maxHeight used
	 * @return Decoded bitmap or null if the file does not exist
	 */
	public static Bitmap decodeWithCaution(String path, int maxWidth, int maxHeight) {
		Options opt = new Options();
		// The first decode only fills outWidth and outHeight, without allocating pixels.
		opt.inJustDecodeBounds = true;
		
		if (!new File(path).exists()) {
			return null;
		}
		
		BitmapFactory.decodeFile(path, opt);
		opt.inSampleSize = calcSampleSize(opt, maxWidth, maxHeight, true);
		opt.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(path, opt);
	}
	
	
	/**
	 * Additional checks if file has some tricky Exif instructions
	 * 
	 * @param path
	 *            Filesystem path
	 * @return Matrix with orientation affection or null
	 */
	public static Matrix getOrientationMatrix(String path) {
		// IOException is logged and becomes null, the same as "no correction needed".
		try {
			return Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT ? ExifUtils
					.getNormalizationMatrix(path) : null;
		} catch (IOException e) {
			Log.w(TAG,
					"Error getting exif information from image, path: " + path,
					e);
		}
		return null;
	}
	
	
	/**
	 * Get path to image on filesystem
	 */
	public static OrientedImage getOrientedImage(Context context, Uri fileUri) {
		if (fileUri == null || TextUtils.isEmpty(fileUri.toString())) {
			return null;
		}
		
		// Prefixes are matched on the decoded string, but the content query still uses the
		// original fileUri.
		final String path = ExtraTextUtils.decodeUrl(fileUri.toString()); 
		
		if (path.startsWith(URI_START_FILE)) {
			OrientedImage result = new OrientedImage(path.substring(URI_START_FILE.length()));
			result.matrix = getOrientationMatrix(result.path);
			return result;
		}
		
		// A result comes only from exactly one row. Zero or several rows give null after closing
		// the cursor. A null cursor falls through to the warning.
		if (path.startsWith(URI_START_CONTENT)) {
			String[] project = { MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.ORIENTATION };
			final Cursor cursor = context.getContentResolver().query(fileUri,
					project, null, null, null);
			if (cursor != null) {
				OrientedImage result = null;
				// only a single row describes the image
				if (cursor.getCount() == 1) {
					// get information for containing image
					cursor.moveToFirst();
					
					result = new OrientedImage(DatabaseUtils.getString(
							cursor,
							MediaStore.Images.ImageColumns.DATA));
					final Integer rotation = DatabaseUtils.getInteger(cursor,
							MediaStore.Images.ImageColumns.ORIENTATION);
					
					if (rotation != null) {
						// Setting rotation by orientation provided
						result.matrix = getMatrixForRotation(rotation);
					}
				}
				
				cursor.close();
				
				return result;
			}
		}
		
		// An http(s) uri keeps its url as the path, for checkForNetworkPath to download.
		if (URI_START_HTTP.matcher(path).matches()) {
			return new OrientedImage(fileUri.toString());
		}
		
		Log.w(TAG, "Unrecognized uri: " + path);
		return null;
	}
	
	/**
	 * Matches only when the whole path is an http(s) url. It then downloads to destinationFile and
	 * re-reads orientation from the local copy. On false, result is left unchanged.
	 */
	private static boolean checkForNetworkPath(OrientedImage result, final File destinationFile) {
		final Matcher matchHttp = URI_START_HTTP.matcher(result.path);
		
		if (matchHttp.matches()) {
			StreamUtils.downloadFile(result.path, destinationFile);
			result.path = destinationFile.getPath();
			result.matrix = getOrientationMatrix(result.path);
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Decodes image from uri/network and stores into cache folder from ImageDecoderCallback
	 * @param callback
	 * @param fileUri
	 * @param isCamera
	 * @param sampleWidth
	 * @param sampleHeight
	 */
	public static void startImageDecoder(final ImageDecoderCallback callback, final Uri fileUri, final boolean isCamera,
			final int sampleWidth, final int sampleHeight) {
		
		// Runs on a new thread. onFinish is posted to the UI thread, but onError is called on this
		// worker thread.
		final Thread decoder = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final Activity activity = callback.getActivity();
				final File cacheFolder = callback.getCacheFolder();
				final OrientedImage result = getOrientedImage(callback.getActivity(), fileUri);
				final String outPath;
				final String outPathResized;
				// The stamp ties the large and small cache files of one run together.
				final String uid = DateUtils.getIso8601Stamp();
				
				final File tempFileLarge = new File(cacheFolder, "image." + uid + ".large.jpg");
				final File tempFileSmall = new File(cacheFolder, "image." + uid + ".small.jpg");
				
				try {
					// Download file, if required
					if (!checkForNetworkPath(result, tempFileLarge)) {
						final File startFile = new File(result.path);
						StreamUtils.copyFile(startFile, tempFileLarge);
					}

					outPath = tempFileLarge.getPath();
					outPathResized = tempFileSmall.getPath();
					
					// Setting matrix for recoding
					recodeBitmap(outPath, outPathResized, sampleWidth, sampleHeight, result.matrix, true);
					
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							callback.onFinish(isCamera, outPath, outPathResized);
						}
					});
				}
				// Will catch all errors, which possibly can occur
				catch (final Exception e) {
					Log.e(TAG, "Error getting the picture", e);
					callback.onError(e);
				}
			}
		});
		
		decoder.start();
	}
	
	public static byte[] bitmapToBytes(Bitmap modifiedBitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		modifiedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, /*ignored for PNG*/bos);
		return bos.toByteArray();
	}
	
	public static boolean bitmapToFile(Bitmap bitmap, File fileDest) {
		try {
			byte[] data = bitmapToBytes(bitmap);
			FileOutputStream fos = new FileOutputStream(fileDest);
			fos.write(data);
			fos.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Error encoding email image attachment", e);
			return false;
		}
	}
	
	/**
	 * The order matters: sample first to keep memory low, crop to a square, then scale and orient.
	 * A missing input file makes every step return null, and it ends in the declared
	 * NullPointerException.
	 */
	public static void recodeBitmap(String inFilePath, String outFilePath, int sampleWidth, int sampleHeight, Matrix orientationMatrix, boolean crop) throws IOException, NullPointerException {
		// Resize brutally at first, if out of memory
		Bitmap rawImage = decodeWithCaution(inFilePath, sampleWidth, sampleHeight);
		if (crop)
			rawImage = cropCenter(rawImage);
		// Resize for real
		rawImage = scaleBitmapToFit(rawImage, sampleWidth, sampleHeight, orientationMatrix);
		byte[] imageSDCard = bitmapToBytes(rawImage);
		FileOutputStream fos = new FileOutputStream(outFilePath);
		fos.write(imageSDCard);
		fos.close();
		//cleanup
		rawImage.recycle();
	}
}
