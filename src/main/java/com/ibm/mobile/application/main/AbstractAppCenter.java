package com.ibm.mobile.application.main;

import android.content.Context;
import android.os.Bundle;

import com.ibm.mobile.notifications.intent.LibGCMIntentService;
import com.ibm.mobile.notifications.intent.LibGCMIntentService.ApplicationState;
import com.ibm.mobile.utilities.PuremeapGcmPersistanceUtility;
import com.worklight.androidgap.WLDroidGap;

/**
 * Base of the app center activity: decides whether GCM is on the device, hands the server
 * messages to the push id persistence and tells the GCM service of the activity's life cycle.
 */
public abstract class AbstractAppCenter extends WLDroidGap {

	private static boolean sGCMInstalled = false;

	public abstract int getServerRegisteringResourceString();

	public abstract int getServerRegisteredResourceString();

	public abstract int getServerUnregisteredResourceString();

	public abstract int getServerRegistrationErrorResourceString();

	public abstract int getServerUnregistrationErrorResourceString();

	/** @return whether GCM was found on the device when the activity was created */
	public static boolean checkGCMInstalled() {
		return sGCMInstalled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sGCMInstalled = isGCMOnDevice(this);
		PuremeapGcmPersistanceUtility.setServerMessages(getServerRegisteringResourceString(), getServerRegisteredResourceString(),
				getServerRegistrationErrorResourceString(), getServerUnregisteredResourceString(),
				getServerUnregistrationErrorResourceString());
		super.onCreate(savedInstanceState);
	}

	/** GCMRegistrar.checkDevice, called through reflection like every GCMRegistrar call. */
	private static boolean isGCMOnDevice(Context pContext) {
		try {
			Class.forName("com.google.android.gcm.GCMRegistrar").getMethod("checkDevice", Context.class).invoke(null, pContext);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LibGCMIntentService.switchState(ApplicationState.started, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LibGCMIntentService.switchState(ApplicationState.resumed, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LibGCMIntentService.switchState(ApplicationState.paused, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LibGCMIntentService.switchState(ApplicationState.stopped, this);
	}
}
