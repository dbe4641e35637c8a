package com.ibm.mobile.installer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ibm.mobile.appman.api.IBMAppManCallback;

/** Drops the install completed task once the server holds the install; on failure the task stays and is retried. */
public class RegisterAppCallback implements IBMAppManCallback {

	private final Context mContext;

	/**
	 * @param pUid the installed package's uid; the install completed task is found by package alone
	 */
	public RegisterAppCallback(Context pContext, String pUid) {
		mContext = pContext;
	}

	@Override
	public void onSuccess(String pPkg) {
		Intent intent = new Intent(mContext, TasksManagerService.class);
		intent.setAction(TasksManagerService.INTENT_REMOVE_INSTALL_COMPLETED_TASK);
		intent.putExtra("com.ibm.mobile.ApplPkg", pPkg);
		mContext.startService(intent);
	}

	@Override
	public void onFailure(String pPkg, Throwable pCause) {
		Log.e("IBMApplMgr", "Registering application " + pPkg + " failed, the task will be retried", pCause);
	}
}
