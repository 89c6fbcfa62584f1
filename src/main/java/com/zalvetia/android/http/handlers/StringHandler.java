/*
 * Reads an HTTP response body fully into a String and ignores the source argument.
 */
package com.zalvetia.android.http.handlers;

import com.zalvetia.android.http.ResponseHandler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Handler that creates a string representation of an {@code org.apache.http.HttpResponse}.
 *
 */
public class StringHandler<Input> implements ResponseHandler<Input, String> {

    @Override
    public String handleResponse(final HttpResponse response, final Input source) throws IOException {
        // Uses the entity's Content-Type charset when present, otherwise HttpClient's default text
        // charset.
        return EntityUtils.toString(response.getEntity());
    }
}
