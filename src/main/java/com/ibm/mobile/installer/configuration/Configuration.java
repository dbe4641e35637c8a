/*
 * Keeps the last login's credentials in a single static connection shared by every Configuration
 * instance. setConnection replaces the connection. onBadConnection drops it, so getConnection
 * returns null until the next login.
 */
package com.ibm.mobile.installer.configuration;

import android.content.Context;
import android.util.Log;

/** The configuration that holds the credentials of the last login. */
public class Configuration implements IConfiguration {

	private static final String TAG = "Configuration";

	/**
	 * The field is volatile so a login stored on one thread is seen by network code running on
	 * other threads.
	 */
	private static volatile IConnection sConnection;

	public static void setConnection(final String pServerURL, final String pUsername, final String pPassword) {
		// The anonymous connection captures the three values, so a later login replaces the whole
		// connection instead of changing it in place.
		sConnection = new IConnection() {
			public String getServerURL() {
				return pServerURL;
			}

			public String getUsername() {
				return pUsername;
			}

			public String getPassword() {
				return pPassword;
			}
		};
	}

	@Override
	public IConnection getConnection(Context pContext) {
		return sConnection;
	}

	@Override
	public void onConnectionSet(Context pContext) {
		// The connection is read once into a local, so a concurrent onBadConnection cannot set it
		// to null between the check and the log call.
		IConnection connection = sConnection;
		if (connection != null) {
			Log.d(TAG, "Connection to " + connection.getServerURL() + " works");
		}
	}

	@Override
	public void onBadConnection(Context pContext, IConnection pConnection) {
		Log.w(TAG, "Credentials refused, dropped");
		// The connection is cleared even when pConnection is not the current one.
		sConnection = null;
	}
}
