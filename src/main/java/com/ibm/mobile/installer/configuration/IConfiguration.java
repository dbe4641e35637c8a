package com.ibm.mobile.installer.configuration;

import android.content.Context;

/** Gives the connection to the app center server and hears how it went. */
public interface IConfiguration {

	/** @return the connection, null when none is set */
	IConnection getConnection(Context pContext);

	/** The connection worked. */
	void onConnectionSet(Context pContext);

	/** The server refused the connection's credentials. */
	void onBadConnection(Context pContext, IConnection pConnection);
}
