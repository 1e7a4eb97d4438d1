/*
 * Holds every download record in memory, keyed by download id, loads the records from
 * DownloadResDB on the download task runner and writes changes back to it. The constructor
 * registers for package changes, initializes the database and posts loadAll. onLoadDbFinish then
 * merges the loaded rows over records created in the meantime, drops installed self-update records
 * and hands observers a copy. Lookups assert the UI thread and read the map. buildDownloadInfo
 * adds records and tells DownloadInfoListeners through ListenerDispatcher, while saveDownloadInfo
 * copies new values into the kept record and persistInfo picks insert, update or delete. onStart
 * prunes stale records once, and package changes can delete APK temp files or SD-card data.
 */
package com.download.client;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.norretro.modulation.template.data.TemplateData;
import com.component.download.DownloadInfoLoadObserver;
import com.component.download.DownloadInfoStore;
import com.component.factory.ComponentFactory;
import com.component.packages.PackageChangeListener;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.downloadmanager.DownloadResDB;
import com.qihoo.p2pdownload.P2pEngine;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.PathUtils;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.TimeUtils;
import com.qihoo.utils.ToastUtil;
import com.qihoo.utils.crash.CrashHandler;
import com.qihoo.utils.thread.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 下载信息管理类
 */
public class DownloadInfoManager implements DownloadInfoStore, PackageChangeListener, DownloadResDB.LoadDownloadDbFinish {

    private static final String TAG = "DownloadInfoMgr";

    /**
     * Codes passed to DownloadInfoListener.onChanged: ACTION_NONE comes from flushListeners with a
     * null key, ACTION_ADD carries the new record's package name and ACTION_REMOVE carries its
     * download id.
     */
    public static final int ACTION_NONE = 0;

    public static final int ACTION_ADD = 1;

    public static final int ACTION_REMOVE = 2;

    /**
     * Built when the class loads, and the constructor calls init, so
     * ComponentFactory.packageHelper and the download task runner must exist before this class is
     * first touched.
     */
    static DownloadInfoManager INSTANCE = new DownloadInfoManager();

    public static DownloadInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Set only by onLoadDbFinish; until then the map holds only records created in this session,
     * and those stay when the load arrives unless it holds their id.
     */
    private boolean dbLoaded = false;
    /**
     * 下载的列表
     */
    private HashMap<String, QHDownloadResInfo> downloadInfos = new HashMap<String, QHDownloadResInfo>();
    /**
     * Told only from onLoadDbFinish, once per database load, so an observer added after that load
     * gets nothing.
     */
    private final List<DownloadInfoLoadObserver> observers = new ArrayList<DownloadInfoLoadObserver>();

    private boolean queried = false;
    private final ListenerDispatcher dispatcher = new ListenerDispatcher();

    public DownloadInfoManager() {
        init();
    }


