package com.ibm.mobile.installer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ibm.mobile.application.network.IRetrieveResponseHandler;
import com.ibm.mobile.installer.configuration.IConfiguration;
import com.ibm.mobile.installer.configuration.IConnection;

import java.net.HttpURLConnection;

import org.json.JSONArray;

/** 
 * Intent Service receiving requests from TasksManagerService 
 * 
 */
public class WorkerService extends IntentService implements IRetrieveResponseHandler {

	// Activity identification
	private static final String TAG = WorkerService.class.getName();
	
	private final Handler mHandler = new Handler();
	private Worker mWorker;
	
	// Endpoint data
	private IConfiguration mConfiguration;
	
	/**
	 * Constructor method
	 */
	public WorkerService() {
		super("WorkerService");
	}
	
	protected IConfiguration getConfiguration() {
		if (mConfiguration==null) {
			mConfiguration=ConfigurationFactory.getConfigurationImp(this);
		}
		return mConfiguration;
	}
	
	/**
	 * Get a Worker
	 * 
	 * @return Worker
	 */
	private Worker getWorker() {
		if (mWorker == null)
			mWorker = new Worker(this, mHandler,getConfiguration());
		return mWorker;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent pIntent) {
		String intentAction = pIntent.getAction();
		Log.i("IBMApplMgr", "Intent received - " + intentAction);

		String applPkg = pIntent.getStringExtra("com.ibm.mobile.ApplPkg");
		String applUrl = null;
		String taskUID = pIntent.getStringExtra("com.ibm.mobile.TaskUID");
		String applVersion = pIntent.getStringExtra("com.ibm.mobile.ApplVersion");
		
		if (intentAction.equals("intent.DownloadAndInstall")) {
			applUrl = pIntent.getStringExtra("com.ibm.mobile.ApplUrl");
			getWorker().startPackageDownloadAndInstall(applPkg, applVersion, applUrl, taskUID, getAccount());
		}
		else if (intentAction.equals("intent.DownloadCompleted")) {
			applUrl = pIntent.getStringExtra("com.ibm.mobile.ApplUrl");
			getWorker().installApplication(applUrl);
		}
		else if (intentAction.equals("intent.InstallCompleted")) {
			String appUID = pIntent.getStringExtra("com.ibm.mobile.ApplId");
			getWorker().sendPackageInstallComplete(applPkg, appUID, applVersion, getAccount());
		}
		else if (intentAction.equals("intent.PackageRemoveCompleted")) {
			String appUID = pIntent.getStringExtra("com.ibm.mobile.ApplId");
			getWorker().sendPackageRemoved(applPkg, appUID, applVersion, getAccount());
		}
		else if (intentAction.equals("intent.PackageRemove")) {
			getWorker().removeApp(applPkg);
		}
	}
		
	/**
	 * Triggered with the status of a fail download
	 * 
	 * @param pResult Download status
	 */
	public void onDownloadFail(int pResult, String pTaskUID, String pApplPkg, String pVersion, String pApplUrl) {
		if (pResult==HttpURLConnection.HTTP_UNAUTHORIZED) {
			getConfiguration().onBadConnection(this, getAccount());
		}
		
		// Notify tasks Manager
		Intent intent = new Intent(this, TasksManagerService.class);
		intent.setAction("intent.DownloadFailedTask");

		intent.putExtra("com.ibm.mobile.TaskUID", pTaskUID);

		// start service
		startService(intent);
    }
	
	/**
	 * Triggered with the status of a completed application download
	 * 
	 * @param pFileName Package's filename
	 * @param pTaskUID Task Id
	 */
	public void onDownloadComplete(String pFileName, String pTaskUID) {
		if (getWorker().isDownloadIcon(pFileName)) return;
		// Notify tasks Manager
		Intent intent = new Intent(this, TasksManagerService.class);
		intent.setAction("intent.createPackageDownloadCompleteTask");

		intent.putExtra("com.ibm.mobile.ApplUrl", pFileName);
		intent.putExtra("com.ibm.mobile.TaskUID", pTaskUID);

		// start service
		startService(intent);
    }
	
	/**
	 * Get Endpoint data
	 * 
	 * @return An IConnection object containing the endpoint data
	 */
	protected IConnection getAccount() {
		return getConfiguration().getConnection(this);
	}
	
	/**
	 * Send a notification to tasksManager regarding an on going task
	 * 
	 * @param pTaskUid     Task Id
	 * @param pMsg		      The message describing the task
	 */
	private void sendProgressNotificationTaskManager(String pTaskUid, String pMsg) {
		Intent intent = new Intent(this, TasksManagerService.class);
		intent.setAction("intent.progressNotificationTask");
		intent.putExtra("com.ibm.mobile.TaskUID", pTaskUid);
		intent.putExtra("com.ibm.mobile.InProgressNotification", pMsg);
		startService(intent);
	}
	
	/**
	 * Send a notification to tasksManager regarding an ERROR executing
	 * 
	 * @param pTaskUID    Task Id
	 */
	private void notifyErrorToTaskManager(String pTaskUID) {
		Intent intent = new Intent(this, TasksManagerService.class);
		intent.setAction("intent.erroExecutingTask");
		intent.putExtra("com.ibm.mobile.TaskUID", pTaskUID);
		startService(intent);
	}
		
	/** 
	 * Handler for the polling requests
	 *
	 */
	@Override
	public void onGetComplete(int pResponseCode, JSONArray pResult) {
		if (pResponseCode==HttpURLConnection.HTTP_OK) {
			getWorker().onPollComplete(pResult);
		}
		else if (pResponseCode==HttpURLConnection.HTTP_UNAUTHORIZED) {
			getConfiguration().onBadConnection(this, getAccount());
		}
	}

	/** 
	 * Handler for the polling error
	 *
	 */
	@Override
	public void onGetError(Throwable e) {
		Log.e(TAG, "onGetError", e);
	}
}
