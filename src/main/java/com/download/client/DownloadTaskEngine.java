/*
 * Restarts unfinished downloads in a batch when the download data has loaded, when a task fails,
 * or when the network changes, provided the device is on strict free Wi-Fi. The constructor
 * subscribes to DownloadInfoManager and NetworkMonitor. onInitialized sets the initialized flag,
 * and startTasksImpl does nothing until that flag is set. Each entry point pairs a
 * NetworkCondition with a TaskFilter; startTasksImpl picks the eligible tasks, and mapToSortedList
 * orders them before they go to the downloader. The ids of each batch are kept in batchedIds so
 * that onTaskStateChanged can pause them again, along with silent tasks.
 */
package com.download.client;

import android.text.TextUtils;

import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.PowerStateUtils;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.TimeUtils;
import com.qihoo.utils.net.NetUtils;
import com.qihoo.utils.net.NetworkMonitor;
import com.component.download.DownloadInfoObserver;
import com.component.factory.ComponentFactory;
import com.component.factory.ComponentSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能：下载任务的引擎
 */
public class DownloadTaskEngine implements DownloadServiceClientHelper.DownloadTaskCallback, DownloadInfoObserver, NetworkMonitor.NetworkMonitorObserver {

    private static final String LOG_TAG = "DownloadTaskEngine";

    /**
     * true：初始化成功
     */
    private boolean initialized;

    /**
     * 最后一次自动开始的时间
     */
    private long lastStartTimeSec = 0;

    /**
     * 记录上一次批量下载的id
     */
    private final Set<String> batchedIds;

    public DownloadTaskEngine() {
        initialized = false;
        // Starts the clock at construction time; onTaskFailed moves it forward only once more than
        // 20 seconds have passed.
        lastStartTimeSec = TimeUtils.currentTimeSecends();
        batchedIds = new HashSet<>();
        // 注册任务状态变化监听
        DownloadInfoManager.getInstance().addObserver(this);
        // 监听网络状态变化
        NetworkMonitor.getInstance().addNetworkMonitorObserver(this);
    }

    /**
     * 普通下载类型
     */
    private boolean isShownTask(final QHDownloadResInfo info) {

        // A task counts as shown when notVisible is 0 or -1. It is excluded when it sits in
        // STATUS_PAUSED with a nonzero pauseByUser, subject to the further status comparison in
        // the same clause.
        return (info.notVisible == 0 || info.notVisible == -1) && !(info.mStatus == DownloadConsts.STATUS_PAUSED && info.pauseByUser != 0 && info.mStatus != 10496);
    }

    private boolean isSilentTask(final QHDownloadResInfo info) {

        // notVisible values 1 and 2 mark silent tasks; onTaskFailed admits them, while onResult
        // does not.
        return info.notVisible == 1 || info.notVisible == 2;
    }

    @Override
    public void onResult(final boolean success, final String from) {

        // success is also passed on as resetFailedState. When it is true, the start may happen in
        // the background; when it is false, the app must be in the foreground. Strict free Wi-Fi
        // is required either way.
        startTasksImpl(success, new NetworkCondition() {

            @Override
            public boolean canStart() {

                return (success || ComponentSettings.isForeground()) && NetUtils.isStrictFreeWifi();
            }

        }, new TaskFilter() {

            @Override
            public boolean accept(final QHDownloadResInfo info) {

                return isShownTask(info);
            }

        }, from);
    }

    @Override
    public void onTaskFailed(final String taskId) {

        Map<String, QHDownloadResInfo> infos = DownloadInfoManager.getInstance().getAllDownloadInfos();

        // Example: with lastStartTimeSec at 100, a failure at 115 leaves it at 100, while a
        // failure at 125 moves it to 125.
        if(TimeUtils.currentTimeSecends() - lastStartTimeSec > 20){
            lastStartTimeSec = TimeUtils.currentTimeSecends();
        }


        // Failure restarts never reset in-progress states and need both strict free Wi-Fi and an
        // acceptable power state, but they also include silent tasks.
        startTasksImpl(false, new NetworkCondition() {

            @Override
            public boolean canStart() {

                return NetUtils.isStrictFreeWifi() && PowerStateUtils.isPowerStateOK(ContextUtils.getApplicationContext());
            }

        }, new TaskFilter() {

            @Override
            public boolean accept(final QHDownloadResInfo info) {

                return isShownTask(info) || isSilentTask(info);
            }

        }, taskId);
    }

    @Override
    public void onInitialized(final Map<String, QHDownloadResInfo> map) {

        initialized = true;

        // Runs the first restart with success true, so any task still recorded as running, queued
        // or pending is rewritten as paused and becomes eligible again.
        onResult(true, "onIntialized");
    }

    ///////////////////////////////////////////////////////////////////////////
    // For NetworkMonitorObserver
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onNetworkStatusChanged(boolean connected) {

        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java onNetworkStatusChanged");

        PredicateUtils.safeCheckUIThread("");
        // The connected flag is not consulted, so any change triggers a restart once initialized.
        // In the foreground the onResult path runs with success false and restarts only shown
        // tasks. In the background the onTaskFailed path also requires a good power state and
        // includes silent tasks.
        if (initialized) {
            if (ComponentSettings.isForeground()) {
                onResult(false, "netChange_normal");
            } else {
                onTaskFailed("netChange_backGround");
            }
        }
    }

