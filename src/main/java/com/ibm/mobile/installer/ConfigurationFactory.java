package com.ibm.mobile.installer;

import android.content.Context;

import com.ibm.mobile.installer.configuration.Configuration;
import com.ibm.mobile.installer.configuration.IConfiguration;

/** Gives the configuration in use and stores the credentials of a login. */
public class ConfigurationFactory {

	private static final IConfiguration CONFIGURATION = new Configuration();

	public static void setConnectionCredentials(String pServerURL, String pUsername, String pPassword) {
		Configuration.setConnection(pServerURL, pUsername, pPassword);
	}

	public static IConfiguration getConfigurationImp(Context pContext) {
		return CONFIGURATION;
	}
}
