/*
 * Base GCM intent service that acts only when GCM is installed. On registration it saves the push
 * id on the server side and mirrors the outcome into GCMRegistrar through reflection. Each
 * incoming message becomes a status-bar notification, followed by an update fetch from the
 * configured server. A successful fetch sets the static shouldResumeWork flag, and a JavaScript
 * callback is dispatched once applicationState is resumed. The dispatch happens either in
 * onGetComplete or later, when switchState is called with resumed. Subclasses supply the activity
 * class, the icon and the string resource ids.
 */
package com.ibm.mobile.notifications.intent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.ibm.mobile.application.main.AbstractAppCenter;
import com.ibm.mobile.application.network.ConnectionUtilities;
import com.ibm.mobile.application.network.IRetrieveResponseHandler;
import com.ibm.mobile.application.network.NetworkUtilities;
import com.ibm.mobile.installer.ConfigurationFactory;
import com.ibm.mobile.installer.Device;
import com.ibm.mobile.installer.configuration.IConfiguration;
import com.ibm.mobile.installer.configuration.IConnection;
import com.ibm.mobile.utilities.CommonUtilities;
import com.ibm.mobile.utilities.PuremeapGcmPersistanceUtility;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

/**
 * Implements IRetrieveResponseHandler so that the update fetch started in
 * sendUpdatesViewSwitchOrder reports back through onGetComplete or onGetError.
 */
public abstract class LibGCMIntentService extends GCMBaseIntentService implements IRetrieveResponseHandler {
  private static final String TAG = "LibGCMIntentService";

  /**
   * Static, so it is shared by every service instance and by callers of switchState; it starts as
   * stopped, so no dispatch happens until a resumed state is set.
   */
  private static ApplicationState applicationState = ApplicationState.stopped;
  /**
   * Set true by an HTTP 200 update fetch and cleared after dispatch; achieveWork only dispatches
   * when this is true and the state is resumed.
   */
  private static boolean shouldResumeWork = false;
  private static int updatesCount = 0;
  /**
   * Created on the constructing thread and handed to NetworkUtilities.attemptGet along with this
   * object as the response handler.
   */
  private final Handler mHandler;

  public LibGCMIntentService() {
    super();
    this.mHandler = new Handler();
  }

  /**
   * Returns a one-element array whose element keeps its initial value when GCM is absent or no
   * project id has been stored.
   */
  protected String[] getSenderIds(Context context) {
    String[] senderId = {""};

    if ( AbstractAppCenter.checkGCMInstalled() ) {
      String projectId = PuremeapGcmPersistanceUtility.get_GCM_project_id();
      if (projectId != null) senderId[0] = projectId;

    }
    return senderId;
  }

  protected void generateNotification(Context context, String message, long updates) {

    if ( AbstractAppCenter.checkGCMInstalled() ) {

      int icon = getPushResourceIcon();
      long when = System.currentTimeMillis();
      // Narrowing cast, so an updates value above Integer.MAX_VALUE wraps around.
      updatesCount = (int) updates;
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      String title = getBaseContext().getResources().getString(getNotificationTitleResourceString());
      Notification notification = new Notification(icon, message, when);

      Intent notificationIntent = new Intent(context, getMainAppClass());
      // set intent so it does not start a new activity
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // Uses request code 0 and no PendingIntent flags.
      PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

      notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title).setContentText(message).setContentIntent(intent).build();
      notification.flags |= Notification.FLAG_AUTO_CANCEL;

      notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title).setContentText(message).setContentIntent(intent).build();
      // Set on the object returned by the second build, so the count shown is the one from the
      // last message.
      notification.number = (int) updates;

      notification.defaults |= Notification.DEFAULT_SOUND;

      // Vibrate if vibrate is enabled
      notification.defaults |= Notification.DEFAULT_VIBRATE;

      notification.defaults |= Notification.DEFAULT_LIGHTS;
      notification.flags |= Notification.FLAG_AUTO_CANCEL;

      // Uses the fixed id 1, so each new message replaces the previous notification instead of
      // adding another.
      notificationManager.notify(1, notification);

