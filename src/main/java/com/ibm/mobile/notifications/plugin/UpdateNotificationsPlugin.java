package com.ibm.mobile.notifications.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.ibm.mobile.application.main.AbstractAppCenter;
import com.ibm.mobile.utilities.PuremeapGcmPersistanceUtility;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin exposing registerNotifications and unregisterNotifications. All GCMRegistrar
 * calls go through reflection.
 */
public abstract class UpdateNotificationsPlugin extends CordovaPlugin {

  public static final String ME = "UpdateNotificationsPlugin";
  public static final String REGISTER = "registerNotifications";
  public static final String UNREGISTER = "unregisterNotifications";

  private BroadcastReceiver broadcastReceiver;

  protected boolean isGCMPresentOnDevice() {
    return AbstractAppCenter.checkGCMInstalled();
  }

  /**
   * super.initialize and the receiver setup run only when GCM is present. The receiver only logs
   * the "message" extra.
   */
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {

    if ( isGCMPresentOnDevice() ) {
      super.initialize(cordova, webView);

      IntentFilter filter = new IntentFilter();
      filter.addAction("com.ibm.mobile.gcm.DISPATCH_JS_MESSAGE");

      // The null check keeps a repeated initialize from registering a second receiver.
      if (broadcastReceiver == null) {
        broadcastReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ibm.mobile.gcm.DISPATCH_JS_MESSAGE".equals(action)) {
              Bundle b = intent.getExtras();

              Log.v(ME + ": DISPLAY_MESSAGE_ACTION , message = ", String.valueOf(b == null ? null : b.getString("message")));
            }
          }
        };

