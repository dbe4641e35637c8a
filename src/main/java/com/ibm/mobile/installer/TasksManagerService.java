/*
 * Keeps a database table of per-package install and remove tasks, and runs each task step by
 * sending an Intent to WorkerService. Each incoming action changes task rows through
 * EnablerDbAdaptor, usually broadcasts an update, and then calls initiateTaskHandling. That call
 * scans the tasks with createTasks, deletes cancelled or stale rows, and restarts at most one due
 * row for each package. The task life cycles are DownloadAndInstall, then DownloadCompleted, then
 * InstallCompleted, and PackageRemove, then PackageRemoveCompleted; the status column holds the
 * action name that WorkerService receives.
 */
package com.ibm.mobile.installer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.ibm.mobile.application.network.BaseNetworkUtilities;
import com.ibm.mobile.installer.database.EnablerDbAdaptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A background {@link IntentService} class that manages the application download, install and remove tasks */
public class TasksManagerService extends IntentService {
	
	/** Action name for creating a remove task for a specific application. */
	public final static String INTENT_CREATE_PACKAGE_REMOVE_TASK = "intent.createPackageRemoveTask";
	/** Action name for creating a download and install task for a specific application. */
	public final static String INTENT_CREATE_DOWNLOAD_AND_INSTALL_TASK = "intent.createPackageDownloadAndInstallTask";
	/** Action name for marking a specific download task as download completed. */
	public final static String INTENT_CREATE_DOWNLOAD_COMPLETED_TASK = "intent.createPackageDownloadCompleteTask";
	/** Action name for marking a specific application as install completed. */
	public final static  String INTENT_CREATE_INSTALL_COMPLETED_TASK = "intent.createPackageInstallCompleteTask";
	/** Action name for marking a specific application as remove completed. */
	public final static  String INTENT_CREATE_PACKAGE_REMOVE_COMPLETED_TASK = "intent.createPackageRemovedCompletedTask";
	/**
	 * Intent that use to cancel downloading and installing of an app that still in background process (downloading or
	 * installing) after a forced canceling of an application that in progress.
	 */
	public final static String INTENT_CANCEL_DOWNLOAD_AND_INSTALL_TASK = "intent.removePackageRemovedTask";
	/**
	 * Intent that use to free the remove task after it executed.
	 */
	public final static String INTENT_REMOVE_PACKAGE_REMOVE_COMPLETED_TASK = "intent.removePackageRemovedCompletedTask";
		
	/** Action name intended to be used to notify DB changes. The task manager will check the DB for task that can be triggered */
	public final static String INTENT_DB_CHANGED_TASK = "intent.dbChangedTask";
	/** Action name intended to be used to notify that a request downloading failed as Server or Network errors. */
	public final static String INTENT_DOWNLOAD_FAILED_TASK = "intent.DownloadFailedTask";
	/** Action name to indicate an error while executing a task */
	public final static String INTENT_ERROR_EXECUTING_TASK = "intent.erroExecutingTask";
	/**
	 * Action that stores a progress message on a task row; unlike most other actions, it triggers
	 * neither a broadcast nor rescheduling.
	 */
	public static final String INTENT_PROGRESS_NOTIFICATION_TASK = "intent.progressNotificationTask";
	/** Action name to remove the install completed task of an application */
	public final static String INTENT_REMOVE_INSTALL_COMPLETED_TASK = "intent.removePackageInstallCompleteTask";
	/**
	 * Intent to be used when a user cancel all pending task.
	 */
	public final static String INTENT_CANCEL_PENDING_TASKS = "intent.CancelPendingTasks";
	
	/**
	 * A task row must have been started more than 300000 ms (five minutes) ago before createTasks
	 * dispatches it again.
	 */
	private final static long LONG_RETRY_DELTA = 1000 * 60 * 5; 
	/**
	 * Shorter window of 60000 ms (one minute), used for completed-install or completed-remove rows
	 * and for DownloadAndInstall rows flagged with an error.
	 */
	private final static long SHORT_RETRY_DELTA = 1000 * 60; 
	/**
	 * A PackageRemove row with a start time older than 30000 ms is cancelled automatically by
	 * createTasks, and its app is re-enabled.
	 */
	private final static long UNINSTALL_CANCEL_TIMEOUT = 1000 * 30;
	private final EnablerDbAdaptor mDbAdaptor;
	/**
	 * Intent used when a broadcast to inform the application about package installation
	 */
	private final Intent mAppInstalledRemovedBroadcastIntent;
	