    private void startTasksImpl(boolean resetFailedState, NetworkCondition condition, TaskFilter filter, String from) {

        PredicateUtils.safeCheckUIThread("startTaskImp begin ");

        // Calls that arrive before onInitialized are dropped, and safeCheck(false) flags the early
        // call.
        if (!initialized) {
            PredicateUtils.safeCheck(false);
            return;
        }

        Map<String, QHDownloadResInfo> infos = DownloadInfoManager.getInstance().getAllDownloadInfos();

        LogUtils.d(LOG_TAG, "startTaskImp begin real " + infos.size());

        // An empty map or a failed network condition returns before batchedIds or any task status
        // is touched.
        if (infos.size() == 0 || !condition.canStart()) {
            return;
        }

        Map<String, QHDownloadResInfo> batchDownload = new HashMap<>();
        for (Map.Entry<String, QHDownloadResInfo> mapItem : infos.entrySet()) {
            QHDownloadResInfo info = mapItem.getValue();
            LogUtils.d(LOG_TAG, "startTaskImp " + info.mStatus + " " + info.downloadId + " " + resetFailedState);

            if (info.mStatus == DownloadConsts.STATUS_SUCCESS) {
                continue;
            }

            if (!filter.accept(info)) {
                continue;
            }

            // With resetFailedState true, tasks recorded as running, queued or pending are
            // rewritten to paused, so the check below no longer excludes them. With false, such
            // tasks are treated as already underway and skipped. Example: a RUNNING shown task is
            // re-batched by onResult(true, ...) but ignored by onTaskFailed.
            if (resetFailedState
                    && (info.mStatus == DownloadConsts.STATUS_RUNNING
                    || info.mStatus == DownloadConsts.STATUS_QUEUED
                    || info.mStatus == DownloadConsts.STATUS_PENDING)) {
                info.mStatus = DownloadConsts.STATUS_PAUSED;
            }

            boolean needDownload = true;
            // resType 1 tasks are installable packages; one whose package and versionCode are
            // already installed is left out of the batch.
            if (info.resType == 1) {
                boolean isInstalled = ApkUtils.isApkInstalledEx(ContextUtils.getApplicationContext(), info.resPackageName, info.versionCode);
                needDownload = !isInstalled;
            }

            // Tasks whose error code counts as failing when the download finishes are not retried
            // here.
            if (needDownload &&
                    !DownloadConsts.isFailWhenDownloadFinish(info.mErrorCode) &&
                    info.mStatus != DownloadConsts.STATUS_RUNNING &&
                    info.mStatus != DownloadConsts.STATUS_QUEUED && info.mStatus != DownloadConsts.STATUS_PENDING) {

                // Batched tasks are marked as not allowed on the mobile data network.
                info.canUseDataNet = false;
                batchDownload.put(info.downloadId, info);
                // 记录本次批量下载的id
                batchedIds.add(info.downloadId);
            }
        }

        LogUtils.d(LOG_TAG, "startTaskImp() batchDownload " + batchDownload.size());
        // The downloader is called even when nothing qualified, in which case it receives an empty
        // list.
        DownloadManagerProxy.getInstance().downloader.batchDownload(mapToSortedList(batchDownload, true), 0, true, from);
    }

    @Override
    public void onTaskStateChanged(String taskId) {
        // The task that changed state is removed first, so it is not paused as a batched task.
        // Every other task from the last batch that can pause is paused with pauseByUser 0 and
        // pauseBy 2. Tasks outside the batch are paused only when they are silent.
        batchedIds.remove(taskId);
        for (Map.Entry<String, QHDownloadResInfo> mapItem : DownloadInfoManager.getInstance().getAllDownloadInfos().entrySet()) {
            QHDownloadResInfo info = mapItem.getValue();
            if (info == null) continue;

            if (!TextUtils.isEmpty(info.downloadId) && batchedIds.contains(info.downloadId)) {
                if (info.canPause()) {
                    info.pauseByUser = 0;
                    info.pauseBy = 2;
                    DownloadManagerProxy.getInstance().downloader.forwardPause(info);
                    LogUtils.d(LOG_TAG, "stopTasks " + info.resName + " " + info.downloadUrl);
                }
            } else {
                // 暂停静默下载的任务
                if (info.notVisible == 1
                        || info.notVisible == 2) {
                    if (info.canPause()) {
                        DownloadManagerProxy.getInstance().downloader.forwardPause(info);
                        LogUtils.d(LOG_TAG, "stopTasks silent " + info.resName + " " + info.downloadUrl);
                    }
                }
            }
        }
        // After the clear, a second call finds no batched ids until startTasksImpl records a new
        // batch.
        batchedIds.clear();
    }

