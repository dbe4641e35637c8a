/*
 * Handles GCM push events for the app on top of LibGCMIntentService, supplying the notification
 * icon, the activity to open and string ids for GCM states. onError passes the error to the
 * superclass, then logs a localized description of known error ids. onMessage turns the "updates"
 * count into a singular or plural message, posts a notification and briefly wakes a dark screen.
 * Both handlers do nothing unless AbstractAppCenter.checkGCMInstalled() returns true.
 */
package com.melsalia.appcenter;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.ibm.mobile.application.main.AbstractAppCenter;
import com.ibm.mobile.notifications.intent.LibGCMIntentService;

public class GCMIntentService extends LibGCMIntentService {
    
    /**
     * Used as the log tag for every Log call in this class.
     */
    private static final String TAG = "GCMIntentService";

    @Override
    public int getPushResourceIcon() {
        return R.drawable.push;
    }

    @Override
    public Class getMainAppClass() {
        // A raw Class type; the value is always the AppCenter activity.
        return AppCenter.class;
    }
    
    @Override
    public int getGcmMessageDeletedResourceString() {
         return R.string.gcm_deleted;
    }
    
    @Override
    public int getGcmErrorResourceString() {
        return R.string.gcm_error;
    }
    
    @Override
    public int getGcmRecoverableErrorResourceString() {
        return R.string.gcm_recoverable_error;
    }
    
    @Override
    public int getNotificationTitleResourceString() {
        return R.string.push_notification_title;
    }    
    
    /**
     * Logs a localized description of the GCM error.
     */
    @Override
    public void onError(Context context, String errorId)
    {
        // When this check fails, super.onError is skipped too, so the error is dropped without a
        // trace.
        if (AbstractAppCenter.checkGCMInstalled()) {
            super.onError(context, errorId);
            // Ids not matched below get no extra log. AUTHENTICATION_FAILED is logged as an error,
            // SERVICE_NOT_AVAILABLE as info and the rest as warnings.
            if ("ACCOUNT_MISSING".equals(errorId))
            {
                // There is no Google account on the phone.
                Log.w(TAG, getBaseContext().getResources().getString(R.string.ACCOUNT_MISSING));
            } else if ("AUTHENTICATION_FAILED".equals(errorId))
            {
                // Bad password.
                Log.e(TAG, getBaseContext().getResources().getString(R.string.AUTHENTICATION_FAILED));
            } else if ("INVALID_SENDER".equals(errorId))
            {
                // The sender is not accepted for this application.
                Log.w(TAG, getBaseContext().getResources().getString(R.string.INVALID_SENDER));
            } else if ("PHONE_REGISTRATION_ERROR".equals(errorId))
            {
                // The phone doesn't currently support GCM.
                Log.w(TAG, getBaseContext().getResources().getString(R.string.PHONE_REGISTRATION_ERROR));
            } else if ("INVALID_PARAMETERS".equals(errorId))
            {
                // The request sent by the phone does not contain the expected parameters.
                Log.w(TAG, getBaseContext().getResources().getString(R.string.INVALID_PARAMETERS));
            } else if ("SERVICE_NOT_AVAILABLE".equals(errorId))
            {
                // GCM service failed to respond to the request.
                Log.i(TAG, getBaseContext().getResources().getString(R.string.SERVICE_NOT_AVAILABLE));
            }
        }
    }    

    /**
     * Shows the message in a notification
     */
    @Override
    protected void onMessage(final Context context, final Intent intent)
    {
        if (AbstractAppCenter.checkGCMInstalled()) {
            // The "updates" extra must be a decimal integer string; a missing extra or a
            // non-numeric value makes parseInt throw NumberFormatException out of onMessage.
            int updates = Integer.parseInt(intent.getStringExtra("updates"));
            CharSequence message;
            // For example, updates=3 formats updates_available_fmt with "3", while 1, 0 or a
            // negative count all fall to the singular update_available.
            if (updates > 1)
                message = context.getResources().getString(R.string.updates_available_fmt, "" + updates);
            else
                message = context.getResources().getString(R.string.update_available);
            Log.i(TAG,"onMessage");
            
            // The raw count goes to generateNotification along with the text.
            generateNotification(context, message.toString(), updates);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The wake locks are only taken when the screen is off, so a lit screen is left alone.
            if(!pm.isScreenOn())
            {
                // Wake the screen and CPU for 10 seconds
                WakeLock screenLock = pm.newWakeLock(
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE,
                        "AppCenterLock");
                // The timed acquire releases itself after 10000 ms, so no release call is needed.
                // ON_AFTER_RELEASE keeps the screen on a little longer after that.
                screenLock.acquire(10000);
                WakeLock cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppCenterCpuLock");
                // A separate partial lock keeps the CPU running for the same 10 seconds, also
                // released by its timeout.
                cpuLock.acquire(10000);
            }
        }
    }

}
