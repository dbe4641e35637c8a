package com.ibm.mobile.installer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ibm.mobile.application.database.BaseDbAdaptor;

import java.util.Calendar;

/**
 * Simple database access helper class for the installed applications and tasks tables.
 * Defines the basic create, fetch, update and delete operations.
 * 
 */
public class EnablerDbAdaptor extends BaseDbAdaptor {

	/**
	 * Applications Installed - table
	 */
	public static final String KEY_OS_UID = "os_uid";
	public static final String KEY_LABEL = "label";
	public static final String KEY_PKG = "pkg";
	public static final String KEY_VERSION = "version";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_WORKSPACE_ICON = "workspace_icon";
	public static final String KEY_ROOT_FILE = "root_file";
	public static final String KEY_ROOT_URL = "root_url";
	public static final String KEY_APP_ICON = "application_icon";
	public static final String KEY_APP_JSON = "json";
	public static final String KEY_CREATED = "created";
	public static final String KEY_ON_REMOVE = "on_remove";
	
	/**
	 * Tasks - table
	 */
	public static final String KEY_INTENT = "status";
	public static final String KEY_FILE = "file_path";
	public static final String KEY_URL = "url";
	public static final String KEY_ICON_URL = "icon_url";
	public static final String KEY_ISCANCLED = "iscanceled";
	public static final String KEY_CANCEL_TIME = "cancel_time";
	public static final String KEY_TASK_UID = "task_uid";
	public static final String KEY_HAD_ERROR = "error";
	public static final String KEY_STARTED = "started";
	public static final String KEY_PROGRESS_MSG = "prog_msg";
	
	protected static final String TAG = "DbAdapter";
	
	/**
	 * Other variables
	 */
	//instance of DbAdapter
	private static EnablerDbAdaptor sInstance = null;
	// returns a single instance of DbAdapter
	public static synchronized EnablerDbAdaptor getEnablerDb(Context context) {
		if (sInstance == null) {
			sInstance = new EnablerDbAdaptor(context);
		}
		return sInstance;
	}
	
	/**
	 * Adapter Constants
	 */
	private static final String DATABASE_NAME = "mobile_enabler_db";
	private static final int DATABASE_VERSION = 7;
	
	public static final String INSTALLED_APPS_TABLE = "installed_apps";
	public static final String TASKS_TABLE = "tasks";
	
	private static final String[] DATABASE_TABLES = { INSTALLED_APPS_TABLE, TASKS_TABLE};
	
	/**
	 * Table Constants
	 */	
	private static final String APPS_TABLE_CREATE =
			"create table installed_apps (_id integer primary key autoincrement, os_uid text , label text, " +
			"pkg text not null, version text not null, description text, " + 
			"workspace_icon text, root_file text , root_url text, application_icon text, created long, json text, on_remove integer default '0');";

	private static final String TASKS_TABLE_CREATE =
			"create table tasks (_id integer primary key autoincrement, status text not null, " +
			"pkg text not null, version text, url text, " + 
			"created long, started long default '0', " +
			"os_uid text, ishybrid integer default '0', iscanceled integer default '0', cancel_time long default '0', task_uid text, json text, " +
			"error integer default '0', prog_msg text);"; 

	private static final String[] DATABASE_CREATE =
		{
			APPS_TABLE_CREATE,
			TASKS_TABLE_CREATE
		};

	private EnablerDbAdaptor (Context pContext) {
		super(pContext, DATABASE_CREATE, DATABASE_NAME, DATABASE_TABLES, DATABASE_VERSION);
	}
		
	/**
	 * Installed Applications Table Methods 
	 */

