/*
 * Holds one user's credentials, server URL and device id; IBMAppRegistrator builds its requests
 * from these.
 */
package com.ibm.mobile.appman.api;

import android.content.Context;

/** The app center server as seen by one device with one user's credentials. */
public class IBMAppManConnection {

	/**
	 * These fields are package-private so IBMAppRegistrator can read them directly when it builds
	 * the URL and the authentication header.
	 */
	final String mUsername;
	final String mPassword;
	final String mServerURL;
	final String mDeviceId;

	private IBMAppManConnection(String pUsername, String pPassword, String pServerURL, String pDeviceId) {
		mUsername = pUsername;
		mPassword = pPassword;
		mServerURL = pServerURL;
		mDeviceId = pDeviceId;
	}

	public static IBMAppManConnection createWithDeviceID(Context pContext, String pUsername, String pPassword, String pServerURL,
			String pDeviceId) {
		return new IBMAppManConnection(pUsername, pPassword, pServerURL, pDeviceId);
	}

	public IBMAppRegistrator getAppRegistrator(String pPkg, String pVersion) {
		return new IBMAppRegistrator(this, pPkg, pVersion);
	}
}
