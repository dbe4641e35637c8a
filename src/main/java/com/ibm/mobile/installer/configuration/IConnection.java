package com.ibm.mobile.installer.configuration;

/** The app center server endpoint and the credentials for it. */
public interface IConnection {

	String getServerURL();

	String getUsername();

	String getPassword();
}
