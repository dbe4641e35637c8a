/*
 * Turns the in-progress rows of the tasks database into a JSON array of objects, one per task. It
 * opens the database before each query and closes the cursor even if building the JSON fails.
 */
package com.ibm.mobile.installer;

import android.content.Context;
import android.database.Cursor;

import com.ibm.mobile.installer.database.EnablerDbAdaptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the applications the tasks database has in progress. */
public class LocalApplicationsRepository {

	private final EnablerDbAdaptor mDbAdaptor;

	public LocalApplicationsRepository(Context pContext) {
		mDbAdaptor = EnablerDbAdaptor.getEnablerDb(pContext);
	}

	/** @return the tasks in progress, each {pkg, status, task_uid, version} */
	public JSONArray getInProgress() throws JSONException {
		// openForWrite opens the database only when it is not already open, so calling it on every
		// query is cheap.
		mDbAdaptor.openForWrite();
		JSONArray inProgress = new JSONArray();
		Cursor cursor = mDbAdaptor.fetchInProgressTasks();
		try {
			// The loop reads from the cursor's current row, so it relies on fetchInProgressTasks
			// handing back a cursor already placed on its first row.
			for (; !cursor.isAfterLast(); cursor.moveToNext()) {
				JSONObject task = new JSONObject();
				task.put("pkg", cursor.getString(cursor.getColumnIndexOrThrow(EnablerDbAdaptor.KEY_PKG)));
				// The "status" value is the task's intent column, not a separate status column.
				task.put("status", cursor.getString(cursor.getColumnIndexOrThrow(EnablerDbAdaptor.KEY_INTENT)));
				task.put("task_uid", cursor.getString(cursor.getColumnIndexOrThrow(EnablerDbAdaptor.KEY_TASK_UID)));
				task.put("version", cursor.getString(cursor.getColumnIndexOrThrow(EnablerDbAdaptor.KEY_VERSION)));
				inProgress.put(task);
			}
		} finally {
			mDbAdaptor.closeCursor(cursor);
		}
		return inProgress;
	}
}
