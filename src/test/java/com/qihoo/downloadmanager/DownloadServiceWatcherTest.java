/*
 * Drives the download process's idle watchdog by advancing the main looper in steps of the monitor
 * interval, then exercises the client connection's rebinding. The manager singleton is reset by
 * reflection and set up again, and a task is placed straight into its work map. The status of that
 * task decides whether each check counts as busy or idle.
 */
package com.qihoo.downloadmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.android.downloader.core.DownloadWork;
import com.download.client.DownloadManagerProxy;
import com.download.client.DownloadServiceConnection;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.downloadservice.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The ":download" process ends itself after three idle looks in a row, and the main process's
 * client binds the service anew on its next call.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceWatcherTest {

    @Test
    public void idleProcessEndsAndTheClientBindsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the download process's start (AppInitializer.initDownloadProcess) in a fresh process
        Field instance = DownloadManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DownloadManager.getInstance().init();
        // The private mWork field exposes the download map that the watcher's checks read.
        Field workField = DownloadManager.class.getDeclaredField("mWork");
        workField.setAccessible(true);
        DownloadWork work = (DownloadWork) workField.get(DownloadManager.getInstance());
        QHDownloadResInfo running = new QHDownloadResInfo();
        running.mStatus = 192;
        work.getDownloads().put("a", running);

        long interval = DownloadManager.MONITOR_INTERVAL_MS;
        // After 1.5 intervals, one check has run at time 1 interval, seen the task at 192 and set
        // hasDownloadingTask.
        shadowOf(Looper.getMainLooper()).idleFor(interval * 3 / 2, TimeUnit.MILLISECONDS);
        assertTrue(DownloadServiceWatcher.hasDownloadingTask);
        // From here the task counts as idle. Checks at 2 and 3 intervals make two idle looks,
        // which is not yet enough. The check at 4 intervals is the third in a row and kills the
        // process.
        running.mStatus = 193;
        shadowOf(Looper.getMainLooper()).idleFor(interval * 3 / 2, TimeUnit.MILLISECONDS);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(interval, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // the client saw the service go: it lets go of it and binds again when next asked
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Binding the service component returns the binder of a real service instance, so the
        // client's next bind succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        DownloadServiceConnection connection = DownloadManagerProxy.getInstance().serviceConnection;
        // Reports the service as gone, and the connection must drop its reference.
        connection.onServiceDisconnected(new ComponentName(app, DownloadService.class));
        assertNull(connection.mDownloadService);
        final boolean[] ran = new boolean[1];
        // The runnable waits until the connection is bound again. Idling the looper delivers the
        // bind and runs it.
        connection.postPendingRunnable(app, () -> ran[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
        assertNotNull(connection.mDownloadService);
    }
}
