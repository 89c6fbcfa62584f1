/*
 * Turns an HttpResponse plus a caller-supplied input into the result of HttpEngine.execute.
 */
package com.zalvetia.android.http;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface ResponseHandler<Input, Output> {
    public abstract Output handleResponse(HttpResponse httpResponse, Input input) throws IOException;
}
