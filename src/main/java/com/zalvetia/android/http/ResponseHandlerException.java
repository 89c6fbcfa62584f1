/*
 * A checked IOException that a handler can throw, so HttpEngine logs and rethrows it like a
 * network error.
 */
package com.zalvetia.android.http;

import java.io.IOException;

public class ResponseHandlerException extends IOException {

	public ResponseHandlerException() {
		super();
	}

	public ResponseHandlerException(String message) {
		super(message);
	}

	/**
	 * initCause works here because super(message) leaves the cause unset.
	 */
	public ResponseHandlerException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}

	public ResponseHandlerException(Throwable cause) {
		super();
		initCause(cause);
	}

}
