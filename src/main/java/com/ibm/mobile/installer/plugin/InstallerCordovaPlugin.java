/*
 * A Cordova plugin that lets a JavaScript app-store page install, remove, cancel and query Android
 * applications, fetch device details and log in to a server. execute dispatches each named action:
 * install, remove, cancel, login and initInfo run on the Cordova thread pool, and the other
 * actions answer on the calling thread before execute returns. Install, remove and cancel work is
 * handed to TasksManagerService as intents carrying the package descriptor in extras. initInfo
 * must be called first, because it stores the kept-open callback context. updateInfo uses that
 * context to push list updates, feedback requests and custom-URL opens that arrive on the
 * broadcast receiver.
 */
package com.ibm.mobile.installer.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ibm.mobile.application.network.AllowSSLSocketFactory;
import com.ibm.mobile.application.network.ConnectionUtilities;
import com.ibm.mobile.application.network.IRetrieveResponseHandler;
import com.ibm.mobile.application.network.NetworkUtilities;
import com.ibm.mobile.installer.ConfigurationFactory;
import com.ibm.mobile.installer.Device;
import com.ibm.mobile.installer.LocalApplicationsRepository;
import com.ibm.mobile.installer.TasksManagerService;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallerCordovaPlugin extends CordovaPlugin {

	/**
	 * String codes sent to JavaScript, either as the "action" field of messages on the kept
	 * callback or as the payload of error results.
	 */
	private static final String HANDLE_OPEN_CUSTOM_URL = "HANDLE_OPEN_CUSTOM_URL";
	private static final String NON_MARKET_DIS = "INSTALL_NON_MARKET_APPS_DISABLED";
	private static final String INIT_COMPLETE = "INIT_COMPLETE";
	private static final String APPLICATION_FEEDBACK_REQUEST = "FEEDBACK_REQUEST";
	private static final String APPLICATION_PROGRESSS_UPDATE = "APPLICATION_PROGRESSS_UPDATE";
	private static final String APPLICATION_CANCEL_UPDATE = "APPLICATION_CANCEL_UPDATE";
	private static final String APPLICATION_LIST_UPDATE = "APPLICATION_LIST_UPDATE";
	private static final String BAD_ARGUMENTS = "BAD_ARGUMENTS";
	private static final String DEVICE_NOT_REGISTERED = "DEVICE_NOT_REGISTERED";
	private static final String CANT_LOGIN = "CANT_LOGIN";
	/**
	 * Action names matched in execute. Any other name gets INVALID_ACTION and a false return.
	 */
	public static final String INIT_INFO = "initInfo";
	public static final String INSTALL_APPLICATION = "installApplication";
	public static final String REMOVE_APPLICATION = "removeApplication";
	public static final String CANCEL_APPLICATION = "cancelApplication";
	public static final String DEVICE_INFO = "getDeviceInfo";
	public static final String ALL_INSTALLED_APPLICATIONS = "getAllInstalledApplications";
	public static final String APPLICATION_STATUS = "getApplicationStatus";
	public static final String INSTALLED_VERSION = "getInstalledVersion";
	public static final String LOGIN = "login";
	/**
	 * Set only by the initInfo action and reused by updateInfo for every pushed event. It is
	 * written on a thread-pool thread and read in onReceive, and events that arrive while it is
	 * still null are dropped.
	 */
	private CallbackContext mCallbackContext;
	private static final String TAG = InstallerCordovaPlugin.class.getName();
	/**
	 * Created and registered once in initialize. The null check stops a repeated initialize from
	 * registering a second receiver.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Values of the "status" field built by getApplicationStatus.
	 */
	public static final int APPLICATION_STATUS_INSTALLED = 0;
	public static final int APPLICATION_STATUS_INSTALLED_INPROGRESS = 1;
	public static final int APPLICATION_STATUS_NOT_INSTALLED = 2;
	public static final int APPLICATION_STATUS_UNINSTALLED_INPROGRESS = 3;
	public static final int APPLICATION_STATUS_DOWNLOAD_INPROGRESS = 4;

	/**
	 * Density buckets returned by getDPI and sent as "dpi" in getDeviceInfo.
	 */
	public static final int LDPI = 0;
	public static final int MDPI = 1;
	public static final int HDPI = 2;
	public static final int XHDPI = 3;

	/**
	 * Get the Dot Per Inch constant from the density
	 * 
	 * @param pDPI
	 *            The DPI value in integer form
	 * @return The DPI constant (i.e LDPI, MDPI, HDPI)
	 */
	private static int getDPI(int pDPI) {
		// Worked cases: 120 gives LDPI, 160 gives MDPI and 240 gives HDPI. 320 falls to the
		// default branch and, being above 240, gives XHDPI. 140 or 213 also reach the default
		// branch and give MDPI.
		switch (pDPI) {
		case DisplayMetrics.DENSITY_LOW: {
			return LDPI;
		}
		case DisplayMetrics.DENSITY_MEDIUM: {
			return MDPI;
		}
		case DisplayMetrics.DENSITY_HIGH: {
			return HDPI;
		}
		default:
			return pDPI > DisplayMetrics.DENSITY_HIGH ? XHDPI : MDPI;
		}
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Sets AllowSSLSocketFactory.isDebug from this app's debuggable flag before execute can be
		// reached, so the flag is already in place when login issues its request.
		detectDebugPackage();
		// These three actions are exactly the ones updateInfo turns into messages. An action added
		// here without a matching branch there would reach JavaScript as an OK result carrying an
		// empty object.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ibm.mobile.installer.intent.ApplicationInstalledUpdate");
		intentFilter.addAction("com.ibm.mobile.installer.intent.RequestFeedback");
		intentFilter.addAction("com.ibm.mobile.installer.intent.HandleOpenCustomURL");

		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent pIntent) {
					// The receiver only logs and forwards; all mapping of the intent to a message
					// happens in updateInfo.
					String action = pIntent.getAction();
					Log.d(TAG, "onReceive action =  (" + action + ")");
					updateInfo(pIntent);

				}
			};
			// Only broadcasts sent from this app, such as those from handleInvokeURL and
			// createFeedbackRequestBroadcast, reach the receiver: RECEIVER_NOT_EXPORTED from API 33,
			// before that a signature permission that the manifest declares and only this app holds.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				cordova.getActivity().registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				cordova.getActivity().registerReceiver(mBroadcastReceiver, intentFilter,
						cordova.getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
		}
	}

	private void handleInvokeURL() {
		Activity activity = cordova.getActivity();
		Intent intent = activity.getIntent();
		// The check compares object identity, not the URL, so a new Intent object carrying the
		// same URL is forwarded again.
		if (previousTreatedIntent != intent && intent.getDataString() != null && intent.getDataString().startsWith("ibmappctr://")) {
			Log.d(TAG, "URL received :" + intent.getDataString());
			Intent handleOpenURLIntent = new Intent("com.ibm.mobile.installer.intent.HandleOpenCustomURL");
			handleOpenURLIntent.putExtra("url", intent.getDataString());
			activity.sendBroadcast(handleOpenURLIntent);
			previousTreatedIntent = intent;
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.d(TAG, "handleInvokeURL from onResume");
		handleInvokeURL();
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver that initialize registered.
		cordova.getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * The last launch intent that handleInvokeURL forwarded, compared by reference.
	 */
	private Intent previousTreatedIntent = null;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		try {
			if (INIT_INFO.equals(action)) {
				// remove any pending tasks in the tasks manager service
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							// Order matters here: pending tasks are cancelled first, then the
							// callback is stored, then the feedback and URL broadcasts are sent.
							// Because the callback is stored before those broadcasts, updateInfo
							// can deliver them instead of dropping them.
							removePendingTask();
							JSONObject message = new JSONObject();
							message.put("action", INIT_COMPLETE);
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
							mCallbackContext = callbackContext;
							// Keeping the callback lets updateInfo send later results to this same
							// JavaScript callback.
							pluginResult.setKeepCallback(true);
							createFeedbackRequestBroadcast(cordova.getActivity());
							callbackContext.sendPluginResult(pluginResult);
							Log.d(TAG, "handleInvokeURL from INIT_INFO");
							handleInvokeURL();
						} catch (JSONException e) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
						}
					}
				});

			} else if (INSTALL_APPLICATION.equals(action)) {
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							// Missing or malformed descriptor fields raise JSONException inside
							// installApplication and are reported as BAD_ARGUMENTS.
							PluginResult pluginResult = installApplication(args);
							callbackContext.sendPluginResult(pluginResult);
						} catch (JSONException e) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
						}
					}
				});
			} else if (REMOVE_APPLICATION.equals(action)) {
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							PluginResult pluginResult = removeApplication(args);
							callbackContext.sendPluginResult(pluginResult);
						} catch (JSONException | IllegalArgumentException e) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
						}
					}
				});
			} else if (CANCEL_APPLICATION.equals(action)) {
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							PluginResult pluginResult = cancelApplication(args);
							callbackContext.sendPluginResult(pluginResult);
						} catch (JSONException e) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
						}
					}
				});
			} else if (DEVICE_INFO.equals(action)) {
				// This branch and the next three run on the thread that called execute and send
				// their result before execute returns.
				try {
					PluginResult pluginResult = getDeviceInfo(args);
					callbackContext.sendPluginResult(pluginResult);

				} catch (JSONException e) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
				}
			} else if (ALL_INSTALLED_APPLICATIONS.equals(action)) {
				try {
					PluginResult pluginResult = getAllInstalledApplications();
					callbackContext.sendPluginResult(pluginResult);
				} catch (JSONException e) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
				}
			} else if (APPLICATION_STATUS.equals(action)) {
				try {
					PluginResult pluginResult = getApplicationStatus(args);
					callbackContext.sendPluginResult(pluginResult);
				} catch (JSONException e) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
				}
			} else if (INSTALLED_VERSION.equals(action)) {
				try {
					PluginResult pluginResult = getInstalledVersion(args);
					callbackContext.sendPluginResult(pluginResult);
				} catch (JSONException e) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
				}

			} else if (LOGIN.equals(action)) {
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							login(args, callbackContext);
						} catch (JSONException e) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
						}
					}
				});
			} else {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
				result = false;
			}

		} catch (IllegalArgumentException pEx) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, BAD_ARGUMENTS));
			result = false;
		}

		return result;
	}

	/**
	 * Turns a launch intent with action com.ibm.appcenter.FEEDBACK_REQUEST into an internal
	 * RequestFeedback broadcast. Extras are converted to strings because updateInfo reads them
	 * back with getStringExtra. A missing version becomes "", missing stars become "0" and a
	 * missing comment becomes "", while an integer stars extra of 4 becomes "4". Any other launch
	 * action sends nothing.
	 */
	public static void createFeedbackRequestBroadcast(Activity pActivity) {
		Intent intent = pActivity.getIntent();
		if (intent.getAction() != null && intent.getAction().equals("com.ibm.appcenter.FEEDBACK_REQUEST")) {

			String comment;
			Intent feedbackIntent = new Intent("com.ibm.mobile.installer.intent.RequestFeedback");
			feedbackIntent.putExtra("pkg", intent.getStringExtra("pkg"));
			feedbackIntent.putExtra("version", intent.getExtras().get("version") == null ? "" : intent.getExtras().get("version").toString());
			feedbackIntent.putExtra("stars", intent.getExtras().get("stars") == null ? "0" : intent.getExtras().get("stars").toString());
			comment = intent.getStringExtra("comment");
			if (comment == null)
				comment = "";
			feedbackIntent.putExtra("comment", comment);
			pActivity.sendBroadcast(feedbackIntent);

		}
	}

	/**
	 * Maps a received broadcast to a JSON message on the kept callback. Every message, including
	 * the JSON_EXCEPTION fallback, sets keepCallback so the callback stays open for later events.
	 */
	private void updateInfo(Intent pIntent) {
		if (mCallbackContext == null) {
			System.err.println("No Cordova callback context");
		} else {
			String action = pIntent.getAction();
			Log.d(TAG, "updateInfo: " + action);
			try {
				JSONObject message = new JSONObject();
				if ("com.ibm.mobile.installer.intent.ApplicationInstalledUpdate".equals(action)) {
					message.put("action", APPLICATION_LIST_UPDATE);
				} else if ("com.ibm.mobile.installer.intent.RequestFeedback".equals(action)) {
					message.put("action", APPLICATION_FEEDBACK_REQUEST);
					message.put("pkg", pIntent.getStringExtra("pkg"));
					message.put("version", pIntent.getStringExtra("version"));
					message.put("stars", pIntent.getStringExtra("stars"));
					message.put("comment", pIntent.getStringExtra("comment"));
				} else if ("com.ibm.mobile.installer.intent.HandleOpenCustomURL".equals(action)) {
					message.put("action", HANDLE_OPEN_CUSTOM_URL);
					message.put("url", pIntent.getStringExtra("url"));
				}

				// An action not matched above still produces an OK result, with an empty message.
				PluginResult result = new PluginResult(PluginResult.Status.OK, message);
				result.setKeepCallback(true);
				mCallbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
				result.setKeepCallback(true);
				mCallbackContext.sendPluginResult(result);
			}
		}
	}

	/**
	 * Cancels only when the package has an in-progress record. Without a task_uid the result is OK
	 * and nothing is sent to the service. getApplicationStatus sets version together with
	 * task_uid, so version is present whenever task_uid is; here it is only logged.
	 */
	private PluginResult cancelApplication(final JSONArray pArgs) throws IllegalArgumentException, JSONException {
		String packageName = pArgs.getString(0);
		JSONObject applicationStatus = getApplicationStatus(packageName);
		PluginResult result;
		if (applicationStatus.isNull("task_uid")) {
			result = new PluginResult(PluginResult.Status.OK);
		} else {
			String task_uid = applicationStatus.getString("task_uid");
			String version = applicationStatus.getString("version");

			Log.d(TAG, "cancelApplication  (" + packageName + "," + version + ", " + task_uid + ")");

			Intent intent = new Intent(cordova.getActivity(), TasksManagerService.class);
			intent.setAction("intent.removePackageRemovedTask");
			intent.putExtra("com.ibm.mobile.ApplPkg", packageName);
			intent.putExtra("com.ibm.mobile.TaskUID", task_uid);
			cordova.getActivity().startService(intent);
			result = new PluginResult(PluginResult.Status.OK);
		}
		return result;

	}

	private PluginResult removeApplication(final JSONArray pArgs) throws IllegalArgumentException, JSONException {
		// Unlike installApplication, argument 0 is read as a string and parsed by extractJSON. The
		// pkg, version, os and task_uid getters each throw JSONException when their key is
		// missing. The whole descriptor also goes to the service as the Json extra.
		ApplicationProcessor appProcessor = new ApplicationProcessor(extractJSON(pArgs, 0));
		String applicationString = appProcessor.getAsString();

		Log.d(TAG, "removeApplication  (" + appProcessor.getPackage() + "," + applicationString + ", " + appProcessor.getVersion() + ", "
				+ appProcessor.getOS() + ", " + appProcessor.getTaskUID() + ")");

		Intent intent = new Intent(cordova.getActivity(), TasksManagerService.class);
		intent.setAction("intent.createPackageRemoveTask");
		intent.putExtra("com.ibm.mobile.TaskUID", appProcessor.getTaskUID());
		intent.putExtra("com.ibm.mobile.ApplPkg", appProcessor.getPackage());
		intent.putExtra("com.ibm.mobile.Json", applicationString);

		intent.putExtra("com.ibm.mobile.ApplVersion", appProcessor.getVersion());

		cordova.getActivity().startService(intent);
		return new PluginResult(PluginResult.Status.OK);
	}

	private PluginResult installApplication(final JSONArray pArgs) throws IllegalArgumentException, JSONException {

		/* Extract the JSON application description from the argument array */
		final JSONObject params = pArgs.getJSONObject(0);

		/* Create an application processor from the JSON */
		ApplicationProcessor appProcessor = new ApplicationProcessor(params);
		// The descriptor must have pkg, version, os and task_uid, because the log line below reads
		// all four through throwing getters before any install decision is made.
		String applicationString = appProcessor.getAsString();

		Log.d(TAG,
				"installApplication  (" + appProcessor.getPackage() + "," + applicationString + ", " + appProcessor.getVersion() + ", "
						+ appProcessor.getOS() + ", " + appProcessor.getTaskUID() + ")");

		// Settings.Secure.getInt returns the default 0 when the setting is absent, so only an
		// explicit 1 lets the download task start. Any other value shows the blocked dialog.
		int result = Settings.Secure.getInt(cordova.getActivity().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		// See if the setting is set to allow installing of non-market applications
		Log.d(TAG, "INSTALL_NON_MARKET_APPS setting is " + result);
		PluginResult pluginResult = null;
		if (result == 1) {
			Intent intent = new Intent(cordova.getActivity(), TasksManagerService.class);
			intent.setAction("intent.createPackageDownloadAndInstallTask");
			intent.putExtra("com.ibm.mobile.ApplPkg", appProcessor.getPackage());
			intent.putExtra("com.ibm.mobile.ApplVersion", appProcessor.getVersion());
			// The size extra is always "0".
			intent.putExtra("com.ibm.mobile.ApplSize", "0");
			intent.putExtra("com.ibm.mobile.TaskUID", appProcessor.getTaskUID());
			intent.putExtra("com.ibm.mobile.Json", applicationString);
			// getInstallURL may return null when no usable link is found, in which case the
			// ApplUrl extra is null.
			intent.putExtra("com.ibm.mobile.ApplUrl", appProcessor.getInstallURL());
			cordova.getActivity().startService(intent);
			pluginResult = new PluginResult(PluginResult.Status.OK);
		} else {
			createInstallBlockedDialog();

			// The dialog is posted to the UI thread and appears on its own, while this error
			// result is returned right away.
			pluginResult = new PluginResult(PluginResult.Status.ERROR, NON_MARKET_DIS);

		}

		return pluginResult;
	}

	/**
	 * Requires at least pPosition + 1 elements: position 0 on an empty array throws
	 * IllegalArgumentException(BAD_ARGUMENTS). The element is read as a string and parsed, so it
	 * must hold JSON text.
	 */
	private JSONObject extractJSON(final JSONArray pArgs, final int pPosition) throws IllegalArgumentException, JSONException {
		if (pArgs.length() < pPosition + 1)
			throw new IllegalArgumentException(BAD_ARGUMENTS);
		return new JSONObject(pArgs.getString(pPosition));
	}

	@SuppressWarnings("deprecation")
	private void createInstallBlockedDialog() {
		// Show an alert telling the user the phone is not set to install apps
		// that are not from the market,
		// have the user press a button to get to the settings screen
		final Activity activity = cordova.getActivity();

		// installApplication runs on a thread-pool thread, so the dialog has to be built and shown
		// on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog alertDialog;

				alertDialog = new AlertDialog.Builder(activity).create();

				alertDialog.setTitle("Install Blocked");
				alertDialog.setMessage("Your phone is set to block installation of non-Android Play Store applications.\n"
						+ "Please change this setting first.");

				// open the settings screen on click
				alertDialog.setButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface pDialog, int pWhich) {

						/* Select right intent action based on OS */
						int apiLevel = android.os.Build.VERSION.SDK_INT;
						Intent intent = new Intent();
						// API 14 and later open the security settings screen, and older releases
						// open the application settings screen.
						if (apiLevel >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
						else
							intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
						cordova.getActivity().startActivity(intent);

					}
				});

				alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface pDialog, int pWhich) {
						// Do nothing when the user presses the cancel button
					}
				});

				alertDialog.show();

			}
		});

	}

	/**
	 * Stores argument 0 as the device id through Device.setId, then reads it back through
	 * Device.id. A null read-back gives DEVICE_NOT_REGISTERED. versionCode stays -1 when this
	 * app's own package lookup fails.
	 */
	private PluginResult getDeviceInfo(final JSONArray pArgs) throws JSONException {
		Log.d(TAG, "getDeviceInfo");
		String deviceID = pArgs.getString(0);
		Device.setId(cordova.getActivity(), deviceID);
		ApplicationInfo appInfo = cordova.getActivity().getApplicationInfo();
		PackageManager pm = cordova.getActivity().getPackageManager();

		String pkgName = appInfo.packageName;
		int pkgVersionCode = -1;
		try {
			PackageInfo pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
			pkgVersionCode = pInfo.versionCode;
		} catch (NameNotFoundException e1) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e1);			
		}

		Log.d(TAG, "AppCenter package name : " + pkgName );
		Log.d(TAG, "AppCenter version : " + pkgVersionCode);
		
		JSONObject deviceInfo = new JSONObject();
		String device_id = Device.id(cordova.getActivity());
		PluginResult pluginResult;
		if (device_id == null) {
			pluginResult = new PluginResult(PluginResult.Status.ERROR, DEVICE_NOT_REGISTERED);
		} else {
			deviceInfo.put("device_id", device_id);
			DisplayMetrics metrics = cordova.getActivity().getResources().getDisplayMetrics();
			int dpi = getDPI(metrics.densityDpi);
			deviceInfo.put("dpi", dpi);
			deviceInfo.put("os", "Android");
			deviceInfo.put("maker", android.os.Build.MANUFACTURER);
			deviceInfo.put("model", android.os.Build.MODEL);
			deviceInfo.put("os_description", "Android " + android.os.Build.VERSION.RELEASE);
			// os_version is the SDK level as a string, for example "30", while os_description
			// carries the release name.
			deviceInfo.put("os_version", Integer.toString(android.os.Build.VERSION.SDK_INT));
			deviceInfo.put("pkg", pkgName);
			deviceInfo.put("versionCode", Integer.toString(pkgVersionCode));
			pluginResult = new PluginResult(PluginResult.Status.OK, deviceInfo);
		}
		return pluginResult;
	}

	/**
	 * Lists every package that getInstalledApplications(0) returns as {pkg, version}, looking each
	 * one up again for its versionCode. A package that cannot be found on that second lookup is
	 * logged and left out rather than failing the whole result.
	 */
	private PluginResult getAllInstalledApplications() throws JSONException {
		PackageManager pm = cordova.getActivity().getPackageManager();

		// Return a list of all packages installed, don't care about flags
		// Any package visible to Activity will be here
		List<ApplicationInfo> applicationInfos = pm.getInstalledApplications(0);
		JSONArray installedApplications = new JSONArray();
		for (ApplicationInfo ai : applicationInfos) {
			JSONObject app = new JSONObject();
			try {
				String packageName = ai.packageName;
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				app.put("pkg", packageName);
				app.put("version", pi.versionCode);
				installedApplications.put(app);
			} catch (NameNotFoundException e) {
				Log.e(TAG, "getAllInstalledApplications", e);
			}
		}
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, installedApplications);
		return pluginResult;
	}

	/**
	 * Wraps the status object for JavaScript. The result is always OK, even for packages that are
	 * not installed.
	 */
	private PluginResult getApplicationStatus(final JSONArray pArgs) throws JSONException {
		String packageName = pArgs.getString(0);
		JSONObject applicationStatus = getApplicationStatus(packageName);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, applicationStatus);
		return pluginResult;
	}

	/**
	 * In-progress records from LocalApplicationsRepository are checked first, and the first record
	 * whose pkg matches wins. DownloadAndInstall maps to 4, DownloadCompleted to 1 and
	 * PackageRemove to 3. Otherwise PackageManager decides between 0 (installed) and 2 (not
	 * installed). A matching record with an unknown status still adds task_uid and version, but
	 * leaves status to the PackageManager check.
	 */
	private JSONObject getApplicationStatus(final String packageName) throws JSONException {
		PackageManager pm = cordova.getActivity().getPackageManager();
		Log.d(TAG, "getApplicationStatus: " + packageName);
		JSONObject applicationStatus = new JSONObject();
		applicationStatus.put("pkg", packageName);
		LocalApplicationsRepository rep = new LocalApplicationsRepository(cordova.getActivity());
		JSONArray inProgressApplications = rep.getInProgress();
		for (int i = 0; i < inProgressApplications.length(); i++) {
			JSONObject inProgressApplication = inProgressApplications.getJSONObject(i);
			String inProgressPackageName = inProgressApplication.getString("pkg");
			// compareTo == 0 means the two strings are exactly equal, case included.
			if (packageName.compareTo(inProgressPackageName) == 0) {
				String intent = inProgressApplication.getString("status");
				String task_uid = inProgressApplication.getString("task_uid");
				applicationStatus.put("task_uid", task_uid);
				String version = inProgressApplication.getString("version");
				applicationStatus.put("version", version);
				if (intent.compareTo("intent.DownloadAndInstall") == 0) {
					applicationStatus.put("status", APPLICATION_STATUS_DOWNLOAD_INPROGRESS);
				} else if (intent.compareTo("intent.DownloadCompleted") == 0) {
					applicationStatus.put("status", APPLICATION_STATUS_INSTALLED_INPROGRESS);
				} else if (intent.compareTo("intent.PackageRemove") == 0) {
					applicationStatus.put("status", APPLICATION_STATUS_UNINSTALLED_INPROGRESS);
				} else {
					Log.e(TAG, "getApplicationStatus unknown intent : " + intent);
				}
				break;
			}
		}

		// isNull is true when the key was never put, so only the in-progress branches above skip
		// the PackageManager lookup.
		if (applicationStatus.isNull("status")) {
			try {
				pm.getApplicationInfo(packageName, 0);
				applicationStatus.put("status", APPLICATION_STATUS_INSTALLED);
			} catch (NameNotFoundException e) {
				applicationStatus.put("status", APPLICATION_STATUS_NOT_INSTALLED);
			}
		}
		return applicationStatus;
	}

	/**
	 * Get the version of an application, if it's installed
	 * 
	 * @param pArgs
	 *            The arguments, the first one being the package name
	 * @return The version item of the application, empty if not installed
	 */

	private PluginResult getInstalledVersion(final JSONArray pArgs) throws JSONException {
		// A package that is not installed gives an OK result with an empty object, which is how
		// JavaScript tells that it is absent.
		String packageName = pArgs.getString(0);
		Log.d(TAG, "getInstalledVersion: " + packageName);

		PackageManager pm = cordova.getActivity().getPackageManager();
		JSONObject versionItem = new JSONObject();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			versionItem.put("version", packageInfo.versionCode);
			versionItem.put("versionName", packageInfo.versionName);
		} catch (NameNotFoundException e) {

		} catch (Exception e) {
			Log.e(TAG, "getInstalledVersion", e);
		}

		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, versionItem);
		return pluginResult;
	}

	private void login(final JSONArray pArgs, final CallbackContext callbackContext) throws JSONException {
		// clear cookies from the webview
		CookieSyncManager.createInstance(cordova.getActivity());
		CookieSyncManager.getInstance().sync();

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.setAcceptCookie(true);

		JSONObject loginObject = pArgs.getJSONObject(0);
		final String username = loginObject.getString("username");
		final String password = loginObject.getString("password");
		String serverURL = loginObject.getString("serverURL");

		// TIMEOUT_MS is a static field set to the given value as is. It stays in effect for later
		// requests, and a login without "timeout" keeps whatever an earlier login set.
		if (loginObject.has("timeout")) {
			int timeout = loginObject.getInt("timeout");
			AllowSSLSocketFactory.TIMEOUT_MS = timeout;
		}

		Log.d(TAG, "login to " + serverURL);
		Log.d(TAG, "username " + username);

		// Credentials are stored in ConfigurationFactory before the request, whether or not it
		// succeeds.
		ConfigurationFactory.setConnectionCredentials(serverURL, username, password);
		String authenticationURL = ConnectionUtilities.getAuthenticationURL(serverURL);

		// The outcome is reported through this handler. HTTP 200 gives OK carrying the code, any
		// other code gives ERROR with {httpResponseCode}, and a thrown error gives ERROR with its
		// class name and messages.
		NetworkUtilities.getData(authenticationURL, username, password, null, new IRetrieveResponseHandler() {
			@Override
			public void onGetComplete(int pResponseCode, JSONArray pResult) {
				Log.d(TAG, "login onGetComplete " + pResponseCode);
				PluginResult pluginResult;

				if (pResponseCode == HttpURLConnection.HTTP_OK) {
					pluginResult = new PluginResult(PluginResult.Status.OK, pResponseCode);
				} else {
					JSONObject jsonError = new JSONObject();
					try {
						jsonError.put("httpResponseCode", pResponseCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonError);
				}
				// keepCallback false closes the JavaScript callback, so each login produces one
				// result.
				pluginResult.setKeepCallback(false);
				callbackContext.sendPluginResult(pluginResult);
			}

			@Override
			public void onGetError(Throwable pThr) {
				Log.e(TAG, "login onGetError " + pThr);
				JSONObject jsonError = new JSONObject();
				try {
					jsonError.put("className", pThr.getClass().getSimpleName());
					String m = pThr.getLocalizedMessage();
					// Null messages are replaced by "" so that the localizedMessage and message
					// keys are always present in the error object.
					if (m == null) {
						m = "";
					}
					jsonError.put("localizedMessage", m);

					m = pThr.getMessage();
					if (m == null) {
						m = "";
					}
					jsonError.put("message", m);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonError);
				pluginResult.setKeepCallback(false);
				callbackContext.sendPluginResult(pluginResult);
			}
		});
	}

	/**
	 * Copies FLAG_DEBUGGABLE of this app into AllowSSLSocketFactory.isDebug. If the lookup fails,
	 * the static flag keeps its previous value.
	 */
	private void detectDebugPackage() {
		PackageManager packageManager = cordova.getActivity().getPackageManager();
		String packageName = cordova.getActivity().getPackageName();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				AllowSSLSocketFactory.isDebug = true;
			} else {
				AllowSSLSocketFactory.isDebug = false;
			}
		} catch (NameNotFoundException e) {
			// do nothing
		}

	}

	/**
	 * Sends intent.CancelPendingTasks to TasksManagerService. startService returns without
	 * waiting, so initInfo reports INIT_COMPLETE without waiting for the service to finish.
	 */
	private void removePendingTask() {
		Intent cancelPendingTask = new Intent(cordova.getActivity(), TasksManagerService.class);
		cancelPendingTask.setAction("intent.CancelPendingTasks");
		cordova.getActivity().startService(cancelPendingTask);

	}

	/**
	 * Read-only view over an application descriptor. Every getter except getInstallURL uses
	 * getString, which throws JSONException on a missing key, and callers report that as
	 * BAD_ARGUMENTS.
	 */
	private class ApplicationProcessor {
		final JSONObject mJSONDesc;

		public ApplicationProcessor(final JSONObject pJSONDesc) {
			mJSONDesc = pJSONDesc;
		}

		public String getPackage() throws JSONException {
			return mJSONDesc.getString("pkg");
		}

		public String getVersion() throws JSONException {
			return mJSONDesc.getString("version");
		}

		public String getTaskUID() throws JSONException {
			return mJSONDesc.getString("task_uid");
		}

		public String getOS() throws JSONException {
			return mJSONDesc.getString("os");
		}

		public String getAsString() throws JSONException {
			return mJSONDesc.toString();
		}

		/**
		 * remote_url is preferred, and optString returns "" when it is absent. Otherwise the url
		 * array is scanned for the first entry whose rel is apk or zip, and that entry's value is
		 * returned. For [{rel:"icon"}, {rel:"zip", value:"z"}] the result is "z". A missing url
		 * array or rel key throws, and no matching entry gives null.
		 */
		public String getInstallURL() throws JSONException {
			String url = mJSONDesc.optString("remote_url");
			if (url == null || "".equals(url)) {
				JSONArray urls = mJSONDesc.getJSONArray("url");
				for (int urlIdx = 0; urlIdx < urls.length(); urlIdx++) {
					JSONObject urlEntry = urls.getJSONObject(urlIdx);
					if (urlEntry.getString("rel").equals("apk") || urlEntry.getString("rel").equals("zip")) {
						url = urlEntry.getString("value");
						return url;
					}
				}
				url = null;
			}
			return url;
		}

	}
}
