package com.daldelix.easylib.async;

/**
 * Handed to {@link SimpleCallback#failure(WebFailedData)} with the exception that made the request fail.
 */
public class WebFailedData {
	private final Exception exception;
	
	public WebFailedData(Exception exception) {
		this.exception = exception;
	}
	
	public Exception getException() {
		return exception;
	}
}