    /**
     * If the load has not finished, pruning waits 30 seconds on the main handler so that records
     * loaded in that time are pruned too. The cleaned flag lets only the first call prune.
     */
    @Override
    public void onStart() {
        if (dbLoaded) {
            cleanElderData();
        } else {
            AppEnv.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cleanElderData();
                }
            }, 30000);
        }
    }

    /**
     * Set at the start of the first cleanElderData run; later direct or delayed calls return
     * without pruning.
     */
    boolean cleaned = false;

    /**
     * Deletes, from the map and the database, records that are hidden (notVisible 1) or older than
     * the age limit. For resType 1 this happens only when the package is installed at the record's
     * versionCode or newer; other types are deleted by age alone.
     */
    private void cleanElderData() {
        if (!cleaned) {
            cleaned = true;
            // An explicit iterator lets it.remove drop entries during the walk without a
            // ConcurrentModificationException.
            Iterator<Map.Entry<String, QHDownloadResInfo>> it = downloadInfos.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, QHDownloadResInfo> entry = it.next();
                if (entry != null && entry.getValue() != null) {
                    QHDownloadResInfo item = entry.getValue();
                    // 时间以毫秒保存时换算为秒
                    if (TimeUtils.currentTimeSecends() - item.firstDownloadTime < 0)
                        item.firstDownloadTime = item.firstDownloadTime / 1000;
                    LogUtils.d(TAG, "deleteElderData " + item.resName + " " + (item.notVisible == 1) + " " + (TimeUtils.currentTimeSecends() - item.firstDownloadTime > 6 * 30 * 24 * 3600));
                    // The limit is 6*30*24*3600 = 15,552,000 seconds, or 180 days; a record first
                    // downloaded 200 days ago, 17,280,000 seconds, counts as elder.
                    boolean elder = TimeUtils.currentTimeSecends() - item.firstDownloadTime > 6 * 30 * 24 * 3600;
                    boolean delete = false;
                    // A hidden resType 1 record is removed even when young, but only once its app
                    // is installed; with no package name or no installed package it stays.
                    if (item.notVisible == 1 || elder) {
                        if (item.resType == 1) {
                            if (!TextUtils.isEmpty(item.resPackageName)) {
                                PackageInfo pi = ComponentFactory.packageHelper.getPackageInfo(item.resPackageName);
                                // Example: a record with versionCode 120 is deleted when 120 or
                                // 121 is installed and kept when 119 is installed.
                                if (pi != null && pi.versionCode >= item.versionCode)
                                    delete = true;
                            }
                        } else {
                            // For other types notVisible plays no part; only age deletes them.
                            if (elder)
                                delete = true;
                        }
                    }
                    if (delete) {
                        LogUtils.d(TAG, "deleteElderData" + " " + "delete" + " " + item.resName + " " + (item.notVisible == 1) + " " + (TimeUtils.currentTimeSecends() - item.firstDownloadTime > 6 * 30 * 24 * 3600));
                        it.remove();
                        // The database row is deleted by id and save path right after the map
                        // entry, so both stores lose the record in the same pass.
                        DownloadResDB.getInstance().delete(item.downloadId, item.savePath);
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
    }

    /**
     * For masks 1 and 2, with deleteApkAfterInstall on, each record whose versionCode equals the
     * package's and whose package name matches ignoring case gets a toast, and
     * P2pEngine.deleteTempFiles runs on its save path; the record itself stays in the map. For
     * mask 3, with deleteSdCardData on, the package's SD-card directories are deleted.
     */
    @Override
    public void onPackageChanged(int mask, Intent intent,
                  PackageInfo packageInfo, String packageName) {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java onPackageChanged");
        if (TextUtils.isEmpty(packageName))
            return;
        if (mask == 1
                || mask == 2) {
            if (!ComponentFactory.settings.deleteApkAfterInstall)
                return;
            for (Map.Entry<String, QHDownloadResInfo> entry : downloadInfos
                    .entrySet()) {
                final QHDownloadResInfo resInfo = entry.getValue();
                try {
                    LogUtils.d(TAG, "onPackageChanged " + packageInfo.versionCode + " ");
                    // Both the exact version and the package must match, so a stored APK of
                    // another version of the same package keeps its files.
                    if (packageInfo.versionCode == Integer.valueOf(resInfo.versionCode) && packageName.equalsIgnoreCase(resInfo.resPackageName)) {
                        LogUtils.d(TAG, "onPackageChanged delete file "
                                + resInfo.savePath);
                        String str = "安装包已经删除";
                        if (!TextUtils.isEmpty(resInfo.resName)) {
                            str = "\"" + resInfo.resName + "\"" + str;
                        }
                        ToastUtil.showShort(ContextUtils
                                .getApplicationContext(), str);
                        // The file deletion is posted to a worker thread because this method runs
                        // on the UI thread; resInfo is final so the runnable can capture it per
                        // record.
                        ThreadUtils.postRunnable(new Runnable() {
                            @Override
                            public void run() {

                                P2pEngine.deleteTempFiles(resInfo.savePath);
                            }
                        });
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if (mask == 3) {
            if (!ComponentFactory.settings.deleteSdCardData)
                return;
            // Deletes both the package's SD-card data path and a directory with the package name
            // at the SD-card root.
            FileUtils.deleteDirectory(PathUtils.getSDCardDataPath(packageName));
            FileUtils.deleteDirectory(PathUtils.getSDCardPath() + "/" + packageName);
        }
    }

    /**
     * 初始化数据库，并从数据库里面加载下载列表
     */
    public void init() {
        // Order matters: DownloadResDB is initialized with the task runner before loadFromDb posts
        // loadAll to that same runner.
        ComponentFactory.packageHelper.addPackageChangeListener(this);
        PredicateUtils.safeCheck(ComponentFactory.download.taskRunner != null);
        DownloadResDB.getInstance().initialize(ContextUtils.getApplicationContext(), ComponentFactory.download.taskRunner);
        loadFromDb();
    }

    public void release() {
    }


    /**
     * 获取所有正在下载和已经下载完成的资源列表
     *
     * @return 资源列表
     */
    @Override
    public Map<String, QHDownloadResInfo> getAllDownloadInfos() {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java not main thread 1");

        if (!queried) {
            queried = true;
        }
        // Returns a read-only view, not a copy: callers see later additions and removals but
        // cannot change the map. Because onLoadDbFinish swaps in a new map, a view taken before
        // the load keeps showing the old one.
        return Collections.unmodifiableMap(downloadInfos);
    }

    /**
     * 根据下载ID获取资源信息
     *
     * @param downloadId 下载ID
     * @return 资源信息
     */
    @Override
    public QHDownloadResInfo getDownloadInfo(String downloadId) {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java not main thread 2");
        if (!queried) {
            queried = true;
        }
        return downloadInfos.get(downloadId);
    }

    /**
     * 获取资源安装状态
     *
     * @param downloadInfo 下载资源信息
     * @return 已安装时为206，否则为记录中的安装状态；参数无效时为-1
     */
    @Override
    public int getInstallStatus(QHDownloadResInfo downloadInfo) {
        PredicateUtils.safeCheckUIThread("");
        if (downloadInfo == null
                || downloadInfo.resType != 1
                || TextUtils.isEmpty(downloadInfo.resPackageName)) {
            PredicateUtils.safeCheck(false);
            return -1;
        }

        int installStatus = 206;
        // A versionCode of 0 asks only whether the package is installed at all; any other value
        // asks isVersionInstalled about that exact version.
        if (downloadInfo.versionCode != 0) {
            if (!ComponentFactory.packageHelper.isVersionInstalled(downloadInfo.resPackageName,
                    downloadInfo.versionCode)) {
                installStatus = downloadInfo.installStatus;
            }
        } else if (!ComponentFactory.packageHelper
                .isInstalled(downloadInfo.resPackageName))
            installStatus = downloadInfo.installStatus;
        return installStatus;
    }

    /**
     * 设置资源安装状态
     *
     * @param downloadInfo 资源对象
     * @param installStatus 安装状态
     * @return 是否有变化，总是false
     */
    public boolean setInstallStatus(QHDownloadResInfo downloadInfo,
                                    int installStatus) {
        // Only the record's field changes; nothing is written to the database or sent to
        // listeners.
        downloadInfo.installStatus = installStatus;

        boolean isChanged = false;
        return isChanged;
    }

    /**
     * 根据包名获取最新资源信息
     *
     * @param packageName 包名
     * @return 资源信息
     */
    @Override
    public QHDownloadResInfo getLatestByPackage(String packageName) {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java not main thread 3");
        QHDownloadResInfo latestInfo = null;

        if (!TextUtils.isEmpty(packageName)) {

            Map<String, QHDownloadResInfo> allInfos = downloadInfos;
            Iterator<Map.Entry<String, QHDownloadResInfo>> iterator = allInfos
                    .entrySet().iterator();
            int latestVer = 0;
            while (iterator.hasNext()) {
                Map.Entry<String, QHDownloadResInfo> entry = iterator.next();
                QHDownloadResInfo downloadInfo = entry.getValue();
                PredicateUtils.safeCheck(downloadInfo != null);
                if (downloadInfo != null
                        && !TextUtils.isEmpty(downloadInfo.resPackageName)
                        && downloadInfo.resPackageName
                        .equalsIgnoreCase(packageName)) {
                    int ver = downloadInfo.versionCode;
                    // Keeps the highest versionCode among case-insensitive package matches. The
                    // first match is taken whatever its version, and ties keep the one met first
                    // in HashMap order; for example, versions 5, 9, 9 give the first 9 seen. An
                    // empty packageName returns null.
                    if (latestInfo == null || latestVer < ver) {
                        latestInfo = downloadInfo;
                        latestVer = ver;
                    }
                }
            }
        }

        return latestInfo;
    }

    /**
     * 根据下载地址获资源信息
     *
     * @param downloadUrl 下载地址
     * @return 资源信息
     */
    @Override
    public QHDownloadResInfo getByDownloadUrl(String downloadUrl) {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java not main thread 3");
        QHDownloadResInfo latestInfo = null;

        for (Iterator<Map.Entry<String, QHDownloadResInfo>> i = downloadInfos
                .entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, QHDownloadResInfo> e = i.next();
            QHDownloadResInfo downloadInfo = e.getValue();
            // Returns the first record in HashMap order whose URL matches ignoring case, or null
            // when none does.
            if (downloadInfo.downloadUrl.equalsIgnoreCase(downloadUrl)) {
                latestInfo = downloadInfo;
                break;
            }
        }
        return latestInfo;
    }

    @Override
    public QHDownloadResInfo getByIdAndVersion(String resId, int version) {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java not main thread 4");
        // The key is resId followed by the version as text, so "abc" and 12 give "abc12"; it finds
        // only a record whose downloadId equals that string.
        return downloadInfos.get(resId + version);
    }

    /**
     * 根据Template实体，创建资源信息，并放入列表
     */
    @Override
    public QHDownloadResInfo createDownloadInfo(TemplateData template) {
        QHDownloadResInfo info = buildDownloadInfo(template);
        if (LogUtils.isEnable()) {
            if (info.resType == 1) {
            }
        }
        return info;
    }

    /**
     * Adds the record only when its downloadId is new. For an existing id the new object is
     * returned but not stored and no event is sent, so the caller may hold an object other than
     * the map's record.
     */
    private QHDownloadResInfo buildDownloadInfo(TemplateData template) {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java newDownloadInfo 3");

        QHDownloadResInfo info = new QHDownloadResInfo(template);
        if (info.firstDownloadTime == 0) {
            // Offsets the timestamp in seconds by the map size so successive new records get
            // different first-download times; for example, at 1,000 seconds with 3 records the new
            // one gets 1,003.
            info.firstDownloadTime = TimeUtils.currentTimeSecends() + getAllDownloadInfos().size();
        }
        if (!downloadInfos.containsKey(info.downloadId)) {
            downloadInfos.put(info.downloadId, info);
            // ADD events carry the package name, not the download id.
            dispatcher.dispatch(ACTION_ADD, info.resPackageName);
        }
        return info;
    }

    /**
     * 根据下载ID，删除下载任务
     *
     * @param downloadId 下载ID
     */
    @Override
    public void deleteDownloadInfo(String downloadId) {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java newDownloadInfo 4");
        if (downloadInfos.containsKey(downloadId)) {
            // REMOVE is sent before the entry goes, so listeners can still read the record during
            // onChanged; only the map changes here, not the database.
            dispatcher.dispatch(ACTION_REMOVE, downloadId);
        }
        LogUtils.d(TAG, "deleteDownloadInfo " + downloadId);
        downloadInfos.remove(downloadId);
    }


    @Override
    public QHDownloadResInfo saveDownloadInfo(QHDownloadResInfo dlInfo) {
        if (LogUtils.isEnable()) {
            PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java newDownloadInfo 5");
        }
        if (dlInfo != null) {
            // Only ids already in the map are saved; an unknown id returns null and nothing is
            // written.
            QHDownloadResInfo existInfo = DownloadInfoManager.getInstance().getDownloadInfo(dlInfo.downloadId);
            if (existInfo != null) {
                // Compared before setVales overwrites the kept record: a change of total size, URL
                // or MD5 forces a fresh insert, for example total bytes going from 1,000 to 2,000.
                // A null kept URL or MD5 skips that test.
                boolean force = existInfo.mTotalBytes != dlInfo.mTotalBytes
                        || existInfo.downloadUrl != null && existInfo.downloadUrl.compareToIgnoreCase(dlInfo.downloadUrl) != 0
                        || existInfo.fileMd5 != null && existInfo.fileMd5.compareToIgnoreCase(dlInfo.fileMd5) != 0;
                existInfo.setVales(dlInfo, false);
                persistInfo(existInfo, force);
                return existInfo;
            } else {
                if (LogUtils.isEnable()) {
                }
            }
        }
        return null;
    }

    /**
     * 单独更新下载项到数据库
     *
     * @param downloadInfo 下载项
     */
    @Override
    public void updateDownloadInfo2(QHDownloadResInfo downloadInfo) {
        // Writes straight to the database, bypassing the map and persistInfo's choice of
        // operation.
        DownloadResDB.getInstance().updateDownloadInfo(downloadInfo);
    }

    /**
     * Forced changes insert; a canceled record's row is deleted; queued or running records are
     * inserted only until hasSave2Db is set; all other states update the row.
     */
    private void persistInfo(QHDownloadResInfo existInfo, boolean force) {
        if (force) {
            if (LogUtils.isEnable()) {
                LogUtils.d(TAG, "SaveDownloadInfo force true insert to db " + existInfo.mTotalBytes + ' ' + existInfo.downloadUrl);
            }
            DownloadResDB.getInstance().insert(existInfo);
        } else {
            if (existInfo.mStatus == DownloadConsts.STATUS_CANCELED) {
                DownloadResDB.getInstance().delete(existInfo.downloadId, existInfo.savePath);
            } else if (existInfo.mStatus == DownloadConsts.STATUS_QUEUED || existInfo.mStatus == DownloadConsts.STATUS_RUNNING) {
                if (!existInfo.hasSave2Db) {
                    if (!TextUtils.isEmpty(existInfo.savePath)) {
                        // hasSave2Db is set only once savePath is known, so a queued record
                        // without a path is inserted again on each save until it gets one.
                        existInfo.hasSave2Db = true;
                    }
                    LogUtils.d(TAG, "SaveDownloadInfo first time insert to db " + existInfo.mTotalBytes + " " + existInfo.downloadUrl);
                    DownloadResDB.getInstance().insert(existInfo);
                }
            } else {
                LogUtils.d(TAG, "DownloadResDB.getInstance().updateDownloadInfo " + existInfo.mStatus + " " + existInfo.downloadId);
                LogUtils.d(TAG, "SaveDownloadInfo update to db " + existInfo.mTotalBytes + " " + existInfo.downloadUrl);
                DownloadResDB.getInstance().updateDownloadInfo(existInfo);
            }
        }
    }

    private void loadFromDb() {
        ComponentFactory.download.taskRunner.postTask(new Runnable() {
            @Override
            public void run() {
                // The result comes back through onLoadDbFinish, which asserts the UI thread.
                DownloadResDB.getInstance().loadAll(DownloadInfoManager.this);
            }
        });
    }

    /**
     * Removes records of this app's own package whose version is installed, from the given map and
     * from the database. Matches are collected during the scan and removed afterwards, so the map
     * is not changed while it is iterated; the collected objects carry only id and save path.
     */
    private void deleteSelfUpdateRecords(Map<String, QHDownloadResInfo> downloadInfos) {
        List<QHDownloadResInfo> mList;
        mList = new ArrayList<QHDownloadResInfo>();
        Iterator<Map.Entry<String, QHDownloadResInfo>> iterator = downloadInfos
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, QHDownloadResInfo> entry = iterator.next();
            QHDownloadResInfo downloadInfo = entry.getValue();
            if (downloadInfo != null
                    && !TextUtils.isEmpty(downloadInfo.resPackageName)
                    && downloadInfo.resPackageName
                    .equalsIgnoreCase(AppEnv.packageName)) {
                LogUtils.d(TAG, "delSelfUpdateRecord x 1");
                try {
                    if (ComponentFactory.packageHelper.isVersionInstalled(AppEnv.packageName, downloadInfo.versionCode)) {
                        QHDownloadResInfo info=new QHDownloadResInfo();
                        info.downloadId=downloadInfo.downloadId;
                        info.savePath=downloadInfo.savePath;
                        mList.add(info);
                    }
                } catch (NumberFormatException e) {
                    CrashHandler.getInstance().tryCatch(e, " delSelfUpdateRecord ");
                    e.getStackTrace();
                }
            }
        }
        for (int i = 0; i < mList.size(); i++) {
            downloadInfos.remove((mList.get(i)).downloadId);
            LogUtils.d(TAG, "delSelfUpdateRecord 2 " + mList.get(i));
            DownloadResDB.getInstance().delete(mList.get(i).downloadId, mList.get(i).savePath);
        }
        if (queried
                && LogUtils.isEnable()) {
        }
    }

    public interface DownloadInfoListener {
        /**
         * The key is the package name for ACTION_ADD, the download id for ACTION_REMOVE and null
         * for ACTION_NONE.
         */
        void onChanged(int action, String key);
    }

    /**
     * Keeps listeners in the order they were added, without duplicates, and calls them
     * synchronously on the dispatching thread.
     */
    public class ListenerDispatcher {
        final List<DownloadInfoListener> listeners = new ArrayList<DownloadInfoListener>();
        /**
         * True when the last dispatch found no listeners, so flushListeners knows an event went
         * unheard.
         */
        private boolean ready = false;

        public void addListener(DownloadInfoListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(DownloadInfoListener listener) {
            listeners.remove(listener);
        }

        public boolean isReady() {
            return ready;
        }

        /**
         * With no listeners the event is dropped and ready is set; with any listener ready is
         * cleared. For example, an ADD before any listener sets ready, and flushListeners after a
         * listener joins sends one ACTION_NONE and clears it.
         */
        public void dispatch(int action, String key) {
            if (listeners.isEmpty()) {
                ready = true;
            } else {
                ready = false;
                for (DownloadInfoListener l : listeners) {
                    l.onChanged(action, key);
                }
            }
        }
    }

    public void addListener(DownloadInfoListener listener) {
        dispatcher.addListener(listener);
    }

    public void removeListener(DownloadInfoListener listener) {
        dispatcher.removeListener(listener);
    }

    @Override
    public void addObserver(DownloadInfoLoadObserver observer) {
        // There is no duplicate check, so an observer added twice is notified twice.
        observers.add(observer);
    }

    @Override
    public void removeObserver(DownloadInfoLoadObserver observer) {
        observers.remove(observer);
    }

    /**
     * 之前分发时没有监听器的话，重新通知一次
     */
    public void flushListeners() {
        if (dispatcher.isReady()) {
            // Listeners get ACTION_NONE with a null key, not the missed event, so they learn only
            // that the data changed.
            dispatcher.dispatch(ACTION_NONE, null);
        }
    }

    @Override
    public void onLoadDbFinish(HashMap<String, QHDownloadResInfo> data) {
        PredicateUtils.safeCheckUIThread("DownloadInfoMrg.java newDownloadInfo 6");
        // The loaded data is added to the records created before the load; for an id that both
        // hold, the loaded record wins.
        HashMap<String, QHDownloadResInfo> loaded = new HashMap<String, QHDownloadResInfo>(downloadInfos);
        loaded.putAll(data);
        // The field gets a new map instead of being mutated, so views from earlier
        // getAllDownloadInfos calls still show the old map.
        downloadInfos = loaded;
        LogUtils.d(TAG, "onLoadDbFinish " + downloadInfos.size());
        // Runs before dbLoaded is set and observers are told. Observers receive the map after the
        // self-update records are removed.
        deleteSelfUpdateRecords(downloadInfos);
        dbLoaded = true;
        notifyDataLoaded(downloadInfos);
        if (LogUtils.isEnable()) {
            backupDatabase();
        }
    }

    private void notifyDataLoaded(HashMap<String, QHDownloadResInfo> data) {
        // All observers share one copy, so a change one observer makes to it reaches the others
        // but never this manager's map.
        HashMap<String, QHDownloadResInfo> copy = new HashMap<String, QHDownloadResInfo>(data);
        for (DownloadInfoLoadObserver observer : observers)
            observer.onDownloadInfoLoaded(copy);
    }

    private void backupDatabase() {
        // The source is download.db in the app's database directory; the copy goes to the log path
        // under the same name.
        String src = ContextUtils.getApplicationContext().getDatabasePath("download.db").getAbsolutePath();
        String dst = LogUtils.getLogPath() + "/download.db";
        FileUtils.copyFile(new File(src), new File(dst));
    }
}
