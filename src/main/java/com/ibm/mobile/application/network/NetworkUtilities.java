/*
 * Runs HTTP GETs and downloads against the app center server, using the authenticated connections
 * and the running-download map of BaseNetworkUtilities. getData does the GET on the calling
 * thread, and attemptGet runs it on a new thread. attemptDownload streams to a file on a new
 * thread and registers itself in sDownloads so that cancelInstallation can stop it. Results reach
 * the caller's handler objects, posted through a Handler when one is given.
 */
package com.ibm.mobile.application.network;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/** HTTP GETs and downloads against the app center server, with basic authentication. */
public class NetworkUtilities extends BaseNetworkUtilities {

	/**
	 * Makes a GET and reports the status and body, through pHandler when one is given, else on the
	 * calling thread.
	 */
	public static void getData(String pUrl, String pUser, String pPassword, Handler pHandler, final IRetrieveResponseHandler pResponseHandler) {
		// The outcome is captured as a Runnable first, so the connection is already closed before
		// the handler runs, whether or not a Handler was given.
		Runnable report;
		try {
			HttpURLConnection connection = openConnection(pUrl, pUser, pPassword);
			try {
				final int status = connection.getResponseCode();
				// A status of 400 or more has its body in the error stream, so the caller still
				// gets the server's JSON body on failures.
				InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
				// result is null when there is no stream or when the body is not a JSON array,
				// e.g. a JSON object.
				final JSONArray result = toJSONArray(in);
				report = () -> pResponseHandler.onGetComplete(status, result);
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			report = () -> pResponseHandler.onGetError(e);
		}
		if (pHandler != null) {
			pHandler.post(report);
		} else {
			report.run();
		}
	}

	/** getData on a background thread. */
	public static void attemptGet(final String pUrl, final String pUser, final String pPassword, final Handler pHandler,
			final IRetrieveResponseHandler pResponseHandler) {
		new Thread(() -> getData(pUrl, pUser, pPassword, pHandler, pResponseHandler)).start();
	}

	/**
	 * Downloads pUrl on a background thread into the app's file pFileName, readable by the
	 * installer, then reports through pHandler. A cancelled download reports nothing.
	 */
	public static void attemptDownload(final String pUrl, final String pFileName, final String pTaskUID, final Handler pHandler,
			final Context pContext, final IDownloadHandler pDownloadHandler, final String pUser, final String pPassword) {
		new Thread(() -> {
			File file = pContext.getFileStreamPath(pFileName);
			Download download = null;
			// Stays -1 when no status arrives, e.g. when the connection cannot open; an
			// IOException also resets it to -1.
			int status = -1;
			try {
				HttpURLConnection connection = openConnection(pUrl, pUser, pPassword);
				download = new Download(connection, file);
				// Registered before the first read, so cancelInstallation can stop the download
				// while it waits for the status or the body.
				sDownloads.put(pTaskUID, download);
				status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					try (InputStream in = connection.getInputStream();
							OutputStream out = pContext.openFileOutput(pFileName, Context.MODE_PRIVATE)) {
						byte[] buffer = new byte[8192];
						// The cancel flag is checked before each 8192-byte read, so a cancel stops
						// the copy at the next chunk.
						for (int n; !download.mCancelled && (n = in.read(buffer)) != -1;) {
							out.write(buffer, 0, n);
						}
					}
					// The file was written as MODE_PRIVATE, so it is made world-readable here to
					// let the package installer open it.
					file.setReadable(true, false);
				}
			} catch (IOException e) {
				status = -1;
			} finally {
				if (download != null) {
					// Removes the entry only if it still maps to this download, so a newer
					// download started for the same task UID keeps its entry.
					sDownloads.remove(pTaskUID, download);
				}
			}
			// A cancelled download deletes its file again, because the copy may have written to it
			// after cancelInstallation deleted it. It then returns without posting any result.
			if (download != null && download.mCancelled) {
				file.delete();
				return;
			}
			final int result = status;
			pHandler.post(() -> {
				if (result == HttpURLConnection.HTTP_OK) {
					pDownloadHandler.onDownloadComplete(pFileName, pTaskUID);
				} else {
					pDownloadHandler.onDownloadFail(result, pTaskUID);
				}
			});
		}).start();
	}

	/**
	 * Reads the whole stream into memory, closes it, and decodes it as UTF-8; a body that does not
	 * parse yields null rather than an exception.
	 */
	private static JSONArray toJSONArray(InputStream pIn) throws IOException {
		if (pIn == null) {
			return null;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = pIn) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
		}
		try {
			return new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return null;
		}
	}
}