	/**
	 * Create a new Application using the data provided. If the application 
	 * is successfully created return the new rowId, otherwise return a -1 
	 * to indicate failure.
	 * 
	 * @param pUid the OS uid of the application
	 * @param pLabel the label of the application
	 * @param pPackage the package of the application
	 * @param pVersion the version of the application
	 * @param pDescription the description
	 * @param pWorkspaceIcon the workspace icon
	 * @param pRootFile the root file
	 * @param pRootURL the root url
	 * @param pApplicationIcon the application icon
	 * @param pApplicationJson the application json
	 * @return rowId or -1 if failed
	 */
	public long createApp(String pUid, String pLabel, String pPackage, String pVersion, String pDescription, 
			String pWorkspaceIcon, String pRootFile, String pRootURL, String pApplicationIcon, String pApplicationJson) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OS_UID, pUid);
		initialValues.put(KEY_LABEL, pLabel);
		initialValues.put(KEY_PKG, pPackage);
		initialValues.put(KEY_VERSION, pVersion);
		initialValues.put(KEY_DESCRIPTION, pDescription);
		initialValues.put(KEY_WORKSPACE_ICON, pWorkspaceIcon);
		initialValues.put(KEY_ROOT_FILE, pRootFile);
		initialValues.put(KEY_ROOT_URL, pRootURL);
		initialValues.put(KEY_APP_ICON, pApplicationIcon);
		initialValues.put(KEY_APP_JSON, pApplicationJson);
		
		initialValues.put(KEY_CREATED, Calendar.getInstance().getTimeInMillis());
		
		return mDb.insert(INSTALLED_APPS_TABLE, null, initialValues);
	}
	
	/**
	 * Return a Cursor positioned at the first application that matches the given where clause
	 * 
	 * @param pWhereClause the where clause to lookup
	 * @return Cursor positioned to matching application, if found
	 */
	public Cursor fetchApp(String pWhereClause) {
		Cursor cursor = mDb.query(INSTALLED_APPS_TABLE, new String[] {"_id", KEY_OS_UID,
				KEY_LABEL, KEY_PKG, KEY_VERSION, KEY_DESCRIPTION, KEY_WORKSPACE_ICON, KEY_ROOT_FILE,
				KEY_ROOT_URL, KEY_APP_ICON, KEY_APP_JSON, KEY_ON_REMOVE}, pWhereClause,
				null, null, null, "created ASC");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Update the application on_remove status to true or false
	 * 
	 * @param pWhereClause
	 * @param onRemove
	 * @return boolean
	 */
	public boolean updateOnRemoveForApp(String pWhereClause, boolean onRemove) {
		ContentValues args = new ContentValues();
		args.put(KEY_ON_REMOVE, (onRemove ? 1 : 0));
		int i = mDb.update(INSTALLED_APPS_TABLE, args, pWhereClause, null);
		return ( i > 0);
	}
		
	/**
	 * Delete the application with the given rowId
	 * 
	 * @param rowId id of the application to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteApp(long rowId) {
		return delete(rowId, INSTALLED_APPS_TABLE);
	}

	public boolean deleteApp(String constaint) {
		return delete(constaint, INSTALLED_APPS_TABLE);
	}
	
	public boolean deleteTask(String constaint) {
		return delete(constaint, TASKS_TABLE);
	}
	
	public boolean deleteTask(long rowId) {
		return delete(rowId, TASKS_TABLE);
	}

	
	/**
	 * Tasks  Table Methods 
	 */
	
	/**
	 * Create a new Task using the data provided, returns the 
	 * rowId for that task, otherwise return a -1 to indicate failure.
	 * 
	 * @param  pIntent Task's intent 
	 * @param  pPkg Task's Package 
	 * @param  pVersion Task's version
	 * @param  pURL Task's url
	 * @param  pTaskUid Task's unique id
	 * @param  pAppJson Task's application json
	 * @param  pOSUid Task's OS uid
	 * @return long rowId or -1 if failed
	 */
	public long createTask(String pIntent, String pPkg, String pVersion,
			  				String pURL, String pTaskUid, String pAppJson, String pOSUid) {
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_INTENT, pIntent);
		initialValues.put(KEY_PKG, pPkg);
		initialValues.put(KEY_VERSION, pVersion);
		initialValues.put(KEY_URL, pURL);
		initialValues.put(KEY_TASK_UID, pTaskUid);
		initialValues.put(KEY_APP_JSON, pAppJson);
		initialValues.put(KEY_OS_UID, pOSUid);
		
		initialValues.put(KEY_CREATED, Calendar.getInstance().getTimeInMillis());
		
		return mDb.insert(TASKS_TABLE, null, initialValues);
	}

	/**
	 * Return a Cursor positioned at the first distinct task that matches the given where clause
	 * 
	 * @param  pWhereClause the where clause to lookup
	 * @return Cursor positioned to matching task, if found
	 */
	public Cursor fetchTask(String pWhereClause) {

		Cursor cursor = mDb.query(true, TASKS_TABLE, new String[] {"_id", KEY_INTENT,
				KEY_PKG, KEY_VERSION, KEY_URL, KEY_CREATED, KEY_STARTED, KEY_OS_UID, KEY_TASK_UID, KEY_APP_JSON, KEY_HAD_ERROR, KEY_PROGRESS_MSG},
				pWhereClause, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * Return a Cursor positioned at the tasks to be resumed
	 * 
	 * @return Cursor 
	 */
	public Cursor fetchInProgressTasks() {
		Cursor cursor = mDb.query(TASKS_TABLE, new String[] {"_id", KEY_INTENT, KEY_PKG,
				KEY_VERSION, KEY_URL, KEY_CREATED, KEY_STARTED, KEY_OS_UID, KEY_TASK_UID, KEY_APP_JSON, KEY_HAD_ERROR, KEY_PROGRESS_MSG},
				"(" + KEY_ISCANCLED + " = 0" + " AND " + KEY_INTENT + " = '" + "intent.DownloadAndInstall" + "')" +
				" OR (" + KEY_ISCANCLED + " = 0" + " AND " + KEY_INTENT + " = '" + "intent.DownloadCompleted" + "')" +
				" OR (" + KEY_ISCANCLED + " = 0" + " AND " + KEY_INTENT + " = '" + "intent.PackageRemove" + "')",
				null, null, null, "created ASC");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;

	}
		
	/**
	 * Update the tasks matching the given where clause; null values are left unchanged
	 * 
	 * @param pWhereClause the where clause of the tasks to update
	 * @return true if a task was successfully updated, false otherwise
	 */
	public boolean updateTask(String pWhereClause, String pIntent, String pURL, String pOSUid,
		Long pCreated, Long pStarted, Boolean pIsCanceld, Long pCancelTime, String pAppJson, Boolean pHadError) {
		
		ContentValues args = new ContentValues();
		
		if (pIntent != null) args.put(KEY_INTENT, pIntent);
		if (pURL != null) args.put(KEY_URL, pURL);
		if (pOSUid != null) args.put(KEY_OS_UID, pOSUid);
		if (pCreated != null) args.put(KEY_CREATED, pCreated);
		if (pStarted != null) args.put(KEY_STARTED, pStarted);
		if (pIsCanceld != null) args.put(KEY_ISCANCLED, (pIsCanceld ? 1 : 0));
		if (pCancelTime != null) args.put(KEY_CANCEL_TIME, pCancelTime);
		if (pAppJson != null) args.put(KEY_APP_JSON, pAppJson);
		if (pHadError != null) args.put(KEY_HAD_ERROR, (pHadError ? 1 : 0));
		
		int i = mDb.update(TASKS_TABLE, args, pWhereClause, null);
		return (i > 0);
	}
	
	/**
	 * Update the Progress Task Message of the tasks matching the given where clause
	 * 
	 * @param  pWhereClause the where clause of the tasks to update
	 * @param  pMessage value to set
	 * @return true if a task was successfully updated, false otherwise
	 */
	public boolean updateProgressTaskMessage(String pWhereClause, String pMessage) {
		ContentValues args = new ContentValues();
		if (pMessage != null) args.put(KEY_PROGRESS_MSG, pMessage);

		int i = mDb.update(TASKS_TABLE, args, pWhereClause, null);
		return (i > 0);
	}
	
	/**
	 * Update Task Start time by setting it to now and clear its error flag
	 * 
	 * @param  pId the rowId of the task to update
	 * @return true if the task was successfully updated, false otherwise
	 */
	public boolean updateTaskStartTimeClearErrors(int pId) {
		ContentValues args = new ContentValues();
		args.put(KEY_STARTED, Calendar.getInstance().getTimeInMillis());
		args.put(KEY_HAD_ERROR, 0);
		
		int i = mDb.update(TASKS_TABLE, args, "_id" + "=" + pId, null);
		return (i>0);
	}
	
	/**
	 * Return a Cursor over all tasks ordered by package and then by created asc
	 * @return cursor
	 */
	public Cursor fetchTasksByPkgAndDate() {
		//TODO: get all Ended Successful Tasks and also all Ended Unsuccessful Tasks with ops >= maxOpsAttempt
		Cursor cursor = mDb.query(TASKS_TABLE, new String[] {"_id", KEY_INTENT, KEY_PKG, KEY_OS_UID, 
				KEY_VERSION, KEY_URL, KEY_CREATED, KEY_STARTED, KEY_ISCANCLED, KEY_TASK_UID, KEY_APP_JSON,
				KEY_HAD_ERROR}, null, null, null, null, "pkg,created ASC");  //ASC for creation time     
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
}
