package com.ibm.mobile.installer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.ibm.mobile.application.network.ConnectionUtilities;
import com.ibm.mobile.application.network.IDownloadHandler;
import com.ibm.mobile.application.network.NetworkUtilities;
import com.ibm.mobile.appman.api.IBMAppManConnection;
import com.ibm.mobile.appman.api.IBMAppRegistrator;
import com.ibm.mobile.installer.configuration.IConfiguration;
import com.ibm.mobile.installer.configuration.IConnection;

import java.util.UUID;

import org.json.JSONArray;

/**
 * Worker contains methods that performs actions for the WorkerService - Most Worker methods are
 * called from asynchronous tasks
 *
 */
public class Worker {
	// Polling notification
	private static final int POLL_NOTIFICATION_ID = 1234567;
	
	// Service
	private WorkerService mContext;
	private Handler mHandler;
	private NotificationManager mNotificationManager;
	private final IConfiguration mConfiguration;
	
	// Constants
	public static String KEY_PKG = "pkg";
	public static String KEY_VERSION = "version";
	public static String KEY_TOUPDATE = "to_update";
	public static String ICON_FILE_SUFFIX = ".icon";
	
	/**
	 * Constructor
	 * 
	 * @param pContext  The Context
	 * @param pHandler	Main UI thread handler
	 * @param pConfiguration	Configuration providing the service endpoint data
	 */
	public Worker(WorkerService pContext, Handler pHandler, IConfiguration pConfiguration) {
		mContext = pContext;
		mHandler = pHandler;
		mConfiguration= pConfiguration;
	}
		
	/**
	 * Start the process of downloading application package
	 * 
	 * @param pApplPkg	Package's name
	 * @param pVersion	Package's version
	 * @param pApplUrl  Package's Url
	 * @param pTaskUID 	Task Unique Identifier 
	 * @param pAccount	Service endpoint data
	 */
	public void startPackageDownloadAndInstall(final String pApplPkg, final String pVersion, final String pApplUrl, final String pTaskUID, final IConnection pAccount) {
		
		IDownloadHandler handler = new IDownloadHandler() {

			@Override
			public void onDownloadFail(int pResult, String pTaskUID) {
				mContext.onDownloadFail(pResult, pTaskUID, pApplPkg, pVersion, pApplUrl);
			}

			@Override
			public void onDownloadComplete(String pFileName, String pTaskUID) {
				mContext.onDownloadComplete(pFileName, pTaskUID);
			}
		};
		
		String url = "";
		IConnection connection = mConfiguration.getConnection(mContext);
		if (connection!=null) {
			url = connection.getServerURL();
		}
		
		// Generate the file name
		String fileName = pApplPkg + ".apk";

		
		if (pApplUrl.contains("://")) {
			url = pApplUrl;
		} else {
			url = ConnectionUtilities.getDownloadURL(url, pApplUrl);
		}

		if (pAccount!=null)
			NetworkUtilities.attemptDownload(url, fileName, pTaskUID, mHandler, mContext, handler, pAccount.getUsername(), pAccount.getPassword());
	}
		
	/**
	 * Start the process of downloading application icon
	 * 
	 * @param pIconURL  Icon's Url
	 * @param pAccount	Service endpoint data
	 */
	public void downloadApplicationIcon(final String pIconURL, final IConnection pAccount) {

		// Generate file name
		final String fileName = UUID.randomUUID() + ICON_FILE_SUFFIX;
		
		if (pAccount!=null) {
			IDownloadHandler handler = new IDownloadHandler() {

				@Override
				public void onDownloadFail(int pResult, String pTaskUID) {
					// Do nothing
				}

				@Override
				public void onDownloadComplete(String pFileName, String pURL) {
					mContext.onDownloadComplete(pFileName, pURL);
				}
			};
			NetworkUtilities.attemptDownload(pIconURL, fileName, pIconURL, mHandler, mContext, handler, pAccount.getUsername(), pAccount.getPassword()); 
		}
	}
	
	/**
	 * Check if the downloaded file is an icon
	 * 
	 * @param pFileName The downloaded file name
	 * @return isDownload boolean
	 */
	public boolean isDownloadIcon(String pFileName) {
		return (pFileName.endsWith(ICON_FILE_SUFFIX));
	}
	
