package com.daldelix.easylib.async;

/**
 * Handed to {@link SimpleCallback#success(WebSuccessData)} with the request's response.
 */
public class WebSuccessData<R extends WebResponse> {
	private final R response;
	
	public WebSuccessData(R response) {
		this.response = response;
	}
	
	public R getResponse() {
		return response;
	}
}
