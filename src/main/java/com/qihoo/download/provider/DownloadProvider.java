/*
 * Opens download.db on first use and runs query, insert, update and delete against its single
 * downloads table. Every operation first calls onCreate, so a helper always exists and belongs to
 * the current application context. The table is created at schema version 1, and onUpgrade is
 * empty.
 */
package com.qihoo.download.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.utils.ContextUtils;

/**
 * The download records' table in download.db, used directly by DownloadResDB (not a manifest
 * provider). One row per record, keyed by its download id; columns as QHDownloadResInfo
 * composeValue writes them.
 */
public class DownloadProvider {

    static final String DB_NAME = "download.db";
    static final int DB_VERSION = 1;
    /**
     * The column names in this table must match the keys of QHDownloadResInfo.composeValue and the
     * reads in queryData.
     */
    static final String TABLE = "downloads";

    private SQLiteOpenHelper helper;
    private Context context;

    /** Opens download.db of the current application (again when the application changed). */
    public synchronized boolean onCreate() {
        // The context is compared by reference. When the application context changes, the old
        // helper is closed and a new one is opened for the new context.
        if (helper == null || context != ContextUtils.getApplicationContext()) {
            if (helper != null) {
                helper.close();
            }
            context = ContextUtils.getApplicationContext();
            helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Because id is the primary key, insert with CONFLICT_REPLACE swaps out a
                    // whole row instead of adding a second one.
                    db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, downloadUrl TEXT, savePath TEXT,"
                            + " mStatus INTEGER, mCurrentBytes INTEGER, mTotalBytes INTEGER, mResSize INTEGER,"
                            + " resName TEXT, resPackageName TEXT, versionCode INTEGER, versionName TEXT,"
                            + " resType INTEGER, serverId TEXT, fileMd5 TEXT, signMd5 TEXT, iconUrl TEXT,"
                            + " needCheckAfterDownload INTEGER, notVisible INTEGER, needShowInDownloadList INTEGER,"
                            + " firstDownloadTime INTEGER, pauseByUser INTEGER, installStatus INTEGER, diffUrl TEXT,"
                            + " wholeApkSize INTEGER, groupInfo TEXT, autoInstall INTEGER, downloadFrom TEXT,"
                            + " mErrorCode INTEGER, gameType INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return true;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        onCreate();
        // A null projection returns every column, which is the set that queryData requires.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Replaces a row with the same id. */
    public long insert(ContentValues values) {
        onCreate();
        // The result is the new row id, or -1 when the insert fails.
        return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int update(ContentValues values, String where, String[] whereArgs) {
        onCreate();
        // Returns the number of rows changed; a null where clause updates every row.
        return helper.getWritableDatabase().update(TABLE, values, where, whereArgs);
    }

    public int delete(String where, String[] whereArgs) {
        onCreate();
        // Returns the number of rows removed; a null where clause deletes every row.
        return helper.getWritableDatabase().delete(TABLE, where, whereArgs);
    }
}
