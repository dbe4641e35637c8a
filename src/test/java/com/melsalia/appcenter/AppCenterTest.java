/*
 * Robolectric tests of the app center activity: the page it loads, how screen width picks its
 * orientation, and the foreground service declaration.
 */
package com.melsalia.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class AppCenterTest extends AppCenterTestBase {

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void launchLoadsTheMainPageAndLocksNarrowScreensToPortrait() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Checks that the WebView's last loaded URL is the main page served from localhost.
        assertEquals("https://localhost/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void wideScreensKeepTheirOrientationUntilAConfigurationChangeMakesThemNarrow() throws Exception {
        // At 800dp wide, the activity leaves the orientation unspecified.
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Switching the qualifiers to a 480dp-wide portrait screen and sending a configuration
        // change makes the activity lock itself to portrait.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        controller.configurationChange();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void foregroundServiceIsDeclaredAndStarts() throws Exception {
        // getServiceInfo throws if the manifest does not declare the service, so this line alone
        // checks the declaration.
        app.getPackageManager().getServiceInfo(new ComponentName(app, ForegroundService.class), 0);
        // The service is built and created, and its onBind returns null, so it only runs as a
        // started service.
        assertNull(Robolectric.buildService(ForegroundService.class).create().get().onBind(new Intent()));
    }
}
