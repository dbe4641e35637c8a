/*
 * Hosts the app's web UI as an activity built on AbstractAppCenter. Once the superclass finishes
 * its init, the activity turns off the WebView's nav dump setting and waits for onWLInitCompleted
 * before loading the main web page. On creation and on every configuration change it locks narrow
 * screens to portrait. A new intent replaces the stored one and fires a feedback request
 * broadcast. The remaining overrides only hand back string ids for server registration states.
 */
package com.melsalia.appcenter;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ibm.mobile.application.main.AbstractAppCenter;
import com.ibm.mobile.installer.plugin.InstallerCordovaPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppCenter extends AbstractAppCenter {

    @Override
    public void init() {
        super.init();
        // The cast assumes appView's view is an android.webkit.WebView; any other view type throws
        // ClassCastException here.
        WebSettings settings = ((WebView) appView.getView()).getSettings();
        // setNavDump is not public on every WebSettings version, so it is called via reflection
        try {
            Method method = WebSettings.class.getMethod("setNavDump", boolean.class);
            // Passing false turns nav dump off; if the method is missing or the call fails, the
            // exception is swallowed and init goes on with the settings unchanged.
            method.invoke(settings, false);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forcePortraitOrientation();
    }
	
    @Override
    public void onWLInitCompleted(Bundle savedInstanceState)
    {
        // The main web page is loaded only here, after init completes, not in onCreate.
        super.loadUrl(getWebMainFilePath());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent);
        InstallerCordovaPlugin.createFeedbackRequestBroadcast(this);
    }
        
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width check is repeated after each configuration change, because the display metrics
        // may have changed.
        forcePortraitOrientation();
    }

    /**
     * Locks small screens (narrower than 500dp) to portrait.
     */
    private void forcePortraitOrientation() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The width in dp is widthPixels divided by density, as a float: 720px at density 2.0
        // gives 360dp, which locks portrait; 1600px at 2.0 gives 800dp, so the orientation is left
        // alone.
        if (displayMetrics.widthPixels / displayMetrics.density < 500)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    public int getServerRegisteringResourceString() {
        // This getter and the four after it only return R.string ids; no text is resolved in this
        // class.
        return R.string.server_registering;
    }
    
    @Override
    public int getServerRegisteredResourceString() {
        return R.string.server_registered;
    }
    
    @Override
    public int getServerUnregisteredResourceString() {
        return R.string.server_unregistered;
    }
    
    @Override
    public int getServerRegistrationErrorResourceString() {
        return R.string.server_registration_error;
    }
    
    @Override
    public int getServerUnregistrationErrorResourceString() {
        return R.string.server_unregistration_error;
    }
}
