/*
 * Marks a cancellation as its own subtype of AppRuntimeException, so callers can catch it apart
 * from other runtime failures; each constructor passes its message and cause straight to the
 * parent.
 */
package com.weltaria.common.utils;

public class AppRuntimeCancelException extends AppRuntimeException {
	private static final long serialVersionUID = -1273223116570415161L;

	public AppRuntimeCancelException() {
	}

	public AppRuntimeCancelException(String detailMessage) {
		super(detailMessage);
	}

	public AppRuntimeCancelException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppRuntimeCancelException(Throwable throwable) {
		super(throwable);
	}

}
