/*
 * Extends the engine's DownloadResInfo with the store's own data about one download, and moves
 * that record three ways: between processes through writeToParcel and readFromParcel, into
 * download.db rows through composeValue, and back out through queryData. setVales copies one
 * record onto another by writing it to a Parcel and reading it back, so the Parcel layout also
 * serves as the copy. A new field needs the same slot in both writeToParcel and readFromParcel. If
 * it must outlive the process, it also needs a key in composeValue, a read in queryData and a
 * column in the table. Fields such as callFrom, installLogValues, pauseBy, dataNetDlgType,
 * mDownloadTimes and the boolean flags travel only in the Parcel and come back from the database
 * as their initial values.
 */
package com.qihoo.download.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norretro.modulation.template.data.TemplateData;
import com.product.info.base.GroupDownloadInfo;
import com.product.info.download.DownloadTemplateData;
import com.qihoo.utils.ApkUtils;

/**
 * One download record of the app: the engine's DownloadResInfo plus what the store keeps about
 * the resource. It crosses to the download process by value (Parcelable) and is stored in
 * download.db, one column per persistent field (composeValue / queryData).
 */
public class QHDownloadResInfo extends DownloadResInfo implements Parcelable {

    public String downloadId;
    public String resName;
    public String resPackageName;
    public String versionName;
    public String fileMd5;
    public String signMd5;
    public String serverId;
    public String downloadFrom;
    public String callFrom;
    public String iconUrl;
    /** Patch URL of a diff update; empty for a whole download. */
    public String diffUrl;
    public String installLogValues;

    public int resType = 1;
    public int versionCode;
    public int notVisible;
    public int needShowInDownloadList = 1;
    public int needCheckAfterDownload;
    public int dataNetDlgType;
    public int autoInstall = 1;
    public int onlySilentInstall;
    public int installStatus;
    public int pauseBy = -1;
    public int pauseByUser = -1;
    public int mErrorCode;
    public int gameType;

    public long firstDownloadTime;
    public long wholeApkSize;

    public boolean reDownload;
    public boolean hasSave2Db;
    public boolean canUseDataNet = true;
    public boolean isUpdateSilentTask;

    public GroupDownloadInfo.Group groutDownloadInfo;

    public QHDownloadResInfo() {
        // -2 is STATUS_RESET, which isStatusCompleted and isDownloadError both exclude, so a new
        // record counts as neither finished nor failed.
        mStatus = -2;
    }

    /** A record from the download that the template data carries, shown where it came from. */
    public QHDownloadResInfo(TemplateData data) {
        this();
        // The carried record is copied together with its hasSave2Db flag, because withDbFlag is
        // true.
        if (data instanceof DownloadTemplateData) {
            setVales(((DownloadTemplateData) data).info, true);
        }
        // This runs after the copy so that the template's source replaces any downloadFrom taken
        // from the carried record; if the two steps were swapped, the copy would overwrite it.
        if (data != null && data.source != null) {
            downloadFrom = data.source;
        }
    }

    public void checkApkData() {
        // With no id, the URL becomes the id. That id is the primary key in download.db, so two
        // such records for the same URL end up as one row.
        if (TextUtils.isEmpty(downloadId)) {
            downloadId = downloadUrl;
        }
        if (TextUtils.isEmpty(savePath)) {
            savePath = com.android.downloader.core.DownloadPath.getSavePath(this);
        }
    }

    @Override
    public String getRealDownloadUrl() {
        // A diff update fetches the patch at diffUrl, while downloadUrl keeps the whole-file
        // address; after resetDiffInfo clears diffUrl, this returns downloadUrl again.
        return isDiffUpdate() ? diffUrl : downloadUrl;
    }

    public boolean isDiffUpdate() {
        return !TextUtils.isEmpty(diffUrl);
    }

    public void resetDiffInfo() {
        diffUrl = null;
        wholeApkSize = 0;
    }

