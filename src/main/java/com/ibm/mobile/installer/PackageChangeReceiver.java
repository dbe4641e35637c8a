package com.ibm.mobile.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Tells TasksManagerService of packages the device added or removed, whether the app center or the
 * device's own application manager started it.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		String action;
		if (Intent.ACTION_PACKAGE_ADDED.equals(pIntent.getAction())) {
			action = TasksManagerService.INTENT_CREATE_INSTALL_COMPLETED_TASK;
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(pIntent.getAction()) && !pIntent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			action = TasksManagerService.INTENT_CREATE_PACKAGE_REMOVE_COMPLETED_TASK;
		} else {
			return;
		}
		String pkg = pIntent.getData().getSchemeSpecificPart();
		String version = null;
		try {
			version = Integer.toString(pContext.getPackageManager().getPackageInfo(pkg, 0).versionCode);
		} catch (NameNotFoundException e) {
			// a removed package has no version left
		}
		Intent task = new Intent(pContext, TasksManagerService.class);
		task.setAction(action);
		task.putExtra("com.ibm.mobile.ApplPkg", pkg);
		task.putExtra("com.ibm.mobile.ApplId", Integer.toString(pIntent.getIntExtra(Intent.EXTRA_UID, -1)));
		task.putExtra("com.ibm.mobile.ApplVersion", version);
		pContext.startService(task);
	}
}
