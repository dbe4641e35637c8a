/*
 * Drives whole installer tasks from start to end. Plug-in actions start downloads or removals,
 * TasksManagerService and WorkerService run through pump, and the local server supplies files and
 * records installed apps. The tests check the task and app rows in EnablerDbAdaptor. The session
 * tests call startSession first, because it logs in, opens the database the helpers read and gets
 * the initInfo callback. Installs and removals are then completed by feeding the manifest
 * receivers, as the system would.
 */
package com.melsalia.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.ibm.mobile.application.network.BaseNetworkUtilities;
import com.ibm.mobile.application.network.ConnectionUtilities;
import com.ibm.mobile.installer.ConfigurationFactory;
import com.ibm.mobile.installer.TasksManagerService;
import com.ibm.mobile.installer.Worker;
import com.ibm.mobile.installer.WorkerService;
import com.ibm.mobile.installer.database.EnablerDbAdaptor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InstallerTasksTest extends AppCenterTestBase {

    private static final String PKG = "com.example.game";
    private static final String WHERE_PKG = "pkg = '" + PKG + "'";
    private EnablerDbAdaptor db;

    /**
     * The final pump runs the work that initInfo started before the test stores its own rows.
     */
    private String startSession(boolean nonMarketAllowed) throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, nonMarketAllowed ? 1 : 0);
        ok(exec("InstallerCordovaPlugin", "getDeviceInfo", "[\"" + DEVICE + "\"]"));
        login(PASSWORD);
        db = EnablerDbAdaptor.getEnablerDb(app);
        db.openForWrite();
        String callback = initInfo();
        pump();
        return callback;
    }

    /** Delivers a package change as Android does, to the receivers the manifest declares for it. */
    private void packageChanged(String action) throws Exception {
        // The uid extra ends up in the app row's os_uid column, as the install test checks with "2
        // 10042".
        Intent intent = new Intent(action, Uri.parse("package:" + PKG)).putExtra(Intent.EXTRA_UID, 10042);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must be declared for the action; it is built by reflection and
        // called on the test thread.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    private String[] install(String url) {
        // A bare name such as game.apk is fetched from the local server, which serves the files
        // the test writes into the temporary folder.
        return result(exec("InstallerCordovaPlugin", "installApplication", "[{\"pkg\":\"" + PKG
                + "\",\"version\":\"2\",\"task_uid\":\"t1\",\"os\":\"android\",\"url\":[{\"rel\":\"apk\",\"value\":\"" + url + "\"}]}]"));
    }

    private int status() throws Exception {
        return ok(exec("InstallerCordovaPlugin", "getApplicationStatus", "[\"" + PKG + "\"]")).getInt("status");
    }

    private int count(Cursor cursor) {
        // Try-with-resources closes each cursor, so counting inside pumpUntil leaves no cursor
        // open.
        try (cursor) {
            return cursor.getCount();
        }
    }

    private Intent nextActivity() {
        Intent[] started = new Intent[1];
        pumpUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void installIsBlockedWhileNonMarketAppsAreNotAllowed() throws Exception {
        startSession(false);
        String[] blocked = install("game.apk");
        assertEquals("sINSTALL_NON_MARKET_APPS_DISABLED", blocked[2]);
        // Idling the looper shows the alert that the blocked install posts; no service may have
        // been started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void installDownloadsPromptsAndRecordsTheInstallAtTheServer() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("game.apk"), "APK".getBytes());
        String callback = startSession(true);
        assertEquals("S01", install("game.apk")[1]);

        // The prompt is a VIEW of the apk copied into the app's files as PKG.apk, and the initInfo
        // callback has received a message.
        Intent prompt = nextActivity();
        File apk = app.getFileStreamPath(PKG + ".apk");
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        assertEquals(Uri.fromFile(apk), prompt.getData());
        assertEquals("APK", new String(Files.readAllBytes(apk.toPath())));
        assertEquals(1, status());
        assertTrue(hasMessage(callback));

        // Installing version 2 and sending PACKAGE_ADDED stand in for the user accepting the
        // prompt.
        installPackage(PKG, 2);
        packageChanged(Intent.ACTION_PACKAGE_ADDED);
        pumpUntil(() -> "2".equals(server.installedApps(DEVICE).get(PKG)) && count(db.fetchTasksByPkgAndDate()) == 0);
        // This Cursor named app hides the app field only inside the block.
        try (Cursor app = db.fetchApp(WHERE_PKG)) {
            assertEquals("2 10042", app.getString(app.getColumnIndex("version")) + " " + app.getString(app.getColumnIndex("os_uid")));
        }
        assertFalse(apk.exists());
    }

    @Test
    public void removePromptsAndTellsTheServerOnceThePackageIsGone() throws Exception {
        startSession(true);
        // The server and the app table are first made to show version 2 as installed, so there is
        // something to remove.
        BaseNetworkUtilities.send("PUT", ConnectionUtilities.getInstalledApplicationURL(serverURL, DEVICE, PKG), USER, PASSWORD, "2");
        db.createApp("10042", null, PKG, "2", null, null, null, null, null, "{}");
        String[] noArgument = result(exec("InstallerCordovaPlugin", "removeApplication", "[]"));
        assertEquals("F09", noArgument[1]);
        assertEquals("sBAD_ARGUMENTS", noArgument[2]);
        // The argument is a JSON string inside the array, so its quotes are escaped twice.
        result(exec("InstallerCordovaPlugin", "removeApplication", "[\"{\\\"pkg\\\":\\\"" + PKG
                + "\\\",\\\"version\\\":\\\"2\\\",\\\"task_uid\\\":\\\"t2\\\",\\\"os\\\":\\\"android\\\"}\"]"));

        Intent prompt = nextActivity();
        assertEquals(Intent.ACTION_DELETE, prompt.getAction());
        assertEquals("package:" + PKG, prompt.getDataString());
        assertEquals(3, status());
        // While the delete prompt is open, the status is 3 and the app row carries on_remove = 1.
        assertEquals(1, count(db.fetchApp(WHERE_PKG + " AND on_remove = 1")));

        // After PACKAGE_REMOVED, the server list, the task table and the app row must all end up
        // empty.
        packageChanged(Intent.ACTION_PACKAGE_REMOVED);
        pumpUntil(() -> server.installedApps(DEVICE).isEmpty() && count(db.fetchTasksByPkgAndDate()) == 0);
        assertEquals(0, count(db.fetchApp(WHERE_PKG)));
    }

    @Test
    public void aRemovalPendingForMoreThanThirtySecondsIsCancelledAndTheAppEnabledAgain() throws Exception {
        startSession(true);
        db.createApp("10042", null, PKG, "2", null, null, null, null, null, "{}");
        db.createTask("intent.PackageRemove", PKG, "2", null, "t2", "{}", "10042");
        db.updateOnRemoveForApp(WHERE_PKG, true);
        // The task's time is set 31 s in the past.
        db.updateTask(WHERE_PKG, null, null, null, null, Calendar.getInstance().getTimeInMillis() - 31000, null, null, null, null);

        // A DB-changed pass must drop the old removal task and set on_remove back to 0.
        runService(new Intent(app, TasksManagerService.class).setAction(TasksManagerService.INTENT_DB_CHANGED_TASK));
        assertEquals(0, count(db.fetchTasksByPkgAndDate()));
        assertEquals(1, count(db.fetchApp(WHERE_PKG + " AND on_remove = 0")));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsTaskAndFile() throws Exception {
        AtomicBoolean clientGone = new AtomicBoolean();
        try (ServerSocket stalling = new ServerSocket(0)) {
            // This server announces 1,000,000 bytes but sends one byte every 20 ms, at most 1000
            // of them, so the download is still running when it is cancelled. A failing write sets
            // clientGone.
            new Thread(() -> {
                try (Socket client = stalling.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes());
                    for (int i = 0; i < 1000; i++) {
                        out.write('x');
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    clientGone.set(true);
                }
            }).start();
            String callback = startSession(true);
            assertEquals("S01", install("http://127.0.0.1:" + stalling.getLocalPort() + "/game.apk")[1]);
            File apk = app.getFileStreamPath(PKG + ".apk");
            // A non-empty file shows that the download has started; the status checked next is 4.
            pumpUntil(() -> apk.length() > 0);
            assertEquals(4, status());

            assertEquals("S01", result(exec("InstallerCordovaPlugin", "cancelApplication", "[\"" + PKG + "\"]"))[1]);
            // Cancel must delete the task and the partial file and close the connection, and no
            // install prompt may follow.
            pumpUntil(() -> count(db.fetchTasksByPkgAndDate()) == 0 && !apk.exists() && clientGone.get());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        // Cancelling a package that has no task also answers "S01".
        assertEquals("S01", result(exec("InstallerCordovaPlugin", "cancelApplication", "[\"com.example.none\"]"))[1]);
    }

    @Test
    public void aFailedDownloadDeletesTheTaskAndARefusedOneDropsTheCredentials() throws Exception {
        startSession(true);
        // missing.apk is not in the served folder, so the download fails; the task is deleted but
        // the connection stays.
        install("missing.apk");
        pumpUntil(() -> count(db.fetchTasksByPkgAndDate()) == 0);
        assertNotNull(ConfigurationFactory.getConfigurationImp(app).getConnection(app));
        assertNull(shadowOf(app).getNextStartedActivity());

        // After a login with the wrong password, the next failing download must clear the stored
        // connection.
        login("wrong");
        install("missing.apk");
        pumpUntil(() -> ConfigurationFactory.getConfigurationImp(app).getConnection(app) == null);
    }

    @Test
    public void aFailedTaskIsRetriedOnlyAfterAMinuteAndProgressIsStored() throws Exception {
        startSession(true);
        long row = db.createTask("intent.DownloadAndInstall", PKG, "2", "game.apk", "t1", "{}", null);
        db.updateTaskStartTimeClearErrors((int) row);
        String whereTask = "task_uid = 't1'";

        // An error report marks the task error = 1 and starts no retry at once.
        runService(new Intent(app, TasksManagerService.class).setAction("intent.erroExecutingTask").putExtra("com.ibm.mobile.TaskUID", "t1"));
        assertEquals(1, count(db.fetchTask(whereTask + " AND error = 1")));
        assertNull(shadowOf(app).getNextStartedService());

        // With the time moved 61 s back, the next DB-changed pass starts WorkerService with the
        // task's action again.
        db.updateTask(whereTask, null, null, null, null, Calendar.getInstance().getTimeInMillis() - 61000, null, null, null, null);
        runService(new Intent(app, TasksManagerService.class).setAction(TasksManagerService.INTENT_DB_CHANGED_TASK));
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(WorkerService.class.getName() + " intent.DownloadAndInstall", retry.getComponent().getClassName() + " " + retry.getAction());

        runService(new Intent(app, TasksManagerService.class).setAction("intent.progressNotificationTask")
                .putExtra("com.ibm.mobile.TaskUID", "t1").putExtra("com.ibm.mobile.InProgressNotification", "50%"));
        assertEquals(1, count(db.fetchTask(whereTask + " AND prog_msg = '50%'")));
    }

    @Test
    public void pollNotifiesTheUpdatesTheServerFindsAndCancelsWhenThereAreNone() throws Exception {
        // The catalog offers game version 3 and chat version 1, while the device reports chat 1
        // and game 2, so one update is found.
        Files.write(folder.getRoot().toPath().resolve("catalog.json"),
                "[{\"pkg\":\"com.example.game\",\"version\":\"3\"},{\"pkg\":\"com.example.chat\",\"version\":\"1\"}]".getBytes());
        startSession(true);
        String apps = ConnectionUtilities.getInstalledApplicationURL(serverURL, DEVICE, "");
        BaseNetworkUtilities.send("PUT", apps + "com.example.chat", USER, PASSWORD, "1");
        BaseNetworkUtilities.send("PUT", apps + PKG, USER, PASSWORD, "2");
        WorkerService service = Robolectric.buildService(WorkerService.class).create().get();
        // The Worker is built directly on a created WorkerService, so pollForUpdates can be called
        // without an intent.
        Worker worker = new Worker(service, new Handler(Looper.getMainLooper()), ConfigurationFactory.getConfigurationImp(service));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        worker.pollForUpdates(ConfigurationFactory.getConfigurationImp(app).getConnection(app), ConnectionUtilities.getUpdatesURL(serverURL, DEVICE));
        pumpUntil(() -> shadowOf(notifications).getNotification(1234567) != null);
        assertEquals("1 update(s) found.", shadowOf(notifications).getNotification(1234567).extras.getString(Notification.EXTRA_TEXT));

        // Once the device reports game version 3 nothing newer is left, so the next poll must
        // remove the notification.
        BaseNetworkUtilities.send("PUT", apps + PKG, USER, PASSWORD, "3");
        worker.pollForUpdates(ConfigurationFactory.getConfigurationImp(app).getConnection(app), ConnectionUtilities.getUpdatesURL(serverURL, DEVICE));
        pumpUntil(() -> shadowOf(notifications).getNotification(1234567) == null);
    }

    @Test
    public void aDownloadedIconStaysInTheAppsFiles() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("icon.png"), "PNG".getBytes());
        startSession(true);
        WorkerService service = Robolectric.buildService(WorkerService.class).create().get();
        Worker worker = new Worker(service, new Handler(Looper.getMainLooper()), ConfigurationFactory.getConfigurationImp(service));
        worker.downloadApplicationIcon(ConnectionUtilities.getDownloadURL(serverURL, "icon.png"),
                ConfigurationFactory.getConfigurationImp(app).getConnection(app));

        FilenameFilter icons = (dir, name) -> name.endsWith(".icon");
        // Waits for exactly one .icon file holding the three bytes of icon.png.
        pumpUntil(() -> app.getFilesDir().listFiles(icons).length == 1 && app.getFilesDir().listFiles(icons)[0].length() == 3);
        // The pause and the extra pump let later work run, so the final count shows the icon was
        // neither removed nor duplicated.
        Thread.sleep(200);
        pump();
        assertEquals(1, app.getFilesDir().listFiles(icons).length);
    }

    @Test
    public void whereClausesEscapeValuesAndMatchNulls() {
        ContentValues values = new ContentValues();
        values.put("pkg", "it's");
        values.putNull("os_uid");
        String clause = EnablerDbAdaptor.createStringsWhereClause(values, " AND ");
        // Quotes inside values are doubled, nulls become IS NULL, and the entries are joined by
        // the separator; an empty set of values gives an empty clause.
        assertTrue(clause, clause.contains("pkg = 'it''s'") && clause.contains("os_uid IS NULL") && clause.contains(" AND "));
        assertEquals("", EnablerDbAdaptor.createStringsWhereClause(new ContentValues(), " AND "));
    }
}
