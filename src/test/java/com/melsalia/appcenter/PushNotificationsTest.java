/*
 * Tests update notifications through UpdateNotificationsPlugin and GCMIntentService. It covers
 * registering and unregistering the push id with GCMRegistrar and the local server, messages that
 * arrive while the app is paused, and errors that are logged or notified. GCM intents are
 * delivered by running GCMIntentService directly through gcm. startSession can leave GCM off the
 * device to show that each action then does nothing.
 */
package com.melsalia.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.google.android.gcm.GCMRegistrar;
import com.ibm.mobile.application.network.BaseNetworkUtilities;
import com.ibm.mobile.application.network.ConnectionUtilities;
import com.ibm.mobile.notifications.intent.LibGCMIntentService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

public class PushNotificationsTest extends AppCenterTestBase {

    private static final String PLUGIN = "UpdateNotificationsPlugin";

    private void startSession(boolean gcmOnDevice) throws Exception {
        // Installing this package makes GCM count as present; the test without GCM leaves it out.
        if (gcmOnDevice) {
            installPackage("com.google.android.gsf", 1);
        }
        launch(new Intent(Intent.ACTION_MAIN));
        ok(exec("InstallerCordovaPlugin", "getDeviceInfo", "[\"" + DEVICE + "\"]"));
        login(PASSWORD);
    }

    private String register(String projectId) {
        return result(exec(PLUGIN, "registerNotifications", "[{\"gcm_project_id\":\"" + projectId + "\"}]"))[1];
    }

    private void gcm(Intent intent) {
        // The intent is pointed at GCMIntentService and handled on the test thread, then the work
        // it posts is pumped.
        runService(intent.setClassName(app, GCMIntentService.class.getName()));
        pump();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private long dispatchedMessages() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> " app.onUpdateNotificationReceived();".equals(intent.getStringExtra("message"))).count();
    }

    @Test
    public void registerSavesThePushIdAtTheServerRefreshesItAndUnregistersWithoutAProjectId() throws Exception {
        startSession(true);
        assertEquals("S01", register("1234"));
        pumpUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
        String pushId = GCMRegistrar.getRegistrationId(app);
        assertEquals(pushId, server.pushId(DEVICE));

        // After the id is deleted at the server, registering again must put the same id back.
        BaseNetworkUtilities.send("DELETE", ConnectionUtilities.getPushURL(serverURL, DEVICE), USER, PASSWORD, null);
        assertEquals("S01", register("1234"));
        assertEquals(pushId, server.pushId(DEVICE));

        // An empty project id unregisters: the server id is removed and the local registration id
        // becomes empty.
        assertEquals("S01", register(""));
        pump();
        assertNull(server.pushId(DEVICE));
        assertEquals("", GCMRegistrar.getRegistrationId(app));

        // A dispatch broadcast with nothing waiting must be handled without failing.
        app.sendBroadcast(new Intent("com.ibm.mobile.gcm.DISPATCH_JS_MESSAGE"));
        pump();
    }

    @Test
    public void unregisterRemovesThePushIdAtTheServerOnlyWhenItWasRegisteredThere() throws Exception {
        startSession(true);
        register("1234");
        pumpUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertEquals("S01", result(exec(PLUGIN, "unregisterNotifications", "[]"))[1]);
        pump();
        assertNull(server.pushId(DEVICE));

        // The server now holds an id set elsewhere, and the local flag says this device did not
        // register it there, so unregistering must leave that id alone.
        BaseNetworkUtilities.send("PUT", ConnectionUtilities.getPushURL(serverURL, DEVICE), USER, PASSWORD, "elsewhere");
        GCMRegistrar.setRegisteredOnServer(app, false);
        exec(PLUGIN, "unregisterNotifications", "[]");
        pump();
        assertEquals("elsewhere", server.pushId(DEVICE));
    }

    @Test
    public void withoutGCMEveryActionSucceedsAndNothingHappens() throws Exception {
        startSession(false);
        assertEquals("S01", register("1234"));
        assertEquals("S01", result(exec(PLUGIN, "unregisterNotifications", "[]"))[1]);
        // No service may have been started, and a received message posts no notification.
        assertNull(shadowOf(app).getNextStartedService());
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("updates", "3"));
        assertNull(notification());
    }

    @Test
    public void aMessageNotifiesWakesTheScreenAndTellsThePageOnceTheAppIsResumed() throws Exception {
        startSession(true);
        // The app is paused and the screen is turned off before the message arrives.
        controller.pause();
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        power.setIsInteractive(false);
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("updates", "3"));
        assertEquals("3 updates available", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("App Center updates", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notification().number);
        // The message must also take a wake lock that is still held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Field fetched = LibGCMIntentService.class.getDeclaredField("shouldResumeWork");
        fetched.setAccessible(true);
        // Once the service has set shouldResumeWork, nothing goes to the page while paused, one
        // message goes on resume, and none on a later resume.
        pumpUntil(() -> getBoolean(fetched));
        assertEquals(0, dispatchedMessages());
        controller.resume();
        pump();
        assertEquals(1, dispatchedMessages());
        controller.pause().resume();
        pump();
        assertEquals(1, dispatchedMessages());

        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("updates", "1"));
        // A single update uses the singular text.
        assertEquals("1 update available", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    private static boolean getBoolean(Field field) {
        try {
            return field.getBoolean(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void errorsAreLoggedLocalizedAndDeletedMessagesNotified() throws Exception {
        startSession(true);
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
        // ACCOUNT_MISSING is logged in readable words under GCMIntentService, while
        // SERVICE_NOT_AVAILABLE is logged by LibGCMIntentService as a recoverable error.
        assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream()
                .anyMatch(log -> log.msg.equals("There is no Google account on the device.")));
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertTrue(ShadowLog.getLogsForTag("LibGCMIntentService").stream()
                .anyMatch(log -> log.msg.endsWith("GCM recoverable error: SERVICE_NOT_AVAILABLE")));

        // A deleted_messages message puts its total_deleted count into the notification text.
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("total_deleted", "5"));
        assertEquals("The GCM server deleted 5 pending messages.", notification().extras.getString(Notification.EXTRA_TEXT));
    }
}
