/*
 * Base for the Robolectric tests. Before each test it clears static state held by the installer
 * and notification classes and starts a local AppCenterServer on a free port; the server is
 * stopped after the test. A test must call launch first, because exec, result and hasMessage use
 * the web view and message queue that launch reads out of the activity. exec hands an action to
 * the Cordova plug-in manager, and readQueue decodes the replies into the shared messages list.
 * result and ok wait for one callback's entry and consume it, while pump and pumpUntil stand in
 * for Android.
 */
package com.melsalia.appcenter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ibm.mobile.application.network.AllowSSLSocketFactory;
import com.ibm.mobile.installer.configuration.Configuration;
import com.ibm.mobile.installer.database.EnablerDbAdaptor;
import com.ibm.mobile.notifications.intent.LibGCMIntentService;
import com.ibm.mobile.utilities.PuremeapGcmPersistanceUtility;
import com.melsalia.appcenter.server.AppCenterServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the server replacement, launches AppCenter and calls its plug-ins as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCenterTestBase {

    protected static final String USER = "ann";
    protected static final String PASSWORD = "secret";
    protected static final String DEVICE = "device-1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected AppCenterServer server;
    protected String serverURL;
    protected Application app;
    protected ActivityController<AppCenter> controller;
    protected AppCenter activity;
    protected CordovaWebView appView;
    private NativeToJsMessageQueue queue;
    /** Plug-in messages not yet read: {callbackId, status, payload} */
    private final List<String[]> messages = new ArrayList<>();
    /**
     * Counter added to the service name so that each exec in a test gets its own callback id,
     * starting at 1.
     */
    private int callbackIds;

    @Before
    public void startServerAndResetState() throws Exception {
        // These statics can keep their values from an earlier test, so each test starts with no
        // cached database adaptor, no connection and no pending resume flag.
        setStatic(EnablerDbAdaptor.class, "sInstance", null);
        setStatic(Configuration.class, "sConnection", null);
        setStatic(LibGCMIntentService.class, "shouldResumeWork", false);
        // The timeout is static and shared by every test, so it is put back to 30 s here.
        AllowSSLSocketFactory.TIMEOUT_MS = 30000;
        PuremeapGcmPersistanceUtility.set_GCM_project_id(null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take a free port, which port() then reports; the tests place the
        // files it serves in the temporary folder.
        server = new AppCenterServer(0, USER, PASSWORD, folder.getRoot().toPath()).start();
        serverURL = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected AppCenter launch(Intent intent) throws Exception {
        // setup() takes the activity through its normal start-up, including resume, before the web
        // view is read.
        controller = Robolectric.buildActivity(AppCenter.class, intent).setup();
        activity = controller.get();
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        // The queue field is looked up on the web view's own class, so this lookup works only
        // while that class itself declares the field.
        Field queueField = appView.getClass().getDeclaredField("nativeToJsMessageQueue");
        queueField.setAccessible(true);
        queue = (NativeToJsMessageQueue) queueField.get(appView);
        queue.setBridgeMode(0);
        return activity;
    }

    /**
     * versionName is built from the code, so 7 gives "v7".
     */
    protected void installPackage(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Calls a plug-in action as the page does and returns its callback id. */
    protected String exec(String service, String action, String rawArgs) {
        // With service "InstallerCordovaPlugin" the first call gives "InstallerCordovaPlugin1" and
        // the next gives "InstallerCordovaPlugin2".
        String callbackId = service + ++callbackIds;
        appView.getPluginManager().exec(service, action, callbackId, rawArgs);
        return callbackId;
    }

    /** Waits for the next result sent to the callback: {callbackId, status, payload}. */
    protected String[] result(String callbackId) {
        String[][] found = new String[1][];
        pumpUntil(() -> {
            readQueue();
            for (String[] message : messages) {
                if (message[0].equals(callbackId)) {
                    found[0] = message;
                    // Removing the message means a later result for the same callback waits for
                    // the next one; returning right after the removal stops the loop from going on
                    // over the changed list.
                    messages.remove(message);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the next result to the callback and checks it is OK with a JSON object. */
    protected JSONObject ok(String callbackId) throws Exception {
        String[] message = result(callbackId);
        // The status token must start with S and end with 1, as "S01" does; on failure the
        // assertion shows the status and the payload.
        assertTrue(message[1] + " " + message[2], message[1].startsWith("S") && message[1].endsWith("1"));
        return new JSONObject(message[2]);
    }

    /** Calls initInfo and returns the callback that later messages reach. */
    protected String initInfo() throws Exception {
        String callbackId = exec("InstallerCordovaPlugin", "initInfo", "[]");
        assertTrue(ok(callbackId).getString("action").equals("INIT_COMPLETE"));
        return callbackId;
    }

    /**
     * Pumps and reads once without waiting, and leaves the messages in the list so that a later
     * result can still consume them.
     */
    protected boolean hasMessage(String callbackId) {
        pump();
        readQueue();
        return messages.stream().anyMatch(message -> message[0].equals(callbackId));
    }

    private void readQueue() {
        // The encoded text is a run of messages, each given as its length, a space and then that
        // many characters; for "9 S01 X1 {}", i = 0, space = 1 and end = 11, which gives the body
        // "S01 X1 {}".
        String encoded = queue.popAndEncode(false);
        for (int i = 0; encoded != null && i < encoded.length();) {
            int space = encoded.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(encoded.substring(i, space));
            // The body is split into at most three parts, so spaces inside the payload are kept;
            // bodies with fewer parts are skipped.
            String[] parts = encoded.substring(space + 1, end).split(" ", 3);
            if (parts.length == 3) {
                messages.add(new String[] { parts[1], parts[0], parts[2] });
            }
            i = end;
        }
    }

    /**
     * The login result is awaited but not checked, so a test can send a wrong password on purpose.
     */
    protected void login(String password) {
        result(exec("InstallerCordovaPlugin", "login",
                "[{\"username\":\"" + USER + "\",\"password\":\"" + password + "\",\"serverURL\":\"" + serverURL + "\"}]"));
    }

    /** Delivers main-looper work and runs the services that were started, as Android would. */
    protected void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The looper is idled after each service, because a service can post work or start further
        // services; the loop ends once no service is queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void runService(Intent intent) {
        try {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, intent).create().get();
            // onHandleIntent runs directly on the test thread instead of on the IntentService
            // worker thread, so its work is finished when this call returns.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void pumpUntil(BooleanSupplier condition) {
        // The deadline is 10 s after the call; a condition that is already true returns without
        // pumping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            pump();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep lets background threads, such as downloads, make progress
                // between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