	/**
	 * IntentService needs a worker-thread name, which is passed to the superclass.
	 */
	public TasksManagerService() {
		super("TasksManagerService");
		mDbAdaptor = EnablerDbAdaptor.getEnablerDb(this);
		mAppInstalledRemovedBroadcastIntent = new Intent("com.ibm.mobile.installer.intent.ApplicationInstalledUpdate");
	}

	/**
	 * Only delegates to the superclass; no state is released here.
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * IntentService runs this on its worker thread and handles one Intent at a time, so rows are
	 * never changed by two handlers of this service at once. An action that matches no branch only
	 * opens the database.
	 */
	@Override
	protected void onHandleIntent(Intent pIntent) {

		// The database is opened for writing on every Intent, before any branch reads or changes
		// task rows.
		mDbAdaptor.openForWrite();
		
		// get the intent name
		String action = pIntent.getAction();
		Log.i("IBMApplMgr", "Intent received - " + action);
		if (action.equals(INTENT_CREATE_DOWNLOAD_AND_INSTALL_TASK)){
			createPackageDownloadAndInstallTask(pIntent);
		}
		else if (action.equals(INTENT_CREATE_DOWNLOAD_COMPLETED_TASK)){
			createPackageDownloadCompleteTask(pIntent);
		}
		else if (action.equals(INTENT_DOWNLOAD_FAILED_TASK)) {
			// The failed task is found only by its task_uid; other rows of the same package stay
			// in place.
			String taskUID = pIntent.getStringExtra("com.ibm.mobile.TaskUID");
			// Download failed, delete the task from the DB
			ContentValues constaints = new ContentValues(1);
			constaints.put("task_uid", taskUID);
			String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
			mDbAdaptor.deleteTask(whereClause);
			Log.i("IBMApplMgr", "Task deleted " + taskUID);
			// This branch broadcasts but does not reschedule, so other due tasks wait for the next
			// event.
			sendBroadcast(mAppInstalledRemovedBroadcastIntent);						
		}
		else if (action.equals(INTENT_CANCEL_PENDING_TASKS)) {
			// The clause is built from an empty constraint set; no broadcast or rescheduling
			// follows.
			String whereClause = EnablerDbAdaptor.createStringsWhereClause(new ContentValues(0), " AND ");
			mDbAdaptor.deleteTask(whereClause);
		}
		else if (action.equals(INTENT_CREATE_INSTALL_COMPLETED_TASK)) {
			createPackageInstallCompleteTask(pIntent);
		}
		else if (action.equals(INTENT_REMOVE_INSTALL_COMPLETED_TASK)) {
			removePackageInstallCompleteTask(pIntent);
		}
		else if (action.equals(INTENT_CREATE_PACKAGE_REMOVE_COMPLETED_TASK)) {
			createPackageRemoveCompletedTask(pIntent);
		}
		else if (action.equals(INTENT_REMOVE_PACKAGE_REMOVE_COMPLETED_TASK)) {
			removePackageRemovedTask(pIntent);
		}
		else if (action.equals(INTENT_CREATE_PACKAGE_REMOVE_TASK)) {
			createPackageRemoveTask(pIntent);
		}
		else if (action.equals(INTENT_CANCEL_DOWNLOAD_AND_INSTALL_TASK)) {
			cancelDownloadAndInstallTask(pIntent);
		}
		else if (action.equals(INTENT_DB_CHANGED_TASK)) {
			initiateTaskHandling();
		}
		else if (action.equals(INTENT_ERROR_EXECUTING_TASK)) {
			errorExecutingTask(pIntent);
		}
		else if (action.equals(INTENT_PROGRESS_NOTIFICATION_TASK)) {
			updateProgressNotificationMessage(pIntent);
		}
	}
	