      // After posting, asks the server for updates; the reply arrives asynchronously in
      // onGetComplete.
      sendUpdatesViewSwitchOrder(context);
    }
  }

  public enum ApplicationState {
    started, resumed, paused, stopped
  }

  @Override
  public void onRegistered(Context context, String registrationId) {

    if ( AbstractAppCenter.checkGCMInstalled() ) {

      Log.i(TAG, "Device registered GCM side with push id = " + registrationId);

      // The result of the server-side save decides which flag is written into GCMRegistrar.
      boolean registered = new PuremeapGcmPersistanceUtility().register(context, registrationId);
      if (registered) {
        Log.i(TAG, "Saved Device push ID App center server side, push id = " + registrationId);
        updateGCMregistration(context, true);

      } else {
        Log.i(TAG, "Could not save Device Push ID App center server side");
        updateGCMregistration(context, false);
      }
    }
  }

  /**
   * Calls the static GCMRegistrar.setRegisteredOnServer through reflection; any exception,
   * including a missing class, is swallowed and leaves the flag as it was.
   */
  private void updateGCMregistration(Context context, boolean b) {
    if ( AbstractAppCenter.checkGCMInstalled()) {

      try {
        // com.google.android.gcm.GCMRegistrar
        Class<?> c = Class.forName("com.google.android.gcm.GCMRegistrar");
        // setRegisteredOnServer(Context context, boolean flag)
        Method m = c.getDeclaredMethod("setRegisteredOnServer", Context.class, boolean.class);

        m.invoke(null, context, b);

      } catch (Exception e1) {

      }
    }
  }

  @Override
  protected void onUnregistered(Context context, String registrationId) {

    if ( AbstractAppCenter.checkGCMInstalled() ) {

      // The server-side unregister runs only if GCMRegistrar reports a server registration;
      // otherwise the callback is only logged.
      if (isRegisteredWithGCMServer(context)) {
        new PuremeapGcmPersistanceUtility().unregister(context);
        Log.i(TAG, "Device unregistered App center server side");
      } else {
        Log.i(TAG, "Ignoring unregister callback");
      }
    }
  }

  /**
   * Returns false when GCM is absent or when the reflective isRegisteredOnServer call throws.
   */
  private boolean isRegisteredWithGCMServer(Context context) {

    boolean result = false;

    if ( AbstractAppCenter.checkGCMInstalled() ) {
      try {
        // com.google.android.gcm.GCMRegistrar
        Class<?> c = Class.forName("com.google.android.gcm.GCMRegistrar");
        // isRegisteredOnServer(Context context)

        Method m = c.getDeclaredMethod("isRegisteredOnServer", Context.class);
        result = (Boolean) m.invoke(null, context);

      } catch (Exception e1) {

      }
    }
    return result;
  }

  @Override
  protected void onMessage(Context context, Intent intent) {
    if ( AbstractAppCenter.checkGCMInstalled() ) {

      String message = intent.getStringExtra("message");
      // A missing "updates" extra defaults to 0.
      long updates = intent.getLongExtra("updates", 0);
      Log.i(TAG, "onMessage");
      Bundle b = intent.getExtras();
      Set<String> s = b.keySet();
      // Logs every extra delivered with the message, one key and value per line.
      for (Iterator iterator = s.iterator(); iterator.hasNext(); ) {
        String key = (String) iterator.next();
        Object value = b.get(key);
        Log.i(TAG, "> message key : " + key + ", value : " + value.toString());
      }

      generateNotification(context, message.toString(), updates);

      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // When the screen is off, two wake locks are taken with a 10000 ms timeout each, so they
      // release on their own; the full lock turns the screen on, and ON_AFTER_RELEASE keeps it lit
      // briefly after release.
      if (!pm.isScreenOn()) {
        pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock").acquire(10000);
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock").acquire(10000);
      }

    }
  }

  @Override
  protected void onDeletedMessages(Context context, int total) {

    if (AbstractAppCenter.checkGCMInstalled()) {
      Log.i(TAG, "Received deleted messages notification");
      // Formats the number of deleted messages into the subclass's resource string and posts it
      // with an updates count of 0.
      String message = getString(getGcmMessageDeletedResourceString(), total);
      generateNotification(context, message, 0);
    }
  }

  @Override
  public void onError(Context context, String errorId) {
    if ( AbstractAppCenter.checkGCMInstalled() ) {

      Log.i(TAG, "Received error: [" + errorId + "] : " + getString(getGcmErrorResourceString(), errorId));
    }
  }

  @Override
  protected boolean onRecoverableError(Context context, String errorId) {

    boolean result = false;

    if ( AbstractAppCenter.checkGCMInstalled() ) {
      Log.i(TAG, "Received recoverable error: [" + errorId + "] : " + getString(getGcmRecoverableErrorResourceString(), errorId));
      // Defers to the base class for the retry decision; when GCM is absent the method returns
      // false.
      result = super.onRecoverableError(context, errorId);
    }

    return result;
  }

  private static IConfiguration getConfiguration(Context ctx) {
    return ConfigurationFactory.getConfigurationImp(ctx);
  }

  private void sendUpdatesViewSwitchOrder ( Context ctx ) {
    if ( AbstractAppCenter.checkGCMInstalled() ) {
      // A null connection means no configured account, so no update request is sent.
      IConnection account = getConfiguration(ctx).getConnection(ctx);

      if ( account != null ) {
        String serverURL = account.getServerURL();
        String deviceId = Device.id(ctx);

        // The updates URL is built from the account's server URL and the device id; the account's
        // credentials go with the GET.
        String updateQuery = ConnectionUtilities.getUpdatesURL(serverURL, deviceId);

        if ( account != null )
          NetworkUtilities.attemptGet(updateQuery, account.getUsername(), account.getPassword(), this.mHandler, this);
      }
    }
  }

  /**
   * Lifecycle entry point: it records the new state, then immediately tries to flush pending work.
   */
  public static void switchState(ApplicationState appState, Context ctx ) {

    applicationState = appState;
    achieveWork(ctx);

  }

  private static void achieveWork( Context ctx ) {

    // Example: a fetch that succeeds while paused sets the flag but does not dispatch; a later
    // switchState(resumed) dispatches and clears it. Resuming with no pending fetch does nothing.
    boolean shouldAchieve = shouldResumeWork && ApplicationState.resumed.equals(applicationState);

    if (shouldAchieve) {
      String method = " app.onUpdateNotificationReceived();";
      updatesCount = 0;
      CommonUtilities.dispatch_JS_Message(ctx, method);
      // Clearing the flag stops a later switchState(resumed) from dispatching the same update
      // twice.
      storeNotificationReceptionState(false);
    }

  }

  @Override
  public void onGetComplete(int statusCode, JSONArray responseHistory) {

    if ( AbstractAppCenter.checkGCMInstalled() ) {

      // Any status other than 200 leaves shouldResumeWork unchanged.
      if (HttpURLConnection.HTTP_OK == statusCode) {
        storeNotificationReceptionState(true);
        // Only the resumed state dispatches at once; in the other states the flag stays set until
        // switchState moves the app to resumed.
        switch (applicationState) {
          case stopped:
            break;
          case started:
            break;
          case paused:
            break;
          case resumed:
            achieveWork(getApplicationContext());
            break;
        }

      }
    }
  }

  private static void storeNotificationReceptionState(boolean state) {
    shouldResumeWork = state;
  }

  @Override
  public void onGetError(Throwable exception) {
  }


  // -- expected client implementation

  public abstract Class getMainAppClass();
  /**
   * Drawable resource id used as the notification icon.
   */
  public abstract int getPushResourceIcon();
  /**
   * String resource id for the notification title.
   */
  public abstract int getNotificationTitleResourceString();
  /**
   * Format string resource that receives the count of deleted messages.
   */
  public abstract int getGcmMessageDeletedResourceString();
  /**
   * Format string resource that receives the error id for logging.
   */
  public abstract int getGcmErrorResourceString();
  /**
   * Format string resource that receives the recoverable error id for logging.
   */
  public abstract int getGcmRecoverableErrorResourceString();

}