        cordova.getActivity().registerReceiver(broadcastReceiver, filter);
      }

    }
  }

  public abstract boolean check_GCM_project_ID_is_set();


  @Override
  public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {

    // CordovaPlugin parses rawArgs into a JSONArray and calls the JSONArray overload below.
    return super.execute(action, rawArgs, callbackContext);
  }

    /**
   * Executes the requested action.
     * @param action          The action to execute.
     * @param data            The input data.
     * @param ctx             The callback context used when calling back into JavaScript.
     * @return                true if the action was handled
     * @throws JSONException
     */
    public boolean execute(String action, JSONArray data, CallbackContext ctx) throws JSONException {

      boolean result = false;
      // Without GCM, every action reports success, including unknown ones.
      if ( ! isGCMPresentOnDevice() ) {
        // doing nothing, but saying we were successful
        ctx.success();
        result = true;
      } else {

        Context context = webView.getContext() ;

        if ( REGISTER.equals(action) ) {
          // Expects an object with "gcm_project_id" at index 0. Empty data or a missing key throws
          // JSONException to the caller.
          String senderID = data.getJSONObject(0).getString("gcm_project_id");

          android.util.Log.v(ME + ":execute"," senderID=" + senderID);

          // Must be stored before processRegistration, which reads the project id back from
          // storage.
          PuremeapGcmPersistanceUtility.set_GCM_project_id( senderID );
          check_GCM_project_ID_is_set();
          String registrationId = getRegistrationId(context);
          // check if we have obtained a registration id for this device
          if ( "".equals(registrationId) ) {
            // GCMRegistrar.register returns before registration completes; the id arrives later
            // through the service's onRegistered.
            processRegistration(context);
          } else {
            // already registered on GCM server side
            android.util.Log.v(ME + ":" + REGISTER, "Already registered GCM side : " + registrationId );

            // Already registered with GCM but no project id configured: the device is unregistered
            // instead.
            if ( senderID == null || "".equals(senderID)) {
              // no GCM project ID defined in app configuration, we unregister Application center server side
              android.util.Log.v(ME + ":" + REGISTER, "No gcmProjectId variable defined in the application configuration (config.json), forcing unregistration Application center server side. ");
              processUnRegistration(context);
            } else {
              // Refresh the sender ID
              android.util.Log.v(ME + ":" + REGISTER, "Refreshing Application center server registration");
              PuremeapGcmPersistanceUtility persistance = new PuremeapGcmPersistanceUtility();

              // Re-sends the existing id to the server. The outcome is only logged, and the call
              // still reports success.
              boolean registered = persistance.register(context, registrationId );
              if ( registered ) {
                Log.i(ME, "Saved Device push ID App center server side, push id = " + registrationId);
              } else {
                Log.i(ME, "Could not save Device Push ID App center server side");
              }
            }
          }

          // Success means the request was issued, not that registration finished.
          ctx.success();
          result = true;
        } else if ( UNREGISTER.equals(action) ) {
          processUnRegistration(context);
          ctx.success();
          result = true;
        } else {
          // Unknown actions return false together with the error callback.
          PluginResult r = new PluginResult(PluginResult.Status.INVALID_ACTION);
          android.util.Log.e(ME, "Invalid action : " + action);
          ctx.error(r.getMessage());
        }

      }
      return result;
    }

  /**
   * Returns null when GCM is absent or reflection fails. An empty string means this device has no
   * registration yet.
   */
  private String getRegistrationId(Context context) {
    String registrationId = null;

    if ( isGCMPresentOnDevice() ) {
      try {

        // com.google.android.gcm.GCMRegistrar
        Class<?> c = Class.forName("com.google.android.gcm.GCMRegistrar");
        // getRegistrationId(Context context)
        Method m = c.getDeclaredMethod("getRegistrationId", Context.class);
        registrationId = (String) m.invoke(null, context );

      } catch (Exception e1 ) {
        // do nothing, we shall return null
      }
    }

    return registrationId;
  }

  private void processRegistration(Context context) {
    if ( isGCMPresentOnDevice() ) {
      try {

        // com.google.android.gcm.GCMRegistrar
        Class<?> c = Class.forName("com.google.android.gcm.GCMRegistrar");
        // register(Context context, String... senderIds)
        Class[] paramTypes = { Context.class, String[].class };
        // getMethod with String[].class matches the varargs register signature, so the ids are
        // passed as one array argument.
        Method m = c.getMethod("register", paramTypes);

        m.invoke(null, context, new String[] { PuremeapGcmPersistanceUtility.get_GCM_project_id() });

        android.util.Log.v(ME + ":" + REGISTER, "GCMRegistrar.register called ");

      } catch (Exception e1) {

      }
    }
  }

  private void debugReflexionArguments( String fqn, String methodName) {
    try {
      Class c = Class.forName(fqn);
      Method[] allMethods = c.getDeclaredMethods();
      for (Method m : allMethods) {
        if ( m.getName().equals(methodName) ) {
          System.out.format("%s%n", m.toGenericString());

          Locale fr = Locale.FRENCH;
          System.out.format(fr,"ReturnType", m.getReturnType());
          System.out.format(fr,"GenericReturnType", m.getGenericReturnType());

          Class<?>[] pType  = m.getParameterTypes();
          Type[] gType = m.getGenericParameterTypes();
          for (int i = 0; i < pType.length; i++) {
            System.out.format(fr,"ParameterType", pType[i]);
            System.out.format(fr,"GenericParameterType", gType[i]);
          }

          Class<?>[] xType  = m.getExceptionTypes();
          Type[] xgType = m.getGenericExceptionTypes();
          for (int i = 0; i < xType.length; i++) {
            System.out.format(fr,"ExceptionType", xType[i]);
            System.out.format(fr,"GenericExceptionType", xgType[i]);
          }
        }
      }
    } catch (ClassNotFoundException x) {
      x.printStackTrace();
    }
  }

  /**
   * Server-side cleanup follows in the service's onUnregistered, and only if GCMRegistrar reports
   * a server registration.
   */
  private void processUnRegistration(Context context) {
    if ( isGCMPresentOnDevice() ) {
      try {

        // com.google.android.gcm.GCMRegistrar
        Class<?> c = Class.forName("com.google.android.gcm.GCMRegistrar");
        Method m = c.getDeclaredMethod("unregister", Context.class);
        m.invoke(null, context);

        android.util.Log.v(ME + ":" + UNREGISTER, "GCMRegistrar.unregister called ");

      } catch (Exception e1) {

      }
    }
  }

    /**
     * Called when the system is about to start resuming a previous activity.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    /**
     * Called when the activity receives a new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            cordova.getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Called when a message is sent to plugin.
     *
     * @param id The message id
     * @param data The message data
     * @return Object to stop propagation or null
     */
    @Override
    public Object onMessage(String id, Object data) {
        return super.onMessage(id, data);
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode   The request code originally supplied to startActivityForResult(),
     *                      allowing you to identify who this result came from.
     * @param resultCode    The integer result code returned by the child activity through its setResult().
     * @param intent        An Intent, which can return result data to the caller (various data can be
     *                      attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called when the WebView is about to load a URL; delegates to the default handling.
     *
     * @param url The URL that is being loaded.
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        return super.onOverrideUrlLoading(url);
    }

    /**
     * Called when the app navigates or refreshes.
     *
     * Plugins should stop any long-running processes and clean up internal state.
     *
     * Does nothing by default.
     *
     * Plugins should implement this if they have Activities that need to be cleaned up.
     */
    @Override
    public void onReset() {
        super.onReset();
    }

}
