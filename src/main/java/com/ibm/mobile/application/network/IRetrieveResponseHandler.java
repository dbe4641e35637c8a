package com.ibm.mobile.application.network;

import org.json.JSONArray;

/** Receives the result of an HTTP GET made by NetworkUtilities. */
public interface IRetrieveResponseHandler {

	/**
	 * @param pResponseCode the HTTP status
	 * @param pResult the body as a JSON array, null when it is not one
	 */
	void onGetComplete(int pResponseCode, JSONArray pResult);

	void onGetError(Throwable pThr);
}