    public boolean isGroupDownload() {
        // A null group, a null subTasks list and an empty list all give false.
        return groutDownloadInfo != null && groutDownloadInfo.subTasks != null && groutDownloadInfo.subTasks.size() > 0;
    }

    public boolean canPause() {
        // Only statuses 190, 191 and 192 (queued, pending, running) can be paused; a paused or
        // finished record returns false.
        return DownloadConsts.isStatusDownloading(mStatus);
    }

    public boolean isGameType() {
        return gameType != 0;
    }

    public int getProgress() {
        // An unknown or zero total gives 0 and avoids dividing by zero.
        if (mTotalBytes <= 0) {
            return 0;
        }
        // For 512 of 2048 bytes the result is 51200 / 2048 = 25. Current bytes above the total are
        // capped at 100.
        return (int) Math.min(100, mCurrentBytes * 100 / mTotalBytes);
    }

    public void setInstallLogValues(String values) {
        installLogValues = values;
    }

    public boolean versionCodeValid() {
        // Only resType 1 has its versionCode checked; every other type passes.
        return resType != 1 || ApkUtils.isVerValid(versionCode);
    }

    /**
     * Copies every field of src; withDbFlag also copies whether the record is in the database.
     */
    public void setVales(QHDownloadResInfo src, boolean withDbFlag) {
        Parcel p = Parcel.obtain();
        // readFromParcel overwrites hasSave2Db, so the current value is kept here and put back
        // below when withDbFlag is false.
        boolean saved = hasSave2Db;
        try {
            src.writeToParcel(p, 0);
            p.setDataPosition(0);
            // mTaskID and the control value are not in the Parcel, so they keep this record's own
            // values rather than src's.
            readFromParcel(p);
        } finally {
            // The Parcel is recycled even if writing or reading throws.
            p.recycle();
        }
        if (!withDbFlag) {
            hasSave2Db = saved;
        }
    }

    public static boolean isShowInDownloadList(QHDownloadResInfo info) {
        // A null record, needShowInDownloadList 0 or notVisible above 0 hides it; the defaults (1
        // and 0) show it.
        return info != null && info.needShowInDownloadList != 0 && info.notVisible <= 0;
    }

    public static boolean canResInfoAsApk(QHDownloadResInfo info) {
        // The record counts as an APK when resType is 1 or 8, or when its save path ends in ".apk"
        // (the check is case-sensitive).
        return info != null && (info.resType == 1 || info.resType == 8
                || (info.savePath != null && info.savePath.endsWith(".apk")));
    }

    public static ContentValues composeValue(QHDownloadResInfo info) {
        // Each key matches a column that DownloadProvider creates; a key with no column makes the
        // insert or update fail.
        ContentValues v = new ContentValues();
        // The record's downloadId is stored under the column "id", the table's primary key.
        v.put("id", info.downloadId);
        v.put("downloadUrl", info.downloadUrl);
        v.put("savePath", info.savePath);
        v.put("mStatus", info.mStatus);
        v.put("mCurrentBytes", info.mCurrentBytes);
        v.put("mTotalBytes", info.mTotalBytes);
        v.put("mResSize", info.mResSize);
        v.put("resName", info.resName);
        v.put("resPackageName", info.resPackageName);
        v.put("versionCode", info.versionCode);
        v.put("versionName", info.versionName);
        v.put("resType", info.resType);
        v.put("serverId", info.serverId);
        v.put("fileMd5", info.fileMd5);
        v.put("signMd5", info.signMd5);
        v.put("iconUrl", info.iconUrl);
        v.put("needCheckAfterDownload", info.needCheckAfterDownload);
        v.put("notVisible", info.notVisible);
        v.put("needShowInDownloadList", info.needShowInDownloadList);
        v.put("firstDownloadTime", info.firstDownloadTime);
        v.put("pauseByUser", info.pauseByUser);
        v.put("installStatus", info.installStatus);
        v.put("diffUrl", info.diffUrl);
        v.put("wholeApkSize", info.wholeApkSize);
        // The group is stored as JSON, or as NULL when the record has none.
        v.put("groupInfo", info.groutDownloadInfo == null ? null : info.groutDownloadInfo.toJson());
        v.put("autoInstall", info.autoInstall);
        v.put("downloadFrom", info.downloadFrom);
        v.put("mErrorCode", info.mErrorCode);
        v.put("gameType", info.gameType);
        return v;
    }

