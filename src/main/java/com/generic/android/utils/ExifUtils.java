package com.generic.android.utils;

import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * The class provides operations and helper methods associated with EXIF attributes.
 */
public final class ExifUtils {

    /**
     * Private constructor to prohibit instantiation.
     */
    private ExifUtils() {
        // Throws so that even reflective construction fails; the class holds only static helpers.
        throw new UnsupportedOperationException();
    }

    /**
     * EXIF reference value does not contain any physical information, that's why all
     * matrix's properties are strictly defined. This set of values and the set of values in a
     * reference does not match each other, because any modification of the matrix made by
     * {@link #getNormalizationMatrix(String)} is a result of interpretation of the reference
     * values and usage of the {@link Matrix} binary operations. It's somehow ambiguous, but
     * works fine.
     * 
     * @param filePath
     *            An absolute path to an image.
     * @return Transformation matrix for the normalization of the passed image. Identity matrix
     *         if the orientation attribute is absent, <u>null</u> if its value is unknown.
     * @throws IOException
     *             If the EXIF data of the image could not be read.
     */
    public static Matrix getNormalizationMatrix(String filePath) throws IOException {
        ExifInterface exif = new ExifInterface(filePath);
        // The constructor throws IOException for an unreadable file. A missing tag defaults to 1
        // (ORIENTATION_NORMAL), which leaves the identity matrix.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix normalizer = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                normalizer.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                // Rotations here have no pivot and turn around the origin (0, 0), so callers must
                // translate the result back into view.
                normalizer.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                normalizer.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                normalizer.setScale(-1, 1);
                // Mirror on the x axis first, then rotate by -90; postRotate applies after the
                // scale.
                normalizer.postRotate(-90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                normalizer.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                normalizer.setScale(1, -1);
                normalizer.postRotate(-90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                normalizer.setRotate(-90);
                break;
            default:
                // Unrecognised values, including ORIENTATION_UNDEFINED (0), return null, so
                // callers must check for null before use.
                normalizer = null;
                break;
        }

        return normalizer;
    }

}