	/**
	 * Report to the server that an application was installed
	 *	
	 * @param pApplPkg	Package's name
	 * @param pUid	  	Application ID
	 * @param pVersion	Package's version
	 * @param pAccount	Service endpoint data
	 */
	public void sendPackageInstallComplete(String pApplPkg, String pUid, String pVersion, IConnection pAccount) {
		if (pAccount!=null) {
			try {
				IBMAppManConnection imc =
						        IBMAppManConnection.createWithDeviceID(
						        mContext, pAccount.getUsername(), pAccount.getPassword(), 
						        pAccount.getServerURL(), Device.id(mContext));
				IBMAppRegistrator reg = imc.getAppRegistrator(pApplPkg, pVersion);
				Log.e ("IBMApplMgr", "sendPackageInstallComplete, package " + pApplPkg + ", version " + pVersion);
				reg.registerApplicationInstallAsync(mHandler, new RegisterAppCallback(mContext, pUid));
			}
			catch (Exception e){
				Log.e("IBMApplMgr", "Error registerring application " + pApplPkg, e);
			}
		}
	}
	
	/**
	 * Report to the server that an application was removed
	 * 
	 * @param pApplPkg	Package's name
	 * @param pUid  	Application ID
	 * @param pVersion	Package's version
	 * @param pAccount	Service endpoint data
	 */
	public void sendPackageRemoved(String pApplPkg, String pUid, String pVersion, IConnection pAccount) {
		if (pAccount!=null) {
			try {
				IBMAppManConnection imc =
						        IBMAppManConnection.createWithDeviceID(
						        mContext, pAccount.getUsername(), pAccount.getPassword(), 
						        pAccount.getServerURL(), Device.id(mContext));
				IBMAppRegistrator reg = imc.getAppRegistrator(pApplPkg, pVersion);
				reg.unregisterApplicationInstallAsync(mHandler, new UnregisterAppCallback(mContext, pUid));
			}
			catch (Exception e){
				Log.e("IBMApplMgr", "Error unregisterring application " + pApplPkg, e);
			}		
		}
	}
	
	/**
	 * Initiate the process of removing an Application from the device
	 * 
	 * @param pApplPkg Package's name
	 */
	public void removeApp(String pApplPkg) {
		//TODO: check current status of application
		
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + pApplPkg));
		
		// flags
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	/**
	 * Start an asynchronous polling task
	 * 
	 * @param pAccount Service endpoint data
	 * @param pUrl Polling endpoint 
	 */
	public void pollForUpdates(IConnection pAccount, String pUrl) {
		if (pAccount!=null)
			NetworkUtilities.attemptGet(pUrl, pAccount.getUsername(), pAccount.getPassword(), mHandler, mContext);
	}
	
	/**
	 * Triggered when polling request is complete
	 * 
	 * @param pUpdates JSONArray with all applications pending updates 
	 */
	public void onPollComplete(JSONArray pUpdates) {
		if(mNotificationManager == null)
			mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		//TODO: handle error
		mConfiguration.onConnectionSet(mContext);

		if((pUpdates != null) && (pUpdates.length() > 0))
		{
			CharSequence notificationDetails = "There are updates to be installed.";
			Notification notification = new Notification();
			
			notification.when = System.currentTimeMillis();
			notification.tickerText = notificationDetails;
			
			CharSequence contentTitle = "AppCenterInstallerLib-android";
			CharSequence contentText = pUpdates.length() + " update(s) found.";
			
			//We must start the intent with the launcher activity and not the current activity
			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			
			notificationIntent.setComponent(ComponentName.unflattenFromString("com.ibm.appcenter/com.ibm.appcenter.AppCenter"));
				
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			notification = Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			mNotificationManager.notify(POLL_NOTIFICATION_ID, notification);
		}
		else
		{
			mNotificationManager.cancel(POLL_NOTIFICATION_ID);
		}
	}

	/**
	 * Start native application type installation 
	 * 
	 * @param pFileName Installer file name
	 */
	public void installApplication(String pFileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.fromFile(mContext.getFileStreamPath(pFileName)), "application/vnd.android.package-archive");
        
        // flags
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
	}	
	
	/**
	 * Start native application type installation 
	 * 
	 * @param pFileName Installer file name
	 */
	public void installNativeApplication(String pFileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.fromFile(mContext.getFileStreamPath(pFileName)), "application/vnd.android.package-archive");
        
        // flags
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
	}
}