	/**
	 * Each Intent returned by createTasks targets WorkerService, so startService hands that step
	 * to WorkerService.
	 */
	private void initiateTaskHandling() {
		// create the relevant tasks that may be executed
		ArrayList<Intent> tasks = createTasks();
			
		for(Intent task : tasks) {
			// start task thread
			startService(task);
		}
	}

	/**
	 * Decides whether a row is due by comparing the time since its "started" value with one of two
	 * windows. Example: an InstallCompleted row started 40000 ms ago gives 40000 <= 60000, so the
	 * result is false; at 70000 ms the result is true. A plain DownloadAndInstall row needs more
	 * than 300000 ms.
	 */
	private boolean retryTask(Cursor pCursor) {
		boolean retryTask = true;
		long lastUpdated = pCursor.getLong(pCursor.getColumnIndex("started"));
		String intent = pCursor.getString(pCursor.getColumnIndex("status"));
		long curr = Calendar.getInstance().getTimeInMillis();
		long delta = curr - lastUpdated;
		
		int hadError = pCursor.getInt(pCursor.getColumnIndex("error"));
		
		if( "intent.InstallCompleted".equals(intent) || "intent.PackageRemoveCompleted".equals(intent) ||
			(hadError > 0 && "intent.DownloadAndInstall".equals(intent))) {
			if(delta <= SHORT_RETRY_DELTA) {
				retryTask = false;
			}
		}
		else {
			if(delta <= LONG_RETRY_DELTA) {
				retryTask = false;
			}
		}
		
		return retryTask;
	}
	
	/**
	 * Walks the task rows and treats consecutive rows with the same pkg as one group. Only a row
	 * whose pkg differs from the last kept pkg is examined, so after one row of a package is
	 * dispatched or found not yet due, the later rows of that package are skipped. Rows marked for
	 * deletion are gathered and removed only after the cursor is closed.
	 */
	private ArrayList<Intent> createTasks() {
		Map<Integer, String> rowsToDelete;
		ArrayList<String> cancelledRemoves;
		
		Cursor cursor = mDbAdaptor.fetchTasksByPkgAndDate();
		
		ArrayList<Intent> tasks = new ArrayList<Intent>(cursor.getCount());
		rowsToDelete = new HashMap<Integer, String>();
		cancelledRemoves = new ArrayList<String>();
		// Holds the package whose later rows must be skipped; resetting it lets the next row of
		// the same package be examined.
		String pkg = "";
		
		if(cursor != null) {
			while (!cursor.isAfterLast()) {
				String currPkg = cursor.getString(cursor.getColumnIndex("pkg"));
				int isCanceled = cursor.getInt(cursor.getColumnIndex("iscanceled"));
				int hadError = cursor.getInt(cursor.getColumnIndex("error"));
				int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
				String intent = cursor.getString(cursor.getColumnIndex("status"));
				
				if(!pkg.equals(currPkg)) {
					// A null task means the status is not one of the five known steps; such a row
					// is neither run nor deleted, and pkg is reset.
					Intent task = createTaskFromRow(cursor);				
					if(task != null) {
						// The error clauses add nothing once isCanceled is 1, because both
						// statuses are already listed, so any cancelled row in these three states
						// is dropped.
						if(isCanceled == 1 && ("intent.DownloadAndInstall".equals(intent) || "intent.PackageRemove".equals(intent) ||
								"intent.DownloadCompleted".equals(intent) || 
								(hadError == 1 && "intent.DownloadAndInstall".equals(intent)) ||
								(hadError == 1 && "intent.DownloadCompleted".equals(intent)))){
								
								rowsToDelete.put(rowId, currPkg);
								// A cancelled removal is remembered so that handleCanceledRows can
								// re-enable the app later.
								if("intent.PackageRemove".equals(intent)) {
									cancelledRemoves.add(currPkg);
								}
								else if(isCanceled == 1 && "intent.DownloadCompleted".equals(intent)) {
									// For a DownloadCompleted row, the url column holds the local
									// file name of the downloaded package, so that file is removed
									// with the row.
									String fileName = cursor.getString(cursor.getColumnIndex("url"));
									deleteFile(fileName);
								}
								pkg = "";
						}
						else {
							// verify if removing has been pending for too long and cancel the removal task
							long lastUpdated = cursor.getLong(cursor.getColumnIndex("started"));
							boolean cancelRemoving = false;
							
							if("intent.PackageRemove".equals(intent)) {
								long curr = Calendar.getInstance().getTimeInMillis();
								// A start time of 0 means the removal was never dispatched, so it
								// is never auto-cancelled. Example: a removal started 45000 ms ago
								// exceeds 30000 ms and is cancelled.
								if(lastUpdated != 0 && (curr - lastUpdated) > UNINSTALL_CANCEL_TIMEOUT ) {
									Log.i("IBMApplMgr", "Auto cancel removing of pkg: " + currPkg);
									cancelRemoving = true;
									rowsToDelete.put(rowId, currPkg);
									cancelledRemoves.add(currPkg);
								}
							}
							
							if((cancelRemoving == false) && retryTask(cursor)) {
								// A DownloadCompleted row is rerun only if it has never been
								// started and is not cancelled. If it was already started and is
								// due again, it is deleted instead of installing a second time.
								// Any other status is simply rerun.
								if( (isCanceled != 1 && lastUpdated == 0) || !"intent.DownloadCompleted".equals(intent))  {
									// store the time the task was chosen to be executed and clear its errors
									mDbAdaptor.updateTaskStartTimeClearErrors(rowId);
									tasks.add(task);
									pkg = currPkg;
								}
								else {
									rowsToDelete.put(rowId, currPkg);
									pkg = "";
								}
							}
							else {
								// Reached when the row is not yet due or its removal was just
								// auto-cancelled; pkg is kept so the package's later rows wait.
								pkg = currPkg;
							}
						}
					}
					else {
						pkg = "";
					}
				}

				cursor.moveToNext();
			}
		}
		
		mDbAdaptor.closeCursor(cursor);
		handleCanceledRows(rowsToDelete, cancelledRemoves);
		
		return tasks;	
	}
	
