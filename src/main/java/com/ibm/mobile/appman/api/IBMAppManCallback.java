package com.ibm.mobile.appman.api;

/** Hears whether the server took an install or removal report of an application. */
public interface IBMAppManCallback {

	void onSuccess(String pPkg);

	void onFailure(String pPkg, Throwable pCause);
}
