/*
 * Copies byte streams in 16 KiB batches, both for local file copies and for HTTP downloads into a
 * file, and can resume a partial file with a Range request. Downloads report progress to a
 * StreamListener. Its isAlive result is polled before starting and after every batch, so the
 * caller can cancel. Cancellation or an IOException makes a download return false, and the close
 * helper logs close errors instead of throwing them.
 */
package com.generic.android.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StreamUtils {

    private static final String TAG = StreamUtils.class.getSimpleName();

    public static final int UNIT_KILOBYTE = 1024;

    private static final int DEFAULT_BUFFER_SIZE = 16 * UNIT_KILOBYTE;

    private static final int DEFAULT_TIMEOUT = 10000;

    private StreamUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * total is the number of bytes already in the destination, so progress is cumulative: resuming
     * after 4096 bytes, a first 16384-byte read reports 20480. length may be -1 when unknown;
     * onStart gets it as is, while onBatchComplete gets it clamped to 0. Returns true with no
     * listener, otherwise only if the listener is still alive at the end.
     */
    private static boolean copyStreamUnsafe(InputStream in, OutputStream out, StreamListener listener, long total, long length) throws IOException {
        boolean success = false;
        long processed = total;
        if (listener != null) {
            if (!listener.isAlive()) {
                return success;
            }
            listener.onStart(length);
        }
        byte[] data = new byte[DEFAULT_BUFFER_SIZE];
        while (true) {
            int count = in.read(data, 0, DEFAULT_BUFFER_SIZE);
            if (count == -1) {
                break;
            }
            out.write(data, 0, count);
            if (listener != null) {
                processed += count;
                listener.onBatchComplete(processed, Math.max(length, 0));
                // A listener that dies stops the copy only after the current batch has been
                // written.
                if (!listener.isAlive()) {
                    break;
                }
            }
        }
        if (listener != null && listener.isAlive()) {
            listener.onComplete(processed);
        }
        success = listener == null || listener.isAlive();
        return success;
    }

    public static boolean copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        // With no listener the copy can only fail by throwing, so this returns true whenever no
        // IOException occurs.
        boolean success = copyStreamUnsafe(in, out, null, 0, 0);
        in.close();
        out.close();
        return success;
    }

    public static boolean downloadFile(String url, File outFile) {
        return downloadFile(url, outFile, null, false);
    }

    public static boolean downloadFile(String url, File outFile, StreamListener listener) {
        return downloadFile(url, outFile, listener, false);
    }

    public static boolean downloadFile(String url, File outFile, StreamListener listener, boolean resume) {
        if (listener != null && !listener.isAlive()) {
            return false;
        }
        boolean success = false;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = connect(url);
            long processed = 0;
            // Reading the content length connects this first connection, so a Range header can no
            // longer be added to it; that is why a second connection is opened below.
            long length = connection.getContentLength();
            if (resume && outFile.exists()) {
                processed = outFile.length();
                // Only a strictly shorter local file asks for the remainder: for 3000 of 5000
                // bytes the header is bytes=3000-.
                if (processed < length) {
                    connection.disconnect();
                    connection = connect(url);
                    connection.setRequestProperty("Range", "bytes=" + processed + "-");
                }
            }
            // A complete file returns true when resuming. An unknown length of -1 always downloads.
            if (length >= 0 && processed >= length) {
                connection.disconnect();
                return resume;
            }
            connection.setInstanceFollowRedirects(true);
            input = connection.getInputStream();
            // A server that ignores the Range header sends the whole body: it replaces the file.
            if (processed > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                processed = 0;
            }
            // Appends when resuming a partial download, otherwise truncates the file.
            output = new FileOutputStream(outFile, processed > 0);
            success = copyStreamUnsafe(input, output, listener, processed, length);
            connection.disconnect();
        } catch (final IOException e) {
            Log.e(TAG, String.format("Failed to download url \"%s\" to file \"%s\"", url, outFile), e);
            if (listener != null) {
                listener.onFail(e.getMessage());
            }
        } finally {
            close(input);
            close(output);
        }
        return success;
    }

    /**
     * The timeouts are set before anything connects, so they hold for reading the content length too.
     */
    private static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(DEFAULT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_TIMEOUT);
        return connection;
    }

    /**
     * Closes given closeable.
     */
    public static void close(Closeable closeable) {
        // Null is ignored, so this can run in finally blocks for streams that were never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException e) {
                Log.e(TAG, "Could not close stream", e);
            }
        }
    }

    public interface StreamListener {

        void onStart(long length);

        void onBatchComplete(long itemsProcessed, long itemsTotal);

        void onComplete(long itemsProcessed);

        void onFail(String error);

        /**
         * Polled before the transfer and after each batch; returning false cancels it and makes
         * the copy return false.
         */
        boolean isAlive();

        /**
         * No-op base whose isAlive is always true, so a subclass overrides only the callbacks it
         * needs and never cancels unless it overrides isAlive.
         */
        abstract class Adapter implements StreamListener {

            @Override
            public void onStart(long length) {
                // Do nothing
            }

            @Override
            public void onBatchComplete(long itemsProcessed, long itemsTotal) {
                // Do nothing
            }

            @Override
            public void onComplete(long itemsProcessed) {
                // Do nothing
            }

            @Override
            public void onFail(String error) {
                // Do nothing
            }

            @Override
            public boolean isAlive() {
                return true;
            }
        }
    }
}
