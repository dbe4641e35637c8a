package com.ibm.mobile.installer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ibm.mobile.appman.api.IBMAppManCallback;

/** Drops the remove completed task once the server knows of the removal; on failure the task stays and is retried. */
public class UnregisterAppCallback implements IBMAppManCallback {

	private final Context mContext;
	private final String mUid;

	public UnregisterAppCallback(Context pContext, String pUid) {
		mContext = pContext;
		mUid = pUid;
	}

	@Override
	public void onSuccess(String pPkg) {
		Intent intent = new Intent(mContext, TasksManagerService.class);
		intent.setAction(TasksManagerService.INTENT_REMOVE_PACKAGE_REMOVE_COMPLETED_TASK);
		intent.putExtra("com.ibm.mobile.ApplPkg", pPkg);
		intent.putExtra("com.ibm.mobile.ApplId", mUid);
		mContext.startService(intent);
	}

	@Override
	public void onFailure(String pPkg, Throwable pCause) {
		Log.e("IBMApplMgr", "Unregistering application " + pPkg + " failed, the task will be retried", pCause);
	}
}
