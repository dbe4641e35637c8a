/*
 * Sends one install or removal report for a package to that package's URL under the device, then
 * reports the outcome through an IBMAppManCallback. The report uses the connection's credentials,
 * and each call runs on its own new thread. The callback is posted through the given Handler.
 */
package com.ibm.mobile.appman.api;

import android.os.Handler;

import com.ibm.mobile.application.network.BaseNetworkUtilities;
import com.ibm.mobile.application.network.ConnectionUtilities;

import java.io.IOException;

/** Tells the server that this device installed or removed one application version. */
public class IBMAppRegistrator {

	private final IBMAppManConnection mConnection;
	private final String mPkg;
	private final String mVersion;

	IBMAppRegistrator(IBMAppManConnection pConnection, String pPkg, String pVersion) {
		mConnection = pConnection;
		mPkg = pPkg;
		mVersion = pVersion;
	}

	public void registerApplicationInstallAsync(Handler pHandler, IBMAppManCallback pCallback) {
		// A null version is sent as an empty body, so the PUT request always has a body.
		sendAsync("PUT", mVersion == null ? "" : mVersion, pHandler, pCallback);
	}

	public void unregisterApplicationInstallAsync(Handler pHandler, IBMAppManCallback pCallback) {
		sendAsync("DELETE", null, pHandler, pCallback);
	}

	private void sendAsync(final String pMethod, final String pBody, final Handler pHandler, final IBMAppManCallback pCallback) {
		new Thread(() -> {
			Throwable failure = null;
			try {
				String url = ConnectionUtilities.getInstalledApplicationURL(mConnection.mServerURL, mConnection.mDeviceId, mPkg);
				int status = BaseNetworkUtilities.send(pMethod, url, mConnection.mUsername, mConnection.mPassword, pBody);
				// Any 2xx status counts as success. For example, 204 / 100 is 2, which is success,
				// while 404 / 100 is 4, which becomes an IOException naming the status.
				if (status / 100 != 2) {
					failure = new IOException("HTTP " + status);
				}
			} catch (IOException e) {
				failure = e;
			}
			final Throwable result = failure;
			// The callback runs on the Handler's thread, never on the network thread.
			pHandler.post(() -> {
				if (result == null) {
					pCallback.onSuccess(mPkg);
				} else {
					pCallback.onFailure(mPkg, result);
				}
			});
		}).start();
	}
}
