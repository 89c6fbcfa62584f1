/*
 * Turns an HTTP response into an object of type T with a Jackson ObjectMapper. The TypeReference
 * keeps generic type arguments that a plain Class cannot carry.
 */
package com.lanrevo.mealplanner.content.backend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvetia.android.http.ResponseHandler;
import com.zalvetia.android.http.ResponseHandlerException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

class JacksonHandler<T> implements ResponseHandler<ObjectMapper, T> {
	private final TypeReference<T> reference;

	public JacksonHandler(final TypeReference<T> reference) {
		this.reference = reference;
	}

	@Override
	public T handleResponse(HttpResponse httpResponse, ObjectMapper mapper) throws IOException {
		// Only status 200 is parsed. Any other code, including 204, throws with the status reason
		// phrase.
		switch (httpResponse.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			return mapper.readValue(EntityUtils.toString(httpResponse.getEntity()), reference);
		default:
			throw new ResponseHandlerException(httpResponse.getStatusLine().getReasonPhrase());
		}

	}
}
