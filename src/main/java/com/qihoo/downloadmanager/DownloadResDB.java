/*
 * Loads, inserts, updates and deletes download task rows through a DownloadProvider, for a single
 * shared instance that initialize must set up before any write. loadAll reads every row on the
 * calling thread, fixes up progress and status from the files on disk, and drops rows that fail
 * the checks. It then keeps only the highest versionCode per package and hands the surviving map
 * to a callback on the main handler. Every write, including the deletes that loadAll triggers, is
 * posted to the LooperThread given to initialize, so these writes run in posting order off the
 * caller's thread.
 */
package com.qihoo.downloadmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.install.manager.InstallFileVerifier;
import com.product.info.consts.Consts;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.download.provider.DownloadProvider;
import com.qihoo.invalidtask.InvalidTask;
import com.qihoo.p2pdownload.P2pEngine;
import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.ConvertUtils;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.TimeUtils;
import com.qihoo.utils.crash.CrashHandler;
import com.qihoo.utils.thread.LooperThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: DownloadResDB
 * @Description: 下载任务数据库管理类，处理增删改查，直接调用DownloadProvider
 */
public class DownloadResDB {
    private static final String TAG = "DownloadResDB";
    private static final DownloadResDB instance = new DownloadResDB();
    private Context mContext;
    private LooperThread looperThread;
    /**
     * Counts RUNNING progress updates and wraps back to 0 at 10; any call that does write resets
     * it to 0.
     */
    private int mTimes = 0; // 更新下载进度使用，不是每次更新都更新数据库中的进度
    DownloadProvider downloadProvider = new DownloadProvider();

    private DownloadResDB() {
    }

    public static DownloadResDB getInstance() {
        return instance;
    }

    /**
     * Must run before insert, updateDownloadInfo or delete, since those post to looperThread;
     * loadAll also calls delete.
     */
    public void initialize(Context context, LooperThread looperThread) {
        mContext = context;
        this.looperThread = looperThread;
    }

