package com.ibm.mobile.application.network;

/** Receives the result of a download made by NetworkUtilities. */
public interface IDownloadHandler {

	/**
	 * @param pResult the HTTP status, -1 when no status was received
	 * @param pTaskUID the task the download belongs to
	 */
	void onDownloadFail(int pResult, String pTaskUID);

	void onDownloadComplete(String pFileName, String pTaskUID);
}
