/*
 * Assembles an Apache HttpGet by collecting a base URI, path segments, query parameters and
 * headers through chained calls, each returning the same builder. Nothing is combined or encoded
 * until build runs. build starts from the base URI, or an empty one, appends segments and then
 * parameters in the order they were added, and finally attaches the headers to the request. The
 * lists persist across calls, so one builder keeps accumulating state until it is cleared.
 */
package com.zalvetia.android.http.builders;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builder for {@code org.apache.http.client.methods.HttpGet} class.
 *
 */
public class HttpGetBuilder {

    protected Uri uri;

    /**
     * Segments are appended after the base URI's own path at build time, and each string is
     * encoded as a single segment.
     */
    protected final List<String> paths = new ArrayList<String>();

    protected final List<NameValuePair> params = new ArrayList<NameValuePair>();

    protected final List<Header> headers = new ArrayList<Header>();

    public HttpGetBuilder reset() {
        uri = null;
        params.clear();

        return this;
    }

    public HttpGetBuilder uri(final Uri uri) {
        this.uri = uri;

        return this;
    }

    public HttpGetBuilder uri(final String uri) {
        this.uri = Uri.parse(uri);

        return this;
    }

    public HttpGetBuilder path(final String ... paths) {
        return path(Arrays.asList(paths));
    }

    public HttpGetBuilder path(final Collection<? extends String> paths) {
        this.paths.addAll(paths);

        return this;
    }

    public HttpGetBuilder param(final String name, final Object value) {
        return param(name, value, true);
    }

    /**
     * A null value is dropped only when required is false; otherwise String.valueOf turns a null
     * into the text "null", which is sent as the value.
     */
    public HttpGetBuilder param(final String name, final Object value, final boolean required) {
        if (value != null || required) {
            params.add(new BasicNameValuePair(name, String.valueOf(value)));
        }

        return this;
    }

    public HttpGetBuilder header(final String name, final String value) {
        return header(new BasicHeader(name, value));
    }

    public HttpGetBuilder header(final Header header) {
        headers.add(header);

        return this;
    }

    public HttpGet build() {
        final Uri.Builder uriBuilder;

        // Without a base URI the builder has no scheme or host, so the request target is built
        // from segments and parameters alone.
        if (uri == null) {
            uriBuilder = new Uri.Builder();
        } else {
            uriBuilder = uri.buildUpon();
        }

        for (final String path : paths) {
            uriBuilder.appendPath(path);
        }

        for (final NameValuePair param : params) {
            uriBuilder.appendQueryParameter(
                param.getName(),
                param.getValue()
            );
        }

        final HttpGet request = new HttpGet(uriBuilder.build().toString());

        // Headers go on the finished request because HttpGet, not the URI, carries them.
        for (final Header header : headers) {
            request.addHeader(header);
        }

        return request;
    }
}
