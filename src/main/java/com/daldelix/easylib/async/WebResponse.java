package com.daldelix.easylib.async;

/**
 * Implemented by the response type of a web request.
 */
public interface WebResponse {
}
