/*
 * Checks AcceptAllHostnameVerifier against a stub SSL session whose peer certificate is the
 * embedded one, and compares its answers with the platform's default verifier. Because the session
 * offers nothing but that certificate, every verdict has to come from matching the host name
 * against it.
 */
package com.daldelix.easylib.web;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcceptAllHostnameVerifierTest {

	/** Self-signed, CN and subjectAltName example.com. */
	private static final String CERT = "MIIBmzCCAUGgAwIBAgIUHprwmFmB+Ydkhr/CZO2dB2Gy6/EwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAwwLZXhhbXBsZS5jb20wIBcNMjYxMjE2MTU1NjIyWhgPMjEyNjExMjIxNTU2MjJaMBYxFDASBgNVBAMMC2V4YW1wbGUuY29tMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjBjDsITrtAnqUmyXm/LBBbLySQMsf7ccX7RqY0UFAMgnSNhrd7smqRowf2/zSMP1jCzLdTdpFYmJxGBXM5pCL6NrMGkwHQYDVR0OBBYEFIBRYX7AgGaxd1D9R6D8rPWFrmX/MB8GA1UdIwQYMBaAFIBRYX7AgGaxd1D9R6D8rPWFrmX/MA8GA1UdEwEB/wQFMAMBAf8wFgYDVR0RBA8wDYILZXhhbXBsZS5jb20wCgYIKoZIzj0EAwIDSAAwRQIgRUj0pvF8c8Y3f1lU8VLf8ssV8ohRop2Otl0aiaJF8IICIQCt04P570uukHbjRV26ZXqnSTqvnjSxoIE2jMbG6Efa8g==";

	@Test
	public void answersAsThePlatformVerifier() throws Exception {
		// The Base64 text is decoded and parsed as an X.509 certificate.
		final Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));
		// The proxy answers getPeerCertificates with the certificate and returns null for every
		// other method.
		SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SSLSession.class },
				(proxy, method, args) -> method.getName().equals("getPeerCertificates") ? new Certificate[] { cert } : null);
		HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
		AcceptAllHostnameVerifier verifier = new AcceptAllHostnameVerifier();

		// The host named in the certificate passes, while a host it does not name is refused.
		assertTrue(verifier.verify("example.com", session));
		assertFalse(verifier.verify("other.example.org", session));
		// This ties the verifier's answer for the unnamed host to the platform's own verdict.
		assertEquals(platform.verify("other.example.org", session), verifier.verify("other.example.org", session));
	}
}
