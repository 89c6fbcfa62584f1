/*
 * Builds Intents for other apps: an image capture written to a given Uri, a pick from external
 * gallery images, and an email send with subject and body. The attachment variant first writes the
 * bitmap to a PNG in the file cache's mail folder, then adds that file's Uri as the stream extra.
 */
package com.lanrevo.mealplanner.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.NestleApplication;

import java.io.File;

/**
 * This class provide help-methods to simplify calls to start external other applications like
 * camera, gallery, etc.
 */
public final class IntentUtils {
    private static final String CACHE_FOLDER = "mail";

    private IntentUtils() {
        throw new UnsupportedOperationException();
    }

    public static Intent getStartCamera(Uri captureUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

        return intent;
    }

    public static Intent getStartGallery() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Intent getStartEmail(String title, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        // message/rfc822 asks for apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        return intent;
    }

    public static Intent getStartEmail(String title, String body, Bitmap attachment) {
        // The name is a timestamp placed between the "attachment." prefix and the ".png" suffix,
        // and the file is written before the intent is built.
        File temp = new File(getCacheFolder(), DateUtils.getIso8601Stamp("attachment.", ".png"));

        BitmapUtils.bitmapToFile(attachment, temp);

        Uri imageUri = Uri.fromFile(temp);

        Intent intent = getStartEmail(title, body);

        intent.putExtra(Intent.EXTRA_STREAM, imageUri);

        return intent;
    }

    private static File getCacheFolder() {
        return NestleApplication.getFileCache().getFolder(CACHE_FOLDER);
    }
}
