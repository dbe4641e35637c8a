package com.ibm.mobile.application.network;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Connection settings shared by every request: the timeout and, for debuggable builds, https
 * without certificate checks.
 */
public class AllowSSLSocketFactory {

	/** Connect and read timeout of every connection, in milliseconds. */
	public static int TIMEOUT_MS = 30000;

	/** While true, https connections accept the server's certificate without checking it. */
	public static boolean isDebug = false;

	static void configure(HttpURLConnection pConnection) throws GeneralSecurityException {
		pConnection.setConnectTimeout(TIMEOUT_MS);
		pConnection.setReadTimeout(TIMEOUT_MS);
		if (isDebug && pConnection instanceof HttpsURLConnection) {
			TrustManager acceptAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] pChain, String pAuthType) {
				}

				public void checkServerTrusted(X509Certificate[] pChain, String pAuthType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { acceptAll }, null);
			HttpsURLConnection https = (HttpsURLConnection) pConnection;
			https.setSSLSocketFactory(context.getSocketFactory());
			https.setHostnameVerifier((pHost, pSession) -> true);
		}
	}
}
