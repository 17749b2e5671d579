package com.daldelix.easylib.web;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hands its {@link #verify(String, SSLSession)} method over to the platform's default
 * hostname verifier, so the usual hostname checking is performed.
 */
public class AcceptAllHostnameVerifier implements HostnameVerifier {

	/**
	 * Captured once at class load. Later calls to setDefaultHostnameVerifier are not seen here.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(final String hostname, final SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}

}
