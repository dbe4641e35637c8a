/*
 * Tests the InstallerCordovaPlugin actions as the page calls them. It covers initInfo and the
 * broadcasts it forwards later, launch intents for custom URLs and feedback requests, and login
 * against the local server. It also covers device information and package queries answered from
 * the shadow package manager. Each test launches AppCenter itself, so the starting intent is part
 * of what is checked.
 */
package com.melsalia.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ibm.mobile.installer.database.EnablerDbAdaptor;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class InstallerPluginTest extends AppCenterTestBase {

    private static final String PLUGIN = "InstallerCordovaPlugin";

    @Test
    public void initInfoCancelsPendingTasksAndKeepsTheCallbackForLaterBroadcasts() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        EnablerDbAdaptor db = EnablerDbAdaptor.getEnablerDb(app);
        db.openForWrite();
        // A pending task is stored before initInfo so that the test can see initInfo remove it.
        db.createTask("intent.DownloadAndInstall", "com.example.game", "2", "game.apk", "t1", "{}", null);

        String callback = initInfo();
        // The pump lets the cancelling work run before the task table is counted.
        pump();
        assertEquals(0, db.fetchTasksByPkgAndDate().getCount());

        // This broadcast must arrive on the callback that initInfo returned.
        app.sendBroadcast(new Intent("com.ibm.mobile.installer.intent.ApplicationInstalledUpdate"));
        assertEquals("APPLICATION_LIST_UPDATE", ok(callback).getString("action"));
    }

    @Test
    public void customUrlIsHandedToThePageOnceAlsoAfterAnotherResume() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ibmappctr://app/com.example.game")));
        String callback = initInfo();
        JSONObject message = ok(callback);
        assertEquals("HANDLE_OPEN_CUSTOM_URL", message.getString("action"));
        assertEquals("ibmappctr://app/com.example.game", message.getString("url"));

        // After a pause and a resume, the URL already handed over is not sent again, so no message
        // is waiting.
        controller.pause().resume();
        assertFalse(hasMessage(callback));
    }

    @Test
    public void feedbackRequestAtLaunchAndAsNewIntentReachesThePage() throws Exception {
        Intent request = new Intent("com.ibm.appcenter.FEEDBACK_REQUEST");
        request.putExtra("pkg", "com.example.game").putExtra("version", 3).putExtra("stars", 4).putExtra("comment", "fine");
        launch(request);
        String callback = initInfo();
        JSONObject message = ok(callback);
        assertEquals("FEEDBACK_REQUEST", message.getString("action"));
        assertEquals("com.example.game 3 4 fine", message.getString("pkg") + " " + message.getString("version") + " "
                + message.getString("stars") + " " + message.getString("comment"));

        // A request that carries only pkg gives an empty version and comment, and "0" stars.
        controller.newIntent(new Intent("com.ibm.appcenter.FEEDBACK_REQUEST").putExtra("pkg", "com.example.chat"));
        message = ok(callback);
        assertEquals("com.example.chat", message.getString("pkg"));
        assertEquals("", message.getString("version"));
        assertEquals("0", message.getString("stars"));
        assertEquals("", message.getString("comment"));
    }

    @Test
    public void loginAnswersOkOnSuccessAndTheStatusOrTheFailureOtherwise() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        String ok = exec(PLUGIN, "login", login(PASSWORD, serverURL));
        assertEquals("S01", result(ok)[1]);

        String[] refused = result(exec(PLUGIN, "login", login("wrong", serverURL)));
        assertEquals("F09", refused[1]);
        assertEquals(401, new JSONObject(refused[2]).getInt("httpResponseCode"));

        int closedPort;
        // The socket takes a free port and is closed at the end of the block, so a later
        // connection to that port is refused and login reports a ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] unreachable = result(exec(PLUGIN, "login", login(PASSWORD, "http://127.0.0.1:" + closedPort)));
        assertEquals("F09", unreachable[1]);
        JSONObject error = new JSONObject(unreachable[2]);
        assertEquals("ConnectException", error.getString("className"));
        assertTrue(error.has("localizedMessage") && error.has("message"));
    }

    private static String login(String password, String url) {
        // Same argument as the base login, with a timeout of 5000 added.
        return "[{\"username\":\"" + USER + "\",\"password\":\"" + password + "\",\"serverURL\":\"" + url + "\",\"timeout\":5000}]";
    }

    @Test
    public void deviceInfoDescribesTheRegisteredDeviceOnly() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        JSONObject device = ok(exec(PLUGIN, "getDeviceInfo", "[\"" + DEVICE + "\"]"));
        assertEquals(DEVICE, device.getString("device_id"));
        assertEquals("Android", device.getString("os"));
        assertEquals("com.melsalia.appcenter", device.getString("pkg"));

        // An empty device id is answered with status "F09" and the payload sDEVICE_NOT_REGISTERED.
        String[] unregistered = result(exec(PLUGIN, "getDeviceInfo", "[\"\"]"));
        assertEquals("F09", unregistered[1]);
        assertEquals("sDEVICE_NOT_REGISTERED", unregistered[2]);
    }

    @Test
    public void installedApplicationsStatusAndVersionComeFromThePackageManager() throws Exception {
        installPackage("com.example.game", 7);
        launch(new Intent(Intent.ACTION_MAIN));
        String[] all = result(exec(PLUGIN, "getAllInstalledApplications", "[]"));
        assertTrue(all[2], all[2].contains("{\"pkg\":\"com.example.game\",\"version\":7}"));
        // Having more than one entry shows that the list holds other installed packages besides
        // the one added here.
        assertTrue(new JSONArray(all[2]).length() > 1);

        assertEquals(0, ok(exec(PLUGIN, "getApplicationStatus", "[\"com.example.game\"]")).getInt("status"));
        // The status value is 0 for the installed package and 2 for a package that is not
        // installed.
        assertEquals(2, ok(exec(PLUGIN, "getApplicationStatus", "[\"com.example.none\"]")).getInt("status"));

        JSONObject version = ok(exec(PLUGIN, "getInstalledVersion", "[\"com.example.game\"]"));
        assertEquals(7, version.getInt("version"));
        assertEquals("v7", version.getString("versionName"));
        // For a package that is not installed, the version answer is an empty JSON object.
        assertEquals(0, ok(exec(PLUGIN, "getInstalledVersion", "[\"com.example.none\"]")).length());
    }
}
