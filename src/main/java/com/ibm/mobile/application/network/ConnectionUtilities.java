package com.ibm.mobile.application.network;

import android.net.Uri;

/** Builds the URLs of the app center server. */
public class ConnectionUtilities {

	public static String getAuthenticationURL(String pServerURL) {
		return base(pServerURL) + "/authenticate";
	}

	public static String getUpdatesURL(String pServerURL, String pDeviceId) {
		return getDeviceURL(pServerURL, pDeviceId) + "/updates";
	}

	public static String getDownloadURL(String pServerURL, String pPath) {
		return base(pServerURL) + "/download/" + (pPath.startsWith("/") ? pPath.substring(1) : pPath);
	}

	/** The URL of one application's install on a device. */
	public static String getInstalledApplicationURL(String pServerURL, String pDeviceId, String pPkg) {
		return getDeviceURL(pServerURL, pDeviceId) + "/apps/" + Uri.encode(pPkg);
	}

	/** The URL of a device's push id. */
	public static String getPushURL(String pServerURL, String pDeviceId) {
		return getDeviceURL(pServerURL, pDeviceId) + "/push";
	}

	private static String getDeviceURL(String pServerURL, String pDeviceId) {
		return base(pServerURL) + "/devices/" + Uri.encode(pDeviceId);
	}

	private static String base(String pServerURL) {
		return pServerURL.endsWith("/") ? pServerURL.substring(0, pServerURL.length() - 1) : pServerURL;
	}
}
