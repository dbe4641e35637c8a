package com.ibm.mobile.application.network;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Opens authenticated connections and keeps the downloads that are running, by task. */
public class BaseNetworkUtilities {

	/** A download in progress; cancelling it stops it and drops its partial file. */
	static class Download {
		final HttpURLConnection mConnection;
		final File mFile;
		volatile boolean mCancelled;

		Download(HttpURLConnection pConnection, File pFile) {
			mConnection = pConnection;
			mFile = pFile;
		}
	}

	static final Map<String, Download> sDownloads = new ConcurrentHashMap<String, Download>();

	/** Stops the download running for the task and drops its partial file. */
	public static void cancelInstallation(String pTaskUID) {
		Download download = pTaskUID == null ? null : sDownloads.remove(pTaskUID);
		if (download != null) {
			download.mCancelled = true;
			download.mFile.delete();
			// disconnect waits for a read in progress, so it must not hold up the caller
			new Thread(download.mConnection::disconnect).start();
		}
	}

	/** Opens a connection with basic authentication and the shared timeout. */
	public static HttpURLConnection openConnection(String pUrl, String pUser, String pPassword) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(pUrl).openConnection();
		try {
			AllowSSLSocketFactory.configure(connection);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		String credentials = (pUser == null ? "" : pUser) + ":" + (pPassword == null ? "" : pPassword);
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		return connection;
	}

	/** Sends pBody (none when null) with pMethod and returns the HTTP status. */
	public static int send(String pMethod, String pUrl, String pUser, String pPassword, String pBody) throws IOException {
		HttpURLConnection connection = openConnection(pUrl, pUser, pPassword);
		try {
			connection.setRequestMethod(pMethod);
			if (pBody != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(pBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
