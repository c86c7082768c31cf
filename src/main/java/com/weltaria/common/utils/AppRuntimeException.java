/*
 * Unchecked exception with the four standard constructors, each passing its message and cause
 * unchanged to RuntimeException; it adds no state or behaviour of its own.
 */
package com.weltaria.common.utils;

public class AppRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 3462270716546812231L;

	public AppRuntimeException() {
	}

	public AppRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public AppRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppRuntimeException(Throwable throwable) {
		super(throwable);
	}

}
