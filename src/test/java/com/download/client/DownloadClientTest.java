/*
 * Runs the download stack from end to end under Robolectric. The download service is bound in this
 * process, the network is faked as connected Wi-Fi, and a local HttpServer serves the same 1 MiB
 * of seeded random bytes for every path, honouring Range and optionally pausing after each 8 KiB
 * chunk. Tests drive downloads from a list item's button, from the helper API or from rows planted
 * in download.db. They then poll with waitMain, which idles the main looper between checks, until
 * records, database rows, files, notifications and installer intents reach the expected state.
 * restartClient rebuilds the client singletons, which reloads records from the database.
 */
package com.download.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.component.download.DownloadCountListener;
import com.component.download.DownloadInfoLoadObserver;
import com.calvaza.manager.LocalApkManager;
import com.component.factory.ComponentFactory;
import com.component.m.PackageObserver;
import com.game.store.modulation.download.InstallStateUtils;
import com.game.store.modulation.view.AppItemView;
import com.norretro.circular.progress.button.CircularProgressButton;
import com.product.info.base.card.model.BaseTemplateItem;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.download.provider.DownloadProvider;
import com.qihoo.downloadmanager.DownloadManager;
import com.qihoo.downloadservice.DownloadService;
import com.qihoo.p2pdownload.P2pEngine;
import com.qihoo.utils.LogUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The main process's download client against the download service (bound through Robolectric, in
 * this process) and its engine, fetching from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadClientTest {

    /**
     * Every path answers with this body, so each downloaded file must equal it byte for byte.
     */
    private final byte[] body = new byte[1024 * 1024];
    /**
     * volatile because the server's handler threads read it while the test thread changes it
     * during a download.
     */
    private volatile int delayMs;
    private HttpServer server;
    private ExecutorService serverPool;
    private Application app;
    /**
     * Used directly, so tests can plant rows and read statuses without going through the client.
     */
    private final DownloadProvider db = new DownloadProvider();

    @Before
    public void setUp() throws Exception {
        // Seed 5 gives the same body on every run, so the MD5 given to items is the same on every
        // run too.
        new Random(5).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serverPool = Executors.newCachedThreadPool();
        // A cached pool lets a slow transfer run beside other requests, such as the two parts of a
        // group or a check request.
        server.setExecutor(serverPool);
        server.createContext("/", this::serve);
        server.start();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected Wi-Fi network, which the test that resumes on restart
        // depends on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // what the ":download" process's start does; here the service runs in the test's process
        P2pEngine.initP2pEngine(app, LogUtils.getLogPath());
        // The engine and manager are set up, and the binding is registered, before restartClient,
        // so that the new proxy's bind reaches this service's binder.
        DownloadManager.getInstance().init();
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        restartClient(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts handlers that are still sleeping between chunks; serve swallows
        // the resulting InterruptedException.
        serverPool.shutdownNow();
    }

    /**
     * The download client as AppInitializer creates it (its singletons outlive a test's app);
     * the observer, if any, sees the records loaded from download.db.
     */
    private static void restartClient(DownloadInfoLoadObserver observer) throws InterruptedException {
        // A one-element array, so the lambda can set it when the first observer sees the records
        // loaded.
        final boolean[] loaded = new boolean[1];
        // Both the factory field and INSTANCE are replaced, so managers from the previous test are
        // no longer used.
        ComponentFactory.downloadInfoManager = DownloadInfoManager.INSTANCE = new DownloadInfoManager();
        DownloadInfoManager.getInstance().addObserver(infos -> loaded[0] = true);
        if (observer != null) {
            DownloadInfoManager.getInstance().addObserver(observer);
        }
        // Nulling the instance makes getInstance build a new proxy instead of returning the old
        // one.
        DownloadManagerProxy.instance = null;
        ComponentFactory.downloadManagerProxy = DownloadManagerProxy.getInstance();
        // Blocks until the load callback has run on the main looper, so each test starts with its
        // records in memory.
        waitMain("records loaded", () -> loaded[0]);
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // Parses "bytes=N-": substring(6) drops "bytes=" and the number before "-" is the start.
        // For example, "bytes=8192-" gives from 8192, status 206, a length of 1040384 and
        // Content-Range "bytes 8192-1048575/1048576".
        int from = range == null ? 0 : Integer.parseInt(range.substring(6).split("-")[0]);
        if (range != null) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            // Sends 8 KiB at a time with a flush and an optional sleep, so the client sees
            // progress in steps and can pause partway; with delayMs at 80, the 128 chunks take
            // about 10 s.
            for (int pos = from; pos < body.length; pos += 8192) {
                out.write(body, pos, Math.min(8192, body.length - pos));
                out.flush();
                if (delayMs > 0) {
                    Thread.sleep(delayMs);
                }
            }
        } catch (InterruptedException | java.io.IOException e) {
            // the client stopped reading
        }
        // Closed even when the client stopped reading early or the pool interrupted the sleep,
        // both of which the catch above swallows.
        ex.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void waitMain(String what, BooleanSupplier cond) throws InterruptedException {
        // A 20 s deadline. Each turn idles the main looper first, so posted callbacks run before
        // the condition is checked, then sleeps 20 ms to give worker threads time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private int dbStatus(String id) {
        // Scans every row. 0 means no row has that id, which the cancel test uses to see a row
        // deleted.
        try (Cursor c = db.query(null, null, null, null)) {
            while (c.moveToNext()) {
                if (id.equals(c.getString(c.getColumnIndexOrThrow("id")))) {
                    return c.getInt(c.getColumnIndexOrThrow("mStatus"));
                }
            }
        }
        return 0;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // %02x gives two lowercase hex digits per byte, 32 characters in all, the form given
            // to items as apk_md5.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A record the last run left in download.db, under the id an item's record has (id + version). */
    private QHDownloadResInfo savedRecord(String id, String pkg, int version, String file, int status) {
        QHDownloadResInfo info = new QHDownloadResInfo();
        info.serverId = id;
        // The id followed by the version: "4004" with version 4 gives "40044", the key the tests
        // look up.
        info.downloadId = id + version;
        info.resPackageName = pkg;
        info.versionCode = version;
        info.downloadUrl = url(file);
        info.mStatus = status;
        // Total and resource size are both the full body length.
        info.mTotalBytes = info.mResSize = body.length;
        info.checkApkData();
        return info;
    }

    private BaseTemplateItem item(String id, String pkg, int version, String file) throws Exception {
        BaseTemplateItem item = new BaseTemplateItem();
        // apk_md5 and apk_size describe the served body, so a completed download matches the
        // item's declared size and digest.
        item.fill(app, null, 0, 0, null, new JSONObject().put("soft_id", id).put("pname", pkg).put("soft_name", pkg)
                .put("version_code", version).put("download_url", url(file)).put("apk_md5", md5(body))
                .put("apk_size", body.length));
        return item;
    }

    @Test
    public void itemButtonDownloadsPausesResumesAndInstalls() throws Exception {
        // 80 ms per chunk keeps the first download slow enough to be seen running and then paused.
        delayMs = 80;
        final List<Integer> counts = new ArrayList<Integer>();
        ComponentFactory.downloadCountTracker.addListener(new DownloadCountListener() {
            @Override
            public void onTaskChanged(QHDownloadResInfo info) {
            }

            @Override
            public void onCountChanged(int downloading, int paused, int completed, int failed) {
                // Records only the downloading count at each change, which gives the sequence
                // asserted below.
                counts.add(downloading);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseTemplateItem item = item("1001", "com.example.game", 3, "game.apk");
        AppItemView row = new AppItemView(activity);
        row.bind(item);
        CircularProgressButton button = (CircularProgressButton) row.findViewById(com.game.store.R.id.card_item_button);
        // A freshly bound item whose download has not started shows the reset state.
        assertEquals(CircularProgressButton.STATUS_RESET, button.getProgress());

        // The first click starts the download and creates the record looked up under the item's
        // download id.
        button.performClick();
        final QHDownloadResInfo info = DownloadInfoManager.getInstance().getDownloadInfo(item.getDownloadId());
        assertNotNull(info);
        // Waits for status 192 with some bytes already received, which the label calls running
        // with progress.
        waitMain("running with progress", () -> info.mStatus == 192 && info.mCurrentBytes > 0);
        assertTrue(button.getProgress() >= 0 && button.getProgress() < 100);
        // A single count change so far, with one download running.
        assertEquals(Arrays.asList(1), counts);
        // The database row is checked on its own and must reach 190.
        waitMain("row saved", () -> dbStatus(info.downloadId) == 190);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(10008));

        // The second click pauses: status 193 in memory and then in the row, and the downloading
        // count drops to 0.
        button.performClick();
        waitMain("paused", () -> info.mStatus == 193);
        assertEquals(CircularProgressButton.STATUS_PAUSE, button.getProgress());
        waitMain("paused row", () -> dbStatus(info.downloadId) == 193);
        assertEquals(Arrays.asList(1, 0), counts);

        // With the delay removed, the third click's download runs to completion quickly.
        delayMs = 0;
        button.performClick();
        waitMain("finished", () -> info.mStatus == 200);
        // The saved file must equal the served body exactly.
        assertArrayEquals(body, Files.readAllBytes(new File(info.savePath).toPath()));
        assertEquals(CircularProgressButton.STATUS_COMPLETE, button.getProgress());
        waitMain("finished row", () -> dbStatus(info.downloadId) == 200);
        // Once the download finishes, an installer view intent for the APK type is started, with
        // the saved file's name as the last path segment.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(new File(info.savePath).getName(), installer.getData().getLastPathSegment());
        // The notification is still shown after the download completes.
        assertNotNull(shadowOf(nm).getNotification(10008));
    }

    @Test
    public void startingAnotherVersionCancelsTheFirst() throws Exception {
        // version 4, paused by the user in a download process that has ended since (idle)
        QHDownloadResInfo v4 = savedRecord("4004", "com.example.tool", 4, "tool4.apk", 193);
        v4.pauseByUser = 1;
        Files.write(new File(v4.savePath + ".temp").toPath(), new byte[1000]);
        db.insert(QHDownloadResInfo.composeValue(v4));
        // Restarting makes the manager load the planted row.
        restartClient(null);
        final QHDownloadResInfo old = DownloadInfoManager.getInstance().getDownloadInfo("40044");
        assertEquals(193, old.mStatus);

        // Version 5 of the same id: starting it must cancel version 4 (status 490), finish version
        // 5, delete the old row and remove both old files.
        final QHDownloadResInfo info = ComponentFactory.resInfoManager.createInfo(item("4004", "com.example.tool", 5, "tool5.apk"));
        DownloadManagerProxy.getInstance().downloader.downloadFromUI(info, "update");
        waitMain("old cancelled", () -> old.mStatus == 490);
        waitMain("new finished", () -> info.mStatus == 200);
        waitMain("old row deleted", () -> dbStatus(old.downloadId) == 0);
        assertTrue(!new File(old.savePath + ".temp").exists() && !new File(old.savePath).exists());
    }

    @Test
    public void restartReloadsRecordsAndResumesThemOnWifi() throws Exception {
        // a record that the last run left downloading
        QHDownloadResInfo left = savedRecord("2002", "com.example.other", 5, "other.apk", 192);
        left.resName = "Other";
        db.insert(QHDownloadResInfo.composeValue(left));

        final int[] loadedStatus = new int[1];
        // The observer sees the record as loaded: 193 rather than the 192 saved, and from there it
        // runs on to 200 with no call from the test.
        restartClient(infos -> loadedStatus[0] = infos.get("20025").mStatus);
        final QHDownloadResInfo info = DownloadInfoManager.getInstance().getDownloadInfo("20025");
        assertEquals(193, loadedStatus[0]);
        waitMain("resumed to the end", () -> info.mStatus == 200);
        assertArrayEquals(body, Files.readAllBytes(new File(info.savePath).toPath()));
    }

    @Test
    public void downloadsUrlsAsAGroupThenChecksAndDownloadsAgain() throws Exception {
        DownloadServiceClientHelper helper = DownloadManagerProxy.getInstance().downloader;
        // A group download of two URLs; its record is looked up under the first URL.
        helper.download(Arrays.asList(url("pack.apk"), url("data.obb")), null, "Pack", "test", 0, 0, 1);
        final QHDownloadResInfo info = DownloadInfoManager.getInstance().getDownloadInfo(url("pack.apk"));
        // Waits for the record to finish and for the second part's finished flag.
        waitMain("both parts", () -> info.mStatus == 200 && info.groutDownloadInfo.subTasks.get(1).finished);
        assertEquals(url("pack.apk"), info.downloadUrl);
        for (int i = 0; i < 2; i++) {
            // Each part's file holds the full body.
            assertArrayEquals(body, Files.readAllBytes(new File(info.groutDownloadInfo.subTasks.get(i).savePath).toPath()));
        }

        final int[] code = new int[1];
        // checkDownload reports the HTTP code through its callback; the server answers 200.
        helper.checkDownload(url("pack.apk"), (u, httpCode, length) -> code[0] = httpCode);
        waitMain("checked", () -> code[0] != 0);
        assertEquals(200, code[0]);

        File file = new File(info.savePath);
        // After the finished file is deleted, reDownload must recreate it at full length.
        assertTrue(file.delete());
        helper.reDownload(url("pack.apk"));
        waitMain("downloaded again", () -> info.mStatus == 200 && file.length() == body.length);
    }

    @Test
    public void packageChangesUpdateInventoryRecordsButtonAndNotification() throws Exception {
        LocalApkManager apps = ComponentFactory.localApkManager;
        // Waits until the installed-app inventory has loaded; the test's own package must be in
        // it.
        waitMain("installed apps loaded", apps::isLoaded);
        assertTrue(apps.isInstalled(app.getPackageName()));
        final List<String> changes = new ArrayList<String>();
        apps.addObserver(new PackageObserver() {
            @Override
            public void onDataLoaded() {
            }

            @Override
            public void onUninstallDataLoaded() {
            }

            @Override
            public void onPackageChanged(int type, Intent intent, PackageInfo packageInfo, String packageName) {
                // Records the change type with the package name; the test expects types 1, 2 and 3
                // after the added, replaced and removed broadcasts in that order.
                changes.add(type + " " + packageName);
            }
        });
        // a finished download of the app, shown on a row, whose APK goes once the app is installed
        ComponentFactory.settings.deleteApkAfterInstall = true;
        BaseTemplateItem item = new BaseTemplateItem();
        item.fill(app, null, 0, 0, null, new JSONObject().put("soft_id", "3003").put("pname", "com.example.app")
                .put("soft_name", "App").put("version_code", 7).put("download_url", url("app.apk")));
        final QHDownloadResInfo info = ComponentFactory.resInfoManager.createInfo(item);
        info.checkApkData();
        // Writes the file and sets status 200 directly, standing for a finished download without
        // running one.
        Files.write(new File(info.savePath).toPath(), body);
        info.mStatus = 200;
        AppItemView row = new AppItemView(app);
        row.bind(item);
        CircularProgressButton button = (CircularProgressButton) row.findViewById(com.game.store.R.id.card_item_button);
        // A row for a finished, not installed APK shows the complete state.
        assertEquals(CircularProgressButton.STATUS_COMPLETE, button.getProgress());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        DownloadManagerProxy.getInstance().notificationManager.showStatusNotification(info);
        assertNotNull(shadowOf(nm).getNotification(10008));

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.app";
        pi.versionCode = 7;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // The package is added to the shadow package manager before the broadcast, so code
        // reacting to the broadcast can find it there.
        shadowOf(app.getPackageManager()).installPackage(pi);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        waitMain("APK deleted", () -> !new File(info.savePath).exists());
        assertEquals(Arrays.asList("1 com.example.app"), changes);
        assertTrue(apps.getInstalledApps().containsKey("com.example.app"));
        assertEquals(206, info.installStatus);
        assertEquals(CircularProgressButton.STATUS_OPEN, button.getProgress());
        // The install removes the status notification shown above.
        assertNull(shadowOf(nm).getNotification(10008));
        // Version 7 counts as installed, and an item at version 8 counts as an update.
        assertEquals(InstallStateUtils.STATE_INSTALLED, InstallStateUtils.getInstallState("com.example.app", 7, false));
        assertEquals(InstallStateUtils.STATE_UPDATABLE, InstallStateUtils.getInstallState("com.example.app", 8, false));

        pi.versionCode = 8;
        shadowOf(app.getPackageManager()).installPackage(pi);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.app"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        // Idling runs the receivers for the replace broadcast before the version is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, apps.getPackageInfo("com.example.app").versionCode);
        shadowOf(app.getPackageManager()).deletePackage("com.example.app");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1 com.example.app", "2 com.example.app", "3 com.example.app"), changes);
        assertTrue(!apps.isInstalled("com.example.app"));
        assertEquals(InstallStateUtils.STATE_NONE, InstallStateUtils.getInstallState("com.example.app", 7, false));
        // After removal the row shows the complete state again, not STATUS_OPEN.
        assertEquals(CircularProgressButton.STATUS_COMPLETE, button.getProgress());
    }
}
