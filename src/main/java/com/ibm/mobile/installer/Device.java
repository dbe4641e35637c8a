package com.ibm.mobile.installer;

import android.content.Context;
import android.content.SharedPreferences;

/** The id the app center server knows this device by, kept in the app's preferences. */
public class Device {

	private static final String PREFERENCES = "com.ibm.mobile.installer.Device";
	private static final String KEY_ID = "device_id";

	/** @return the id, null when none is set */
	public static String id(Context pContext) {
		return preferences(pContext).getString(KEY_ID, null);
	}

	/** Stores the id; an empty or null id removes it. */
	public static void setId(Context pContext, String pId) {
		SharedPreferences.Editor editor = preferences(pContext).edit();
		if (pId == null || pId.length() == 0) {
			editor.remove(KEY_ID);
		} else {
			editor.putString(KEY_ID, pId);
		}
		editor.commit();
	}

	private static SharedPreferences preferences(Context pContext) {
		return pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