    public static QHDownloadResInfo queryData(Cursor c) {
        // Fields that have no column keep their initial values here: hasSave2Db is false even
        // though this row came from the database, pauseBy is -1 and canUseDataNet is true.
        QHDownloadResInfo info = new QHDownloadResInfo();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
        // the query must include every column, for example with a null projection.
        info.downloadId = c.getString(c.getColumnIndexOrThrow("id"));
        info.downloadUrl = c.getString(c.getColumnIndexOrThrow("downloadUrl"));
        info.savePath = c.getString(c.getColumnIndexOrThrow("savePath"));
        info.mStatus = c.getInt(c.getColumnIndexOrThrow("mStatus"));
        info.mCurrentBytes = c.getLong(c.getColumnIndexOrThrow("mCurrentBytes"));
        info.mTotalBytes = c.getLong(c.getColumnIndexOrThrow("mTotalBytes"));
        info.mResSize = c.getLong(c.getColumnIndexOrThrow("mResSize"));
        info.resName = c.getString(c.getColumnIndexOrThrow("resName"));
        info.resPackageName = c.getString(c.getColumnIndexOrThrow("resPackageName"));
        info.versionCode = c.getInt(c.getColumnIndexOrThrow("versionCode"));
        info.versionName = c.getString(c.getColumnIndexOrThrow("versionName"));
        info.resType = c.getInt(c.getColumnIndexOrThrow("resType"));
        info.serverId = c.getString(c.getColumnIndexOrThrow("serverId"));
        info.fileMd5 = c.getString(c.getColumnIndexOrThrow("fileMd5"));
        info.signMd5 = c.getString(c.getColumnIndexOrThrow("signMd5"));
        info.iconUrl = c.getString(c.getColumnIndexOrThrow("iconUrl"));
        info.needCheckAfterDownload = c.getInt(c.getColumnIndexOrThrow("needCheckAfterDownload"));
        info.notVisible = c.getInt(c.getColumnIndexOrThrow("notVisible"));
        info.needShowInDownloadList = c.getInt(c.getColumnIndexOrThrow("needShowInDownloadList"));
        info.firstDownloadTime = c.getLong(c.getColumnIndexOrThrow("firstDownloadTime"));
        info.pauseByUser = c.getInt(c.getColumnIndexOrThrow("pauseByUser"));
        info.installStatus = c.getInt(c.getColumnIndexOrThrow("installStatus"));
        info.diffUrl = c.getString(c.getColumnIndexOrThrow("diffUrl"));
        info.wholeApkSize = c.getLong(c.getColumnIndexOrThrow("wholeApkSize"));
        // The group is rebuilt from its stored JSON text by GroupDownloadInfo.Group.fromJson.
        info.groutDownloadInfo = GroupDownloadInfo.Group.fromJson(c.getString(c.getColumnIndexOrThrow("groupInfo")));
        info.autoInstall = c.getInt(c.getColumnIndexOrThrow("autoInstall"));
        info.downloadFrom = c.getString(c.getColumnIndexOrThrow("downloadFrom"));
        info.mErrorCode = c.getInt(c.getColumnIndexOrThrow("mErrorCode"));
        info.gameType = c.getInt(c.getColumnIndexOrThrow("gameType"));
        return info;
    }