    /**
     * 停止静默任务
     */
    public void pauseSilentTasks() {
        // Only notVisible 1 tasks are paused here, marked with pauseByUser 0 and pauseBy 1;
        // notVisible 2 tasks keep running even though isSilentTask counts them as silent.
        Map<String, QHDownloadResInfo> infos = DownloadInfoManager.getInstance().getAllDownloadInfos();
        if (infos != null) {
            Iterator<QHDownloadResInfo> it = infos.values().iterator();
            while (it.hasNext()) {
                QHDownloadResInfo info = it.next();
                if (info != null && info.canPause()) {
                    if (info.notVisible == 1) {
                        LogUtils.d("SelfUpdateProxy", "开始暂停静默任务：" + info.resName);
                        DownloadManagerProxy.getInstance().downloader.forwardPause(info);
                        info.pauseByUser = 0;
                        info.pauseBy = 1;
                    }
                } else {
                    if (info != null)
                        LogUtils.d("SelfUpdateProxy", "暂停静默任务失败：" + info.resName + "info.notVisible:" + info.notVisible + "info.canPause" + info.canPause());
                }
            }
        }
    }

    /**
     * 按新游戏、新软件、更新游戏、更新软件、其他的顺序分组，组内按资源大小升序排序后返回任务列表
     */
    private static List<QHDownloadResInfo> mapToSortedList(Map<String, QHDownloadResInfo> map, boolean sort) {
        List<QHDownloadResInfo> results = new ArrayList<>();

        // A resType 1 task goes to an update bucket when updateManager reports an update for its
        // non-empty package name, and to a new bucket otherwise; each is then split by isGameType.
        // All other types go to others.
        if (sort) {
            List<QHDownloadResInfo> newGames = new ArrayList<>();
            List<QHDownloadResInfo> newSofts = new ArrayList<>();
            List<QHDownloadResInfo> updateGames = new ArrayList<>();
            List<QHDownloadResInfo> updateSofts = new ArrayList<>();
            List<QHDownloadResInfo> others = new ArrayList<>();
            for (Map.Entry<String, QHDownloadResInfo> entry : map.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }

                QHDownloadResInfo info = entry.getValue();
                LogUtils.d(LOG_TAG, "map2List() before " + info.resName);
                if (info.resType == 1) {
                    if (!TextUtils.isEmpty(info.resPackageName) && ComponentFactory.updateManager.hasUpdate(info.resPackageName)) {
                        if (info.isGameType()) {
                            LogUtils.d(LOG_TAG, "map2List() update game " + info.resName);
                            updateGames.add(info);
                        } else {
                            LogUtils.d(LOG_TAG, "map2List() update soft " + info.resName);
                            updateSofts.add(info);
                        }
                    } else {
                        if (info.isGameType()) {
                            LogUtils.d(LOG_TAG, "map2List() new game " + info.resName);
                            newGames.add(info);
                        } else {
                            LogUtils.d(LOG_TAG, "map2List() new soft " + info.resName);
                            newSofts.add(info);
                        }
                    }
                } else {
                    others.add(info);
                }
            }


            // Orders tasks by mResSize in ascending order and treats a null on either side as
            // equal.
            Comparator<QHDownloadResInfo> comparator = new Comparator<QHDownloadResInfo>() {
                @Override
                public int compare(QHDownloadResInfo src, QHDownloadResInfo target) {
                    return compareSize(src, target);
                }

                public int compareSize(QHDownloadResInfo src, QHDownloadResInfo target) {
                    if (src != null && target != null) {
                        if (src.mResSize > target.mResSize) {
                            return 1;
                        } else if (src.mResSize < target.mResSize) {
                            return -1;
                        }
                    }
                    return 0;
                }
            };

            // Collections.sort is stable, so tasks of equal size keep the HashMap's unspecified
            // iteration order. Example: new games of sizes 30 and 10 and a new soft of size 5 come
            // out as 10, 30, 5, because each group is sorted on its own before the groups are
            // joined.
            Collections.sort(newGames, comparator);
            Collections.sort(newSofts, comparator);
            Collections.sort(updateGames, comparator);
            Collections.sort(updateSofts, comparator);
            Collections.sort(others, comparator);
            results.addAll(newGames);
            results.addAll(newSofts);
            results.addAll(updateGames);
            results.addAll(updateSofts);
            results.addAll(others);
        } else {
            for (Map.Entry<String, QHDownloadResInfo> entry : map.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                results.add(entry.getValue());
            }
        }

        if (LogUtils.isEnable()) {
            for (QHDownloadResInfo info : results) {
                LogUtils.d(LOG_TAG, "map2List() after "
                        + info.resName
                        + " " + (info.isGameType() ? "game" : "soft")
                        + " " + (ComponentFactory.updateManager.hasUpdate(info.resPackageName) ? "update" : "new")
                        + " " + info.mResSize);
            }
        }

        return results;
    }

    /**
     * Decides, task by task, whether a start path may include that task.
     */
    interface TaskFilter {
        boolean accept(QHDownloadResInfo info);
    }

    /**
     * Checked once per startTasksImpl call, before any task is examined.
     */
    interface NetworkCondition {
        boolean canStart();
    }

}