	/**
	 * Deletes the collected rows by row id (the package value in the map is unused here). It then
	 * clears the on-remove flag for each package whose removal was cancelled, which reverses the
	 * true set in createPackageRemoveTask. The broadcast is sent even when both collections are
	 * empty.
	 */
	private void handleCanceledRows( Map<Integer, String> pRowIdsMsg, ArrayList<String> pCancelRemove ) {
		Iterator<Map.Entry<Integer, String>> iterator = pRowIdsMsg.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Integer, String> idUidPair = iterator.next();
			mDbAdaptor.deleteTask(idUidPair.getKey());
		}
		
		for(String pkg : pCancelRemove) {
			ContentValues constaints = new ContentValues(1);
			constaints.put("pkg", pkg);
			String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
			mDbAdaptor.updateOnRemoveForApp(whereClause, false);
		}
		
		sendBroadcast(mAppInstalledRemovedBroadcastIntent);
	}

	/**
	 * Copies the row's package, os_uid, version, task_uid and url into extras, and uses the status
	 * string itself as the WorkerService action. Any other status yields null.
	 */
	private Intent createTaskFromRow(Cursor pCursor) {
		Intent taskIntent = null;
		
		String intent = pCursor.getString(pCursor.getColumnIndex("status"));
		
		if("intent.DownloadAndInstall".equals(intent) || "intent.DownloadCompleted".equals(intent) ||
				"intent.InstallCompleted".equals(intent) || "intent.PackageRemoveCompleted".equals(intent) ||
				"intent.PackageRemove".equals(intent)) {
			String pkg = pCursor.getString(pCursor.getColumnIndex("pkg"));
			String uid = pCursor.getString(pCursor.getColumnIndex("os_uid"));
			String version = pCursor.getString(pCursor.getColumnIndex("version"));
			String taskUID = pCursor.getString(pCursor.getColumnIndex("task_uid"));
			String url = pCursor.getString(pCursor.getColumnIndex("url"));
			
			Log.d("createTaskFromRow", "{" + pkg + ", " + uid + ",  " + version + ", " + url + "} ");
			taskIntent = new Intent(this, WorkerService.class);
			taskIntent.setAction(intent);
			taskIntent.putExtra("com.ibm.mobile.ApplPkg", pkg);
			taskIntent.putExtra("com.ibm.mobile.ApplUrl", url);
			taskIntent.putExtra("com.ibm.mobile.ApplVersion", version);
			taskIntent.putExtra("com.ibm.mobile.ApplId", uid);
			taskIntent.putExtra("com.ibm.mobile.TaskUID", taskUID);
		}
		
		return taskIntent;
	}
	
	private void createPackageDownloadAndInstallTask(Intent pIntent) {
		String applPkg  = pIntent.getStringExtra("com.ibm.mobile.ApplPkg");
		String applVersion  = pIntent.getStringExtra("com.ibm.mobile.ApplVersion");
		String applUrl  = pIntent.getStringExtra("com.ibm.mobile.ApplUrl");
		String taskUID  = pIntent.getStringExtra("com.ibm.mobile.TaskUID");
		String appJson = pIntent.getStringExtra("com.ibm.mobile.Json");
		// The new row starts in the DownloadAndInstall state with no os_uid; rescheduling right
		// after lets it be dispatched at once if the package has no earlier pending row.
		mDbAdaptor.createTask("intent.DownloadAndInstall", applPkg, applVersion, applUrl, taskUID, appJson, null);
		sendBroadcast(mAppInstalledRemovedBroadcastIntent);
		initiateTaskHandling();
	}
	
	/**
	 * Moves the row with this task_uid from DownloadAndInstall to DownloadCompleted and stores the
	 * downloaded file name in url. The status constraint ensures that only a row still awaiting
	 * its download is advanced.
	 */
	private void createPackageDownloadCompleteTask(Intent pIntent) {
		String taskUID  = pIntent.getStringExtra("com.ibm.mobile.TaskUID");
		String fileName = pIntent.getStringExtra("com.ibm.mobile.ApplUrl");

		ContentValues constaints = new ContentValues(2);
		constaints.put("task_uid", taskUID);
		constaints.put("status", "intent.DownloadAndInstall");
		String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
		boolean taskExist = mDbAdaptor.updateTask(whereClause, "intent.DownloadCompleted", fileName, null, new Long(Calendar.getInstance().getTimeInMillis()), new Long(0), null, null, null, false);
		// When no row was updated, for example because the task was cancelled and deleted
		// meanwhile, the downloaded file is deleted so it does not stay behind.
		if( !taskExist ) {
			deleteFile(fileName);
		}
		sendBroadcast(mAppInstalledRemovedBroadcastIntent);
		initiateTaskHandling();
	}

	/**
	 * Proceeds only if the package's "<pkg>.apk" file could be deleted; otherwise nothing changes
	 * and no broadcast is sent. It reads json and version from the package's DownloadCompleted row
	 * before changing that row, because the same values are used to rebuild the installed-app
	 * record.
	 */
	private void createPackageInstallCompleteTask(Intent pIntent) {
		String applPkg  = pIntent.getStringExtra("com.ibm.mobile.ApplPkg");
		String applID  = pIntent.getStringExtra("com.ibm.mobile.ApplId");
		String fileName = applPkg + ".apk";
		
		boolean isFileDeleted = deleteFile(fileName);
		
		if( isFileDeleted ) {
			ContentValues constaints = new ContentValues(2);
			constaints.put("pkg", applPkg);
			constaints.put("status", "intent.DownloadCompleted");
			String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
			Cursor cursor = mDbAdaptor.fetchTask(whereClause);
			
			if(cursor != null) {
				String appJson;
				String version;
				try {
					// With no matching row, the method returns early, and the finally block still
					// closes the cursor.
					if(cursor.isAfterLast()) {
						return;
					}
					appJson = cursor.getString(cursor.getColumnIndexOrThrow("json"));
					version = cursor.getString(cursor.getColumnIndexOrThrow("version"));
				}
				finally {
					mDbAdaptor.closeCursor(cursor);
				}
				// The same where clause, pkg plus DownloadCompleted, selects the row moved to
				// InstallCompleted and given the OS application id.
				mDbAdaptor.updateTask(whereClause, "intent.InstallCompleted", "", applID, new Long(Calendar.getInstance().getTimeInMillis()), new Long(0), false, null, null, false);
				
				ContentValues constaints1 = new ContentValues(1);
				constaints1.put("pkg", applPkg);
				whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints1, " AND ");
				// The old installed-app entry for the package is removed first, so createApp
				// leaves one entry carrying the new version and json.
				mDbAdaptor.deleteApp(whereClause);
				//Update new installed app
				mDbAdaptor.createApp(applID, null, applPkg, version, null, null, null, null, null, appJson);
				
				sendBroadcast(mAppInstalledRemovedBroadcastIntent);					
				initiateTaskHandling();
			}
			else {
				mDbAdaptor.closeCursor(cursor);
			}			
		}
	}

	/**
	 * Deletes only the package's InstallCompleted rows from the tasks table, which ends that
	 * install cycle.
	 */
	private void removePackageInstallCompleteTask(Intent pIntent) {
		String applPkg  = pIntent.getStringExtra("com.ibm.mobile.ApplPkg");

		ContentValues constaints = new ContentValues(2);
		constaints.put("pkg", applPkg);
		constaints.put("status", "intent.InstallCompleted");
		String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
		
		mDbAdaptor.delete(whereClause, "tasks");
		
		sendBroadcast(mAppInstalledRemovedBroadcastIntent);
		initiateTaskHandling();
	}

	/**
	 * The installed-app row for the package supplies pkg, version and os_uid when it exists,
	 * overriding the Intent extras. The app is then marked as being removed; that flag is cleared
	 * again if the removal is cancelled.
	 */
	private void createPackageRemoveTask(Intent pIntent) {
		String applPkg  = pIntent.getStringExtra("com.ibm.mobile.ApplPkg");
		String applVersion  = pIntent.getStringExtra("com.ibm.mobile.ApplVersion");
		String taskUID  = pIntent.getStringExtra("com.ibm.mobile.TaskUID");
		String appJson = pIntent.getStringExtra("com.ibm.mobile.Json");
		
		ContentValues constaints = new ContentValues(1);
		constaints.put("pkg", applPkg);
		String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
		createTaskFromApp(whereClause, applPkg, applVersion, taskUID, appJson, "intent.PackageRemove");

		// disable app
		mDbAdaptor.updateOnRemoveForApp(whereClause, true);
		
		sendBroadcast(mAppInstalledRemovedBroadcastIntent);						
		initiateTaskHandling();
	}
	
	/**
	 * Advances the package's PackageRemove row to PackageRemoveCompleted. The task must be
	 * recorded before the installed_apps row is deleted, because createTaskFromApp reads that row
	 * for version and os_uid.
	 */
	private void createPackageRemoveCompletedTask(Intent pIntent) {
		String applPkg  = pIntent.getStringExtra("com.ibm.mobile.ApplPkg");
		String applVersion  = pIntent.getStringExtra("com.ibm.mobile.ApplVersion");
		
		ContentValues constaints = new ContentValues(3);
		constaints.put("pkg", applPkg);
		constaints.put("status", "intent.PackageRemove");
		String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
		boolean found = mDbAdaptor.updateTask(whereClause, "intent.PackageRemoveCompleted", "", null, new Long(Calendar.getInstance().getTimeInMillis()), new Long(0), false, null, null, false);
		
		ContentValues constaints1 = new ContentValues(1);
		constaints1.put("pkg", applPkg);
		whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints1, " AND ");
		if(!found) {// in case it was initiated from the device applications manage screen
			createTaskFromApp(whereClause, applPkg, applVersion, null, null, "intent.PackageRemoveCompleted");
		}
		
		// remove the app from the installed apps table
		mDbAdaptor.delete(whereClause, "installed_apps");
		
		sendBroadcast(mAppInstalledRemovedBroadcastIntent);
		initiateTaskHandling();
	}

	/**
	 * Overwrites pkg and version with the first installed-app row matching the clause, and takes
	 * osUID from it; with no matching row, the passed values are used and osUID stays null. The
	 * new task never has a url, and the method returns true in every case.
	 */
	private boolean createTaskFromApp(String pAppWhereClause, String pkg, String version, String pTaskUID, String pAppJSON,
			String pIntent) {
		String osUID = null;
		Cursor cursor = mDbAdaptor.fetchApp(pAppWhereClause);
				
		if(cursor != null) {
			try {
				if(!cursor.isAfterLast()) {
					pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
					version = cursor.getString(cursor.getColumnIndexOrThrow("version"));
					osUID = cursor.getString(cursor.getColumnIndexOrThrow("os_uid"));
				}
			}
			finally {
				mDbAdaptor.closeCursor(cursor);
			}
		}
		else {
			mDbAdaptor.closeCursor(cursor);
		}
		
		mDbAdaptor.createTask(pIntent, pkg, version, null, pTaskUID, pAppJSON, osUID);
		
		return true;
	}

	/**
	 * Only a PackageRemoveCompleted row that matches both pkg and os_uid is deleted, which ends
	 * that removal cycle.
	 */
	private void removePackageRemovedTask(Intent pIntent) {
		String applPkg  = pIntent.getStringExtra("com.ibm.mobile.ApplPkg");
		String applID  = pIntent.getStringExtra("com.ibm.mobile.ApplId");

		ContentValues constaints = new ContentValues(3);
		constaints.put("pkg", applPkg);
		constaints.put("os_uid", applID);
		constaints.put("status", "intent.PackageRemoveCompleted");
		String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
		
		mDbAdaptor.delete(whereClause, "tasks");
		
		sendBroadcast(mAppInstalledRemovedBroadcastIntent);
		initiateTaskHandling();
	}
	
	/**
	 * Network work for the task_uid is cancelled first, then the row that has both this pkg and
	 * this task_uid is updated with true and the current time; its other fields are left null.
	 */
	private void cancelDownloadAndInstallTask(Intent pIntent) {
		String applPkg  = pIntent.getStringExtra("com.ibm.mobile.ApplPkg");
		String taskUID  = pIntent.getStringExtra("com.ibm.mobile.TaskUID");

		BaseNetworkUtilities.cancelInstallation(taskUID);
		

		ContentValues constaints = new ContentValues(1);
		constaints.put("pkg", applPkg);
		constaints.put("task_uid", taskUID);
		String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");
		
		mDbAdaptor.updateTask(whereClause, null, null, null, null, null, true, new Long(Calendar.getInstance().getTimeInMillis()), null, null);
		
		sendBroadcast(mAppInstalledRemovedBroadcastIntent);						
		initiateTaskHandling();		
	}
	
	/**
	 * Matches by task_uid alone and reschedules at once. retryTask then uses the one-minute window
	 * instead of five for a DownloadAndInstall row whose error is set.
	 */
	private void errorExecutingTask(Intent pIntent) {
		String taskUID  = pIntent.getStringExtra("com.ibm.mobile.TaskUID");

		ContentValues constaints = new ContentValues(1);
		constaints.put("task_uid", taskUID);
		String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");

		// mark the task as having had an error
		mDbAdaptor.updateTask(whereClause, null, null, null, null, null, null, null, null, true);

		initiateTaskHandling();		
	}

	/**
	 * Only stores the message on the row with this task_uid; it sends no broadcast and does not
	 * reschedule.
	 */
	private void updateProgressNotificationMessage(Intent pIntent) {
		String taskUID  = pIntent.getStringExtra("com.ibm.mobile.TaskUID");
		String message  = pIntent.getStringExtra("com.ibm.mobile.InProgressNotification");

		ContentValues constaints = new ContentValues(1);
		constaints.put("task_uid", taskUID);
		String whereClause = EnablerDbAdaptor.createStringsWhereClause(constaints, " AND ");

		mDbAdaptor.updateProgressTaskMessage(whereClause, message);
	}
}
