/*
 * Assembles an Apache HttpPost from a URI, headers, form parameters and named file or byte-array
 * parts collected through chained calls. build picks the body format from what was collected. If
 * there is any file or byte part, the body is multipart and every parameter becomes a UTF-8 text
 * part; otherwise the parameters become a UTF-8 URL-encoded form. A URI must be set before build
 * is called.
 */
package com.zalvetia.android.http.builders;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builder for {@code org.apache.http.client.methods.HttpPost} class.
 *
 */
public class HttpPostBuilder {

    /**
     * Charset for both the multipart text parts and the URL-encoded form body.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    protected Uri uri;

    protected final List<NameValuePair> params = new ArrayList<NameValuePair>();

    protected final List<Header> headers = new ArrayList<Header>();

    /**
     * Keyed by part name, so adding a second file under the same name replaces the first; HashMap
     * order means parts need not appear in the order they were added.
     */
    protected final Map<String, FileBody> files = new HashMap<String, FileBody>();

    /**
     * Same keying as files: a repeated name keeps only the last byte array.
     */
    protected final Map<String, ByteArrayBody> blobs = new HashMap<String, ByteArrayBody>();

    public HttpPostBuilder reset() {
        uri = null;
        params.clear();
        files.clear();
        blobs.clear();

        return this;
    }

    public HttpPostBuilder uri(final Uri uri) {
        this.uri = uri;

        return this;
    }

    public HttpPostBuilder uri(final String uri) {
        this.uri = Uri.parse(uri);

        return this;
    }

    public HttpPostBuilder param(final String name, final Object value) {
        return param(name, value, true);
    }

    /**
     * A null value is kept only when required is true, and then String.valueOf sends it as the
     * text "null".
     */
    public HttpPostBuilder param(final String name, final Object value, final boolean required) {
        if (value != null || required) {
            params.add(new BasicNameValuePair(name, String.valueOf(value)));
        }

        return this;
    }

    public HttpPostBuilder header(final String name, final String value) {
        return header(new BasicHeader(name, value));
    }

    public HttpPostBuilder header(final Header header) {
        headers.add(header);

        return this;
    }

    public HttpPostBuilder file(final String name, final File file, final String type) {
        files.put(name, new FileBody(file, type));

        return this;
    }

    /**
     * The part name doubles as the file name sent with the bytes.
     */
    public HttpPostBuilder data(final String name, final byte[] data, final String type) {
        blobs.put(name, new ByteArrayBody(data, type, name));

        return this;
    }

    public HttpPost build() {
        // uri is dereferenced directly, so calling build with no URI set, or after reset, throws
        // NullPointerException.
        final HttpPost request = new HttpPost(uri.toString());

        try {
            for (final Header header : headers) {
                request.addHeader(header);
            }

            // Example: params a=1 and b=2 with no files produce the form body "a=1&b=2"; adding
            // one file switches to multipart with three parts.
            if (files.size() > 0 || blobs.size() > 0) {
                final MultipartEntity entity = new MultipartEntity();

                for (final NameValuePair param : params) {
                    entity.addPart(
                        param.getName(),
                        new StringBody(
                            param.getValue(),
                            Charset.forName(DEFAULT_CHARSET)
                        )
                    );
                }

                for (final Map.Entry<String, FileBody> file : files.entrySet()) {
                    final FileBody body = file.getValue();

                    entity.addPart(
                        file.getKey(),
                        body
                    );
                }

                for (final Map.Entry<String, ByteArrayBody> blob : blobs.entrySet()) {
                    entity.addPart(
                        blob.getKey(),
                        blob.getValue()
                    );
                }

                request.setEntity(entity);
            } else {
                request.setEntity(new UrlEncodedFormEntity(params, DEFAULT_CHARSET));
            }

            return request;
        } catch (final IllegalCharsetNameException e) {
            // UTF-8 should be supported by spec
            throw new InternalError("UTF-8 is not supported");
        } catch (final UnsupportedEncodingException e) {
            // Charset failures are turned into InternalError, an unchecked error, so build
            // declares no checked exceptions.
            throw new InternalError("UTF-8 is not supported");
        }
    }
}
