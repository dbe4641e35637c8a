/*
 * Stand-in for the hybrid host framework's activity (not the real framework): it runs Cordova's
 * own start-up and then reports the host initialisation as complete.
 */
package com.worklight.androidgap;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class WLDroidGap extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onWLInitCompleted(savedInstanceState);
    }

    /** Called once the host is initialised; subclasses load their page here. */
    public void onWLInitCompleted(Bundle savedInstanceState) {
    }

    /** The main page that Cordova's config.xml names. */
    public String getWebMainFilePath() {
        return launchUrl;
    }
}
