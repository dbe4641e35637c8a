/*
 * Stores the GCM project id and the string resource ids of the server messages in static fields.
 * It saves or removes this device's push id at the app center server. The push requests need both
 * a login from ConfigurationFactory and a device id from Device; without either, they fail without
 * any network call. Each result is logged using the message ids that AbstractAppCenter sets in its
 * onCreate.
 */
package com.ibm.mobile.utilities;

import android.content.Context;
import android.util.Log;

import com.ibm.mobile.application.network.BaseNetworkUtilities;
import com.ibm.mobile.application.network.ConnectionUtilities;
import com.ibm.mobile.installer.ConfigurationFactory;
import com.ibm.mobile.installer.Device;
import com.ibm.mobile.installer.configuration.IConnection;

import java.io.IOException;

/** Keeps the GCM project id and saves the device's push id at the app center server. */
public class PuremeapGcmPersistanceUtility {

	private static final String TAG = "PuremeapGcmPersistance";

	private static volatile String sProjectId;
	/**
	 * The message ids stay 0 until setServerMessages is called, and log skips a 0 id.
	 */
	private static int sRegistering;
	private static int sRegistered;
	private static int sRegistrationError;
	private static int sUnregistered;
	private static int sUnregistrationError;

	public static void set_GCM_project_id(String pProjectId) {
		sProjectId = pProjectId;
	}

	public static String get_GCM_project_id() {
		return sProjectId;
	}

	/** The ids of the app's strings for the server messages. */
	public static void setServerMessages(int pRegistering, int pRegistered, int pRegistrationError, int pUnregistered,
			int pUnregistrationError) {
		sRegistering = pRegistering;
		sRegistered = pRegistered;
		sRegistrationError = pRegistrationError;
		sUnregistered = pUnregistered;
		sUnregistrationError = pUnregistrationError;
	}

	/** @return true when the server stored the push id for this device */
	public boolean register(Context pContext, String pRegistrationId) {
		// The registering message is logged before the request, then either the success message or
		// the error message after it.
		log(pContext, sRegistering);
		boolean done = send(pContext, "PUT", pRegistrationId);
		log(pContext, done ? sRegistered : sRegistrationError);
		return done;
	}

	/** Removes this device's push id at the server. */
	public void unregister(Context pContext) {
		log(pContext, send(pContext, "DELETE", null) ? sUnregistered : sUnregistrationError);
	}

	private boolean send(Context pContext, String pMethod, String pBody) {
		IConnection account = ConfigurationFactory.getConfigurationImp(pContext).getConnection(pContext);
		String deviceId = Device.id(pContext);
		// Without a login or a stored device id, the method returns false without calling the
		// server.
		if (account == null || deviceId == null) {
			return false;
		}
		try {
			String url = ConnectionUtilities.getPushURL(account.getServerURL(), deviceId);
			// Only a 2xx status counts as stored: 200 / 100 is 2, while 401 / 100 is 4.
			return BaseNetworkUtilities.send(pMethod, url, account.getUsername(), account.getPassword(), pBody) / 100 == 2;
		} catch (IOException e) {
			Log.e(TAG, pMethod + " push id", e);
			return false;
		}
	}

	private static void log(Context pContext, int pMessage) {
		// A 0 id means no message was set, and passing it to getString would throw.
		if (pMessage != 0) {
			Log.i(TAG, pContext.getString(pMessage));
		}
	}
}