    protected QHDownloadResInfo(Parcel in) {
        // Field initialisers run first, so mTaskID stays -1 and the control stays CONTROL_RUN;
        // every parceled field is then replaced by readFromParcel.
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Reads must follow the exact order of writeToParcel: 14 strings, 15 ints, 6 longs, 4
        // booleans as ints, then the group JSON. Any mismatch shifts every later field.
        downloadId = in.readString();
        downloadUrl = in.readString();
        savePath = in.readString();
        resName = in.readString();
        resPackageName = in.readString();
        versionName = in.readString();
        fileMd5 = in.readString();
        signMd5 = in.readString();
        serverId = in.readString();
        downloadFrom = in.readString();
        callFrom = in.readString();
        iconUrl = in.readString();
        diffUrl = in.readString();
        installLogValues = in.readString();
        mStatus = in.readInt();
        mDownloadTimes = in.readInt();
        resType = in.readInt();
        versionCode = in.readInt();
        notVisible = in.readInt();
        needShowInDownloadList = in.readInt();
        needCheckAfterDownload = in.readInt();
        dataNetDlgType = in.readInt();
        autoInstall = in.readInt();
        onlySilentInstall = in.readInt();
        installStatus = in.readInt();
        pauseBy = in.readInt();
        pauseByUser = in.readInt();
        mErrorCode = in.readInt();
        gameType = in.readInt();
        mCurrentBytes = in.readLong();
        mTotalBytes = in.readLong();
        mResSize = in.readLong();
        mP2PDownloadLen = in.readLong();
        firstDownloadTime = in.readLong();
        wholeApkSize = in.readLong();
        reDownload = in.readInt() != 0;
        hasSave2Db = in.readInt() != 0;
        canUseDataNet = in.readInt() != 0;
        isUpdateSilentTask = in.readInt() != 0;
        // The group comes back as a new object built from JSON, so it is not shared with the
        // sender's record.
        groutDownloadInfo = GroupDownloadInfo.Group.fromJson(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(downloadId);
        dest.writeString(downloadUrl);
        dest.writeString(savePath);
        dest.writeString(resName);
        dest.writeString(resPackageName);
        dest.writeString(versionName);
        dest.writeString(fileMd5);
        dest.writeString(signMd5);
        dest.writeString(serverId);
        dest.writeString(downloadFrom);
        dest.writeString(callFrom);
        dest.writeString(iconUrl);
        dest.writeString(diffUrl);
        dest.writeString(installLogValues);
        dest.writeInt(mStatus);
        dest.writeInt(mDownloadTimes);
        dest.writeInt(resType);
        dest.writeInt(versionCode);
        dest.writeInt(notVisible);
        dest.writeInt(needShowInDownloadList);
        dest.writeInt(needCheckAfterDownload);
        dest.writeInt(dataNetDlgType);
        dest.writeInt(autoInstall);
        dest.writeInt(onlySilentInstall);
        dest.writeInt(installStatus);
        dest.writeInt(pauseBy);
        dest.writeInt(pauseByUser);
        dest.writeInt(mErrorCode);
        dest.writeInt(gameType);
        dest.writeLong(mCurrentBytes);
        dest.writeLong(mTotalBytes);
        dest.writeLong(mResSize);
        dest.writeLong(mP2PDownloadLen);
        dest.writeLong(firstDownloadTime);
        dest.writeLong(wholeApkSize);
        dest.writeInt(reDownload ? 1 : 0);
        dest.writeInt(hasSave2Db ? 1 : 0);
        dest.writeInt(canUseDataNet ? 1 : 0);
        dest.writeInt(isUpdateSilentTask ? 1 : 0);
        // The group goes last, as JSON text, or null when there is none.
        dest.writeString(groutDownloadInfo == null ? null : groutDownloadInfo.toJson());
    }

    @Override
    public int describeContents() {
        // The record holds no file descriptors.
        return 0;
    }

    public static final Creator<QHDownloadResInfo> CREATOR = new Creator<QHDownloadResInfo>() {
        @Override
        public QHDownloadResInfo createFromParcel(Parcel in) {
            // Parcel calls this on the receiving side to rebuild the record through the protected
            // constructor.
            return new QHDownloadResInfo(in);
        }

        @Override
        public QHDownloadResInfo[] newArray(int size) {
            return new QHDownloadResInfo[size];
        }
    };
}
