package com.daldelix.easylib.async;

/**
 * Callback for web requests, receiving either the success data or the failure data.
 */
public interface SimpleCallback<R extends WebResponse> extends BaseCallback {
	/**
	 * BaseTask itself only calls started and stopped; these two are left to subclasses.
	 */
	public void success(WebSuccessData<R> data);

	public void failure(WebFailedData data);
}