    /**
     * @Title: loadAll
     * @Description: 从数据库中加载所有已完成和未完成的任务
     */
    public void loadAll(final LoadDownloadDbFinish loadDownloadDbFinish) {
        LogUtils.d(TAG, "loadAll begin");
        // Called on every load, before the query.
        downloadProvider.onCreate();

        // This list is mutated below and written back only if its size changed.
        List<String> invalidTasks = InvalidTask.getInvalidTask();
        int invalidSize = invalidTasks.size();
        final HashMap<String, QHDownloadResInfo> mapUniqVals = new HashMap<String, QHDownloadResInfo>();
        Map<String, String> mapRemoveDb = new HashMap<String, String>();

        Cursor c = null;
        try {
            c = downloadProvider.query(null, null, null, null);
            // An empty table, or a null cursor, skips straight to the callback with an empty map.
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    QHDownloadResInfo taskInfo = QHDownloadResInfo.queryData(c);

                    //文件存在且校验通过视为完成处理
                    if (FileUtils.IsFileExist(taskInfo.savePath) && !taskInfo.isGroupDownload()) {
                        if (InstallFileVerifier.isFileComplete(taskInfo.savePath, taskInfo.mTotalBytes)) {
                            taskInfo.mStatus = DownloadConsts.STATUS_SUCCESS;
                            taskInfo.mCurrentBytes = taskInfo.mTotalBytes;
                        }
                    }

                    //未完成的任务判断.temp文件，大于总大小则删除temp,否则从中加载下载大小
                    if (taskInfo.mStatus != DownloadConsts.STATUS_SUCCESS
                            && !TextUtils.isEmpty(taskInfo.savePath)) {
                        // Example: with mTotalBytes 100, a 120-byte temp file is deleted and
                        // progress restarts at 0. A 40-byte temp file with stored progress 0 sets
                        // mCurrentBytes to 40, while a non-zero stored progress is kept.
                        long tempLength = FileUtils.getFileLen(taskInfo.savePath + ".temp");
                        if (tempLength > taskInfo.mTotalBytes) {
                            P2pEngine.deleteTempFiles(taskInfo.savePath);
                            taskInfo.mCurrentBytes = 0;
                        } else {
                            if (taskInfo.mCurrentBytes == 0) {
                                taskInfo.mCurrentBytes = tempLength;
                            }
                        }
                    }

                    LogUtils.d(TAG, "loadAll " + taskInfo.resName + " " + taskInfo.savePath);

                    //启动时将未结束的运行状态置为暂停
                    if (taskInfo.mStatus == DownloadConsts.STATUS_RUNNING
                            || taskInfo.mStatus == DownloadConsts.STATUS_QUEUED
                            || taskInfo.mStatus == DownloadConsts.STATUS_PENDING) {
                        taskInfo.mStatus = DownloadConsts.STATUS_PAUSED;
                        taskInfo.pauseByUser = 0;
                    }

                    //完整性校验
                    if (taskInfo.needCheckAfterDownload != 0 && TextUtils.isEmpty(taskInfo.fileMd5) && TextUtils.isEmpty(taskInfo.signMd5)) {
                        LogUtils.e(TAG, "loadAll md5 invalid");
                        if (LogUtils.isEnable()) {
                            throw new RuntimeException("downloadresdb.java loadall md5 null " + taskInfo.resName, new RuntimeException());
                        }
                        //启动时做md5校验，防止脏数据，字段为空就删除res和任务
                        mapRemoveDb.put(taskInfo.downloadId, taskInfo.savePath);
                        // Each early continue must advance the cursor itself, or the loop would
                        // re-read the same row forever.
                        c.moveToNext();
                        continue;
                    }

                    //任务有效性判断
                    if (!isValidTask(taskInfo, invalidTasks)) {
                        LogUtils.e(TAG, "loadAll downloadUrl invalid " + taskInfo.resName + " " + taskInfo.savePath + " " + taskInfo.downloadUrl);
                        mapRemoveDb.put(taskInfo.downloadId, taskInfo.savePath);
                        // Once the task is queued for deletion, its id no longer needs to stay in
                        // the invalid list.
                        invalidTasks.remove(taskInfo.downloadId);
                        c.moveToNext();
                        continue;
                    }

                    LogUtils.d(TAG, "loadAll " + mapUniqVals.size() + " mTotalBytes: " + taskInfo.mTotalBytes + " mCurrentBytes: " + taskInfo.mCurrentBytes
                            + " mStatus: " + taskInfo.mStatus + " id: " + taskInfo.downloadId + " " + taskInfo.resPackageName + " " + taskInfo.resName);
                    // Marks that the row exists, as distinct from tasks created in memory only.
                    taskInfo.hasSave2Db = true;
                    mapUniqVals.put(taskInfo.downloadId, taskInfo);
                    c.moveToNext();
                }
            }
        } catch (SQLiteDatabaseCorruptException e) {
            CrashHandler.getInstance().tryCatch(e, "DownloadResDB.loadAll");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        if (invalidTasks.size() != invalidSize) {
            InvalidTask.saveInvalidTask(invalidTasks);
        }

        LogUtils.d(TAG, "loadAll end");

        //删除非法任务
        for (Map.Entry<String, String> entry : mapRemoveDb.entrySet()) {
            delete(entry.getKey(), entry.getValue());
        }

        //删除多版本
        final HashMap<String, QHDownloadResInfo> mapUniqVals1 = delOtherVersionCode(mapUniqVals);
        //判断所有任务serverid不能为空
        if (LogUtils.isEnable()) {
            for (Map.Entry<String, QHDownloadResInfo> entry : mapUniqVals1.entrySet()) {
                PredicateUtils.safeCheck(!TextUtils.isEmpty(entry.getValue().serverId));
            }
        }

        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadDownloadDbFinish.onLoadDbFinish(mapUniqVals1);
            }
        });
    }

    /**
     * Example: package p with ids A (versionCode 5) and B (versionCode 7): the first pass records
     * B, the second keeps B and deletes A. Two entries with the same highest versionCode are both
     * kept. Entries whose resType is not 1 pass through untouched.
     */
    private HashMap<String, QHDownloadResInfo> delOtherVersionCode(final HashMap<String, QHDownloadResInfo> infos) {
        HashMap<String, QHDownloadResInfo> maxVerisonCode = new HashMap<String, QHDownloadResInfo>();

        for (Map.Entry<String, QHDownloadResInfo> entry : infos.entrySet()) {
            if (entry != null && entry.getKey() != null && entry.getValue() != null && !TextUtils.isEmpty(entry.getValue().resPackageName)) {
                if (entry.getValue().resType == 1) {
                    QHDownloadResInfo info = maxVerisonCode.get(entry.getValue().resPackageName);
                    if (info == null) {
                        maxVerisonCode.put(entry.getValue().resPackageName, entry.getValue());
                    } else {
                        if (entry.getValue().versionCode > info.versionCode) {
                            maxVerisonCode.put(entry.getValue().resPackageName, entry.getValue());//覆盖
                        }
                    }
                }
            }
        }

        HashMap<String, QHDownloadResInfo> retInfos = new HashMap<String, QHDownloadResInfo>();

        for (Map.Entry<String, QHDownloadResInfo> entry : infos.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (entry.getValue().resType == 1) {
                // resType 1 entries with an empty package never got into the max map, so they are
                // kept as is.
                if (TextUtils.isEmpty(entry.getValue().resPackageName)) {
                    retInfos.put(entry.getKey(), entry.getValue());
                } else {
                    QHDownloadResInfo info = maxVerisonCode.get(entry.getValue().resPackageName);
                    if (info != null && info.versionCode == entry.getValue().versionCode) {
                        retInfos.put(entry.getKey(), entry.getValue());
                    } else {
                        delete(entry.getValue().downloadId, entry.getValue().savePath);
                    }
                }
            } else {
                retInfos.put(entry.getKey(), entry.getValue());//其他类型不校验
            }
        }
        return retInfos;
    }

    private boolean isValidResType(int resType) {
        // Only 1 to 6, 8 and 100 are accepted; for example 7 or 0 returns false.
        return (resType >= 1 && resType <= 6) || resType == 8 || resType == 100;
    }

    /**
     * @Title: isValidTask
     * @Description: 判断下载任务是否合法
     */
    private boolean isValidTask(QHDownloadResInfo task, List<String> invalidTasks) {
        // Any missing id, URL or server id, a server id that converts to 0, an invalid version
        // code, a type-1 task without a package, a patch-file URL or an unknown type rejects the
        // task.
        if (TextUtils.isEmpty(task.downloadUrl)
                || TextUtils.isEmpty(task.downloadId)
                || TextUtils.isEmpty(task.serverId)
                || ConvertUtils.string2Int(task.serverId) == 0
                || !task.versionCodeValid()
                || (task.resType == 1 && TextUtils.isEmpty(task.resPackageName))
                || Consts.isPatchFile(task.downloadUrl)
                || !isValidResType(task.resType)
                ) {
            return false;
        }

        //移除没安装的差量任务
        if (task.isDiffUpdate() && (TextUtils.isEmpty(task.resPackageName) || !ApkUtils.isApkInstalled(ContextUtils.getApplicationContext(), task.resPackageName) || task.wholeApkSize == 0)) {
            LogUtils.d(TAG, "isValidTask " + task.resPackageName + " " + ApkUtils.isApkInstalled(ContextUtils.getApplicationContext(), task.resPackageName));

            task.resetDiffInfo();
            task.mStatus = -2;
            FileUtils.deleteFile(task.savePath);
            return false;
        }

        if (invalidTasks.contains(task.downloadId)) {
            //不可见或插入时间超过24小时则视为无效
            if (TimeUtils.currentTimeSecends() - task.firstDownloadTime < 0) {
                task.firstDownloadTime = task.firstDownloadTime / 1000;
            }
            boolean isBoundDayTime = (TimeUtils.currentTimeSecends() - task.firstDownloadTime > 86400L);
            // A listed task survives only if it is visible and was first downloaded no more than
            // 86400 seconds ago. Tasks that are not on the invalid list skip this age check.
            if (task.notVisible > 0 || isBoundDayTime) {
                return false;
            }
        }

        return true;
    }

    public static ContentValues ComposeReplaceValues(QHDownloadResInfo item) {
        return QHDownloadResInfo.composeValue(item);
    }

    /**
     * Produces the same values as ComposeReplaceValues.
     */
    private ContentValues ComposeUpdateValues(QHDownloadResInfo item) {
        return QHDownloadResInfo.composeValue(item);
    }

    /**
     * @Title: insert
     * @Description: 将需要在下载列表显示的任务写入数据库
     */
    public void insert(final QHDownloadResInfo info) {
        // Tasks that are not shown in the download list are never stored.
        if (info.needShowInDownloadList != 0) {
            looperThread.postTask(new Runnable() {
                public void run() {
                    LogUtils.d(TAG, "insert " + info.downloadId + " " + info.mStatus + " mTotalBytes: " + info.mTotalBytes + " " +
                            info.savePath);

                    ContentValues values = ComposeReplaceValues(info);
                    // An empty URL is still inserted when logging is disabled; with logging
                    // enabled it throws on the looper thread.
                    if (TextUtils.isEmpty(info.downloadUrl) && LogUtils.isEnable()) {
                        throw new RuntimeException("downloadresdb.java insert downloadUrl null ", new RuntimeException());
                    }

                    try {
                        downloadProvider.insert(values);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        CrashHandler.getInstance().tryCatch(e);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        CrashHandler.getInstance().tryCatch(e);
                    }
                }
            });
        }
    }

    /**
     * @Title: updateDownloadInfo
     * @Description: 更新数据库中的下载信息, 下载中状态不更新数据库
     */
    public void updateDownloadInfo(final QHDownloadResInfo info) {
        if (info.needShowInDownloadList != 0) {
            looperThread.postTask(new Runnable() {
                public void run() {
                    // Checked when the task runs, not when it is posted, so a cancel that happens
                    // in between also suppresses the write.
                    if (info.mStatus == DownloadConsts.STATUS_CANCELLING
                            || info.mStatus == DownloadConsts.STATUS_CANCELED) {
                        return;
                    }

                    boolean bUpdateDb = true;

                    // RUNNING progress is never written here; the row is refreshed by the next
                    // non-running status update, and loadAll then rebuilds progress from the temp
                    // file.
                    if (info.mStatus == DownloadConsts.STATUS_RUNNING) {
                        bUpdateDb = false;
                        mTimes++;
                        if (mTimes == 10) {
                            mTimes = 0;
                        }
                    }

                    LogUtils.d(TAG, "updateDownloadInfo bUpdateDb: " + bUpdateDb + " " + info.downloadId + " " + info.mStatus + " " + info.mTotalBytes
                            + " " + info.mCurrentBytes + " " + info.savePath + " " + info.resPackageName + " " + info.versionCode + " " + bUpdateDb);

                    if (bUpdateDb) {
                        mTimes = 0;
                        String whereClause = String.format("%s = ?", "id");
                        try {
                            downloadProvider.update(ComposeUpdateValues(info), whereClause, new String[]{info.downloadId});
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * @Title: delete
     * @Description: 删除数据库中的任务及其temp文件
     */
    public void delete(final String taskId, final String savePath) {
        // The row goes first, then the temp files for savePath, both on the looper thread.
        looperThread.postTask(new Runnable() {
            public void run() {
                String whereClause = String.format("%s = ?", "id");
                downloadProvider.delete(whereClause, new String[]{taskId});

                //直接删除.temp文件
                P2pEngine.deleteTempFiles(savePath);
            }
        });
    }

    public interface LoadDownloadDbFinish {
        public void onLoadDbFinish(HashMap<String, QHDownloadResInfo> infos);
    }
}
