package com.zalvetia.android.http.handlers;

import com.zalvetia.android.http.ResponseHandler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Handler that creates a byte array representation of an {@code org.apache.http.HttpResponse}.
 *
 */
public class ByteArrayHandler<Input> implements ResponseHandler<Input, byte[]> {

    /**
     * The whole response body is read into memory. The source argument is not used.
     */
    @Override
    public byte[] handleResponse(final HttpResponse response, final Input source) throws IOException {
        return EntityUtils.toByteArray(response.getEntity());
    }
}
