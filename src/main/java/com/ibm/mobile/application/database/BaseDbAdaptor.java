package com.ibm.mobile.application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/** Opens a database made of the given tables and gives the operations its tables share. */
public class BaseDbAdaptor {

	private final Context mContext;
	private final String[] mCreateStatements;
	private final String mDatabaseName;
	private final String[] mTables;
	private final int mVersion;
	protected SQLiteDatabase mDb;

	/** Opens nothing: the context may not be ready yet. */
	public BaseDbAdaptor(Context pContext, String[] pCreateStatements, String pDatabaseName, String[] pTables, int pVersion) {
		mContext = pContext;
		mCreateStatements = pCreateStatements;
		mDatabaseName = pDatabaseName;
		mTables = pTables;
		mVersion = pVersion;
	}

	/** Opens the database for writing, creating or upgrading it first when needed. */
	public synchronized BaseDbAdaptor openForWrite() {
		if (mDb == null || !mDb.isOpen()) {
			mDb = new SQLiteOpenHelper(mContext, mDatabaseName, null, mVersion) {
				@Override
				public void onCreate(SQLiteDatabase pDb) {
					for (String statement : mCreateStatements) {
						pDb.execSQL(statement);
					}
				}

				@Override
				public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
					for (String table : mTables) {
						pDb.execSQL("DROP TABLE IF EXISTS " + table);
					}
					onCreate(pDb);
				}
			}.getWritableDatabase();
		}
		return this;
	}

	public void closeCursor(Cursor pCursor) {
		if (pCursor != null) {
			pCursor.close();
		}
	}

	/** @return true when the row went */
	public boolean delete(long pRowId, String pTable) {
		return mDb.delete(pTable, "_id = ?", new String[] { Long.toString(pRowId) }) > 0;
	}

	/** @return true when a row went; an empty clause deletes every row */
	public boolean delete(String pWhereClause, String pTable) {
		return mDb.delete(pTable, pWhereClause, null) > 0;
	}

	/** @return "key = 'value'" for each value joined by pSeparator, "" for no values */
	public static String createStringsWhereClause(ContentValues pValues, String pSeparator) {
		StringBuilder clause = new StringBuilder();
		for (Map.Entry<String, Object> entry : pValues.valueSet()) {
			if (clause.length() > 0) {
				clause.append(pSeparator);
			}
			clause.append(entry.getKey());
			if (entry.getValue() == null) {
				clause.append(" IS NULL");
			} else {
				clause.append(" = ").append(DatabaseUtils.sqlEscapeString(entry.getValue().toString()));
			}
		}
		return clause.toString();
	}
}
