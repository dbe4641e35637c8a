package com.ibm.mobile.utilities;

import android.content.Context;
import android.content.Intent;

/** Helpers shared by the push notification classes. */
public class CommonUtilities {

	public static final String DISPATCH_JS_MESSAGE = "com.ibm.mobile.gcm.DISPATCH_JS_MESSAGE";

	/** Broadcasts a JavaScript message for the notifications plug-in. */
	public static void dispatch_JS_Message(Context pContext, String pMessage) {
		Intent intent = new Intent(DISPATCH_JS_MESSAGE);
		intent.putExtra("message", pMessage);
		pContext.sendBroadcast(intent);
	}
}
