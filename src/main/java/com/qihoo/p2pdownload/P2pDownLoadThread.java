/*
 * Runs one P2P engine download task on a worker thread, from task creation to final status and
 * cleanup. initialize() must be called before run(): it prepares the shared P2pEngine and stores
 * the download record and delegate. run() goes through runImp() to downloadImp(). downloadImp()
 * polls the engine about every 0.5 to 1 second, handles the server response, phone calls, network
 * changes, cancel and pause requests, and pushes progress to the delegate until the task finishes
 * or exits. A static counter in p2pParams, shared by all running threads, tracks how many tasks
 * are active, and each thread uses it to retune its connection limit.
 */
package com.qihoo.p2pdownload;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo.download.IDownloadDelegate;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.DownloadResInfo;
import com.qihoo.pdown.taskmgr.Task;
import com.qihoo.pdown.taskmgr.TaskInfo;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.MyFileLog;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.TelePhoneUtils;
import com.qihoo.utils.TimeUtils;
import com.qihoo.utils.thread.ThreadUtils;

public class P2pDownLoadThread implements Runnable {

	private static final String TAG = "P2pDownLoadThread";
	/**
	 * Result codes from checkAndWaitTask() and checkDownloadFinish(); downloadImp() returns on
	 * exit, breaks on continue, and polls again on retry.
	 */
	private static final int DOWNLOAD_CONTROL_EXIT = 1; // 退出
	private static final int DOWNLOAD_CONTROL_RETRY = 2; // 重试
	private static final int DOWNLOAD_CONTROL_CONTINUE = 3; // 成功
	private final Context mAppContext;
	private final p2pParams mP2pParams = new p2pParams();

	private IDownloadDelegate mDownloadDelegate = null;
	private DownloadResInfo mDownloadResInfo;
	/**
	 * Used only as the monitor for the timed wait in checkAndWaitTask(); nothing shown notifies
	 * it, so each wait runs its full timeout.
	 */
	private final byte[] lock = new byte[0];
	/**
	 * Last elapsedRealtime() at which checkNetWork() asked the delegate; it starts at 0, so the
	 * first check always runs.
	 */
	private long lastCheckNetworkTime;
	/**
	 * Speed-up byte count from earlier runs, captured when a task is created; recvData() adds the
	 * engine's current speed-up length to it.
	 */
	private long mP2PDownloadLen = 0;
	/**
	 * Nonzero status returned by the delegate's network check; runImp() copies it into the record
	 * unless the download succeeded.
	 */
	private int mFinalStatus = 0;
	/**
	 * Failed QueryTask calls since the task was last created; initTask() is the only place it is
	 * reset.
	 */
	private int queryTaskFailedNum = 0;
	private final P2pDownloadLog mP2pDownloadLog = new P2pDownloadLog();
	/**
	 * Ensures onServerResponse is sent only once per thread object, because runImp() does not
	 * reset it.
	 */
	private boolean reportServerResponse = false;
	/**
	 * Set when the server-response callback asks to stop; deleteP2pTask() then passes true instead
	 * of false to DeleteTask.
	 */
	private boolean switchTfwModeDelTempFile = false;
	/**
	 * Becomes true once the output file or one of its temp variants is seen, so that recvData()
	 * can later detect that it disappeared.
	 */
	private boolean downloadFileExist = false;
	/**
	 * Static, so every download thread writes to the same file log.
	 */
	private static final MyFileLog downloadFileLog = new MyFileLog(LogUtils.getLogPath(), "downloadLog_p2p", true);

	public P2pDownLoadThread(Context pContext) {
		mAppContext = pContext;

	}

	/**
	 * Must run before run(); the "timeout" setting is applied to the shared engine, so it affects
	 * every task and not just this one.
	 */
	public void initialize(DownloadResInfo pDownloadResInfo, IDownloadDelegate pDownloadDelegate) {
		P2pEngine.initP2pEngine(mAppContext, LogUtils.getLogPath());
		mP2pParams.initialize(mAppContext);
		mDownloadResInfo = pDownloadResInfo;
		mDownloadDelegate = pDownloadDelegate;
		P2pEngine.mEngine.SetConfigString("timeout", "60");
	}

	/**
	 * Any exception from runImp() is recorded as status 491 with its text as error info, then
	 * rethrown. The finally block always notifies onExit, releases this thread's slot in the
	 * shared task counter and deletes the engine task.
	 */
	@Override
	public void run() {
		mP2pDownloadLog.Exception = 0;
		TaskInfo taskInfo = new TaskInfo();
		try {
			runImp(taskInfo);
		} catch (Exception e) {
			LogUtils.e(TAG, "p2pDownloadThread run() catch " + mDownloadResInfo.savePath + " " + mDownloadResInfo.mStatus + " " + e.getMessage(), e);
			mP2pDownloadLog.Exception = 1;
			handleFinishFailed(491, e.toString());
			e.printStackTrace();
			throw e;
		} finally {
			// The "status must not still be running" check is skipped after an exception, because
			// status was already forced to 491.
			if (mP2pDownloadLog.Exception == 0) {
			    PredicateUtils.safeCheck(mDownloadResInfo.mStatus != DownloadConsts.STATUS_RUNNING, "downloadstat not right" + mP2pDownloadLog.mErrorInfo + " " + mP2pDownloadLog.mLocalErrorInfo
                        + " " + mP2pDownloadLog.stopTaskReason + "times: " + mDownloadResInfo.mDownloadTimes
                        + " " + mDownloadResInfo.syncGetControl() + " " + mDownloadResInfo.downloadUrl+" "+taskInfo.nStatus+" "+taskInfo.nFinishStatus+" "+taskInfo.toString());
			}
			
			LogUtils.d(TAG, "p2pDownloadThread run() finally " + mDownloadResInfo.savePath + " " + mDownloadResInfo.mStatus);
			if (mDownloadResInfo.mStatus != DownloadConsts.STATUS_SUCCESS && !TextUtils.isEmpty(mP2pDownloadLog.mErrorInfo)) {
				if (mDownloadResInfo.mStatus == DownloadConsts.STATUS_RUNNING) {
					mDownloadResInfo.mStatus = DownloadConsts.STATUS_ABORTED;
				}
				// An unsuccessful run whose engine log contains "FStatus|1" is still reported
				// through onDownloadSucceed, with the last flag true, before onExit.
				if (mP2pDownloadLog.mErrorInfo.contains("FStatus|1")) {
					mDownloadDelegate.onDownloadSucceed(mDownloadResInfo, mP2pDownloadLog.mErrorInfo, mP2pDownloadLog.mLocalErrorInfo, mP2pDownloadLog.composeParams(), true, false, mP2pDownloadLog.stopTaskReason, true);
				}
			}
			mDownloadDelegate.onExit(mDownloadResInfo, mP2pDownloadLog.mErrorInfo, mP2pDownloadLog.mLocalErrorInfo, mP2pDownloadLog.composeParams(), true, mP2pDownloadLog.stopTaskReason);
			p2pParams.mCurTaskNum.decrementAndGet();
			deleteP2pTask();
		}
	}

	private void runImp(TaskInfo taskInfo) {

		// Registers this task in the shared counter and stores the new count, so that recvData()
		// can tell when other tasks start or stop; run()'s finally decrements it.
		mP2pParams.mLastDownloadTaskNum = p2pParams.mCurTaskNum.addAndGet(1);
		mP2pDownloadLog.mStartTime = TimeUtils.currentTimeMillis();
		downloadFileExist = false;
		downloadImp(taskInfo);
		// Lets a status from the delegate's network check replace whatever downloadImp() left,
		// unless the download succeeded.
		if (mDownloadResInfo.mStatus != DownloadConsts.STATUS_SUCCESS && mFinalStatus != 0) {
			mDownloadResInfo.mStatus = mFinalStatus;
		}
		// Turns the transitional cancelling and pausing states set in the loop into their final
		// states after the engine has stopped.
		if (mDownloadResInfo.mStatus == DownloadConsts.STATUS_CANCELLING)
			mDownloadResInfo.mStatus = DownloadConsts.STATUS_CANCELED;
		else if (mDownloadResInfo.mStatus == DownloadConsts.STATUS_PAUSING) {
			mDownloadResInfo.mStatus = DownloadConsts.STATUS_PAUSED;
		} else {
			if (mDownloadResInfo.mStatus == DownloadConsts.STATUS_QUEUED) {
				PredicateUtils.safeCheck(false, "P2pDownLoadThread run() " + mDownloadResInfo.mStatus + " " + mFinalStatus);
			}
		}
		PredicateUtils.safeCheck(mDownloadResInfo.mStatus != DownloadConsts.STATUS_RUNNING, "runImp starut not riht " + mDownloadResInfo.getRealDownloadUrl() + " " + mDownloadResInfo.mCurrentBytes + " " + mDownloadResInfo.mTotalBytes);
	}

	private void downloadImp(TaskInfo taskInfo) {
		mDownloadDelegate.onProgressChanged(mDownloadResInfo, mDownloadResInfo.mCurrentBytes, mDownloadResInfo.mP2PDownloadLen);
		// With mTaskID already set, initTask(false) reuses the existing engine task; failure to
		// create or start one leaves the status untouched for runImp() and run() to handle.
		if (!initTask(false)) {
			LogUtils.e(TAG, "downloadImp() initTask fail " + mDownloadResInfo.savePath);
			return;
		}
		boolean needReCreateTask = false;
		if (!P2pEngine.mEngine.StartTask(mDownloadResInfo.mTaskID)) {
			LogUtils.e(TAG, "downloadImp() StartTask fail " + mDownloadResInfo.savePath);
			return;
		}
		mDownloadDelegate.onStartDownload(mDownloadResInfo);
		downloadFileLog.log(TAG, "downloadImp begin " + mDownloadResInfo.getRealDownloadUrl());
		PredicateUtils.safeCheck(mDownloadResInfo.downloadUrl.startsWith("http://"), mDownloadResInfo.downloadUrl);
		boolean pause = false;
		boolean cancel = false;
		boolean setSavePath = false;
		boolean networkChanged = false;
		boolean taskStop = false;
		// Each pass waits, queries the engine into taskInfo, then handles, in order: the server
		// response, finish or pause, network change, cancel, pause and progress. Most stop actions
		// only set a stop reason when none was set before, so StopTask is issued at most once per
		// reason path, and the loop keeps polling until the engine reports the stop.
		while (true) {
			int result = checkAndWaitTask(needReCreateTask, taskInfo);
			// query failed but still retryable: wait again
			if (result == -1) {
				continue;
			}
			// Any positive result ends the download, including the retry code that
			// checkAndWaitTask() returns after repeated failed queries.
			if (result > 0) {
				return;
			}
			// Takes the engine's file name once; later passes keep whatever savePath now holds.
			if (!setSavePath && !TextUtils.isEmpty(taskInfo.strFileName)) {
				mDownloadResInfo.savePath = taskInfo.strFileName;
				LogUtils.e(TAG, "downloadImp() while savePath " + mDownloadResInfo.savePath);
				setSavePath = true;
			}
			if (!mDownloadResInfo.usingTFWModel && !reportServerResponse && taskInfo.I64FileLen > 0) {
				LogUtils.d(TAG, "downloadImp() while resSize: " + mDownloadResInfo.mResSize + " serverSize: " + taskInfo.I64FileLen + mDownloadResInfo.savePath + " " + mDownloadResInfo.downloadUrl);
				mP2pDownloadLog.serverResponseLength = taskInfo.I64FileLen;
				networkChanged =  mDownloadDelegate.onServerResponse(mDownloadResInfo, taskInfo.strContentType, taskInfo.I64FileLen);
				reportServerResponse = true;
				// A true answer from the delegate means the P2P task must stop. After StopTask the
				// next passes wait for the engine to report a stop; checkDownloadFinish() then
				// exits with the server-check status, because networkChanged stays true.
				if (networkChanged){
					LogUtils.d(TAG, "downloadImp() while http穿越 " + networkChanged +" resSize: " + mDownloadResInfo.mResSize + " serverSize: " + taskInfo.I64FileLen + mDownloadResInfo.savePath+ " " + mDownloadResInfo.downloadUrl);
					switchTfwModeDelTempFile = true;
					if(!taskStop && taskInfo.nStatus != Task.TASK_PAUSE && mP2pDownloadLog.stopTaskReason == 0){
						taskStop = P2pEngine.mEngine.StopTask(mDownloadResInfo.mTaskID);
						LogUtils.d(TAG, "downloadImp() P2pEngine.mEngine.StopTask A " + mDownloadResInfo.savePath + " " + mDownloadResInfo.downloadUrl+"taskId "+taskInfo.nTaskid);
						mP2pDownloadLog.stopTaskReason = 1;
						needReCreateTask = true;
						continue;
					}
				}
			}
			LogUtils.d(TAG, "downloadImp() while checkDownloadFinish nStatus:  "  + mDownloadResInfo.mStatus + " taskStatus: "+ taskInfo.nStatus +
					" nFinishStatus: "+ taskInfo.nFinishStatus +" taskId: "+taskInfo.nTaskid);
			result = checkDownloadFinish(taskInfo, networkChanged);
			if (1 == result) {
				int control = mDownloadResInfo.syncGetControl();
				// A finished or paused task during a phone call, with no user cancel or pause, is
				// treated as call interruption. The thread blocks until the phone is idle, then
				// deletes and recreates the engine task and starts it again, rather than giving
				// up.
				if (!TelePhoneUtils.isPhoneIdle(mAppContext) && !cancel && !pause
						&& control != DownloadResInfo.CONTROL_CANCEL && control != DownloadResInfo.CONTROL_PAUSE) {

					LogUtils.e(TAG, "downloadImp() 2G 电话 begin " + taskInfo.nStatus + " " + taskInfo.nFinishStatus);
					if(!taskStop && taskInfo.nStatus != Task.TASK_PAUSE && mP2pDownloadLog.stopTaskReason == 0){
						LogUtils.d(TAG, "downloadImp() P2pEngine.mEngine.StopTask B " + mDownloadResInfo.savePath + " " + mDownloadResInfo.downloadUrl+"taskId "+taskInfo.nTaskid);
						taskStop = P2pEngine.mEngine.StopTask(mDownloadResInfo.mTaskID);
						mP2pDownloadLog.stopTaskReason = 3;
					}
					mDownloadResInfo.mStatus = DownloadConsts.STATUS_RUNNING;
					mDownloadDelegate.onStatusChanged(mDownloadResInfo, false, true);
					TelePhoneUtils.WaitPhoneUntilIdle(mAppContext);
					if (initTask(true)) {
						P2pEngine.mEngine.StartTask(mDownloadResInfo.mTaskID);
					}
					LogUtils.e(TAG, "downloadImp() 2G 电话 网络不好 end " + taskInfo.nStatus + " " + taskInfo.nFinishStatus);
					needReCreateTask = true;
					continue;
				} else {
					LogUtils.d(TAG, "downloadImp()  while return 201 退出下载  ");
					return;
				}
			} else if (DOWNLOAD_CONTROL_CONTINUE == result) {
				LogUtils.d(TAG, "downloadImp()  while break 202 下载成功");
				break;
			} else if (DOWNLOAD_CONTROL_RETRY == result) {
				LogUtils.d(TAG, "downloadImp()  while continue 203  重试 ");
				needReCreateTask = true;
				continue;
			}

			// A false result means the delegate set mFinalStatus. Only the first stop request is
			// issued; if a stop reason already exists, the pass goes on to the cancel and pause
			// checks.
			if (!checkNetWork()) {
				LogUtils.e(TAG, "downloadImp() while http 网络变化 " + taskInfo.nStatus + " " + taskInfo.nFinishStatus);
				if(!taskStop && taskInfo.nStatus != Task.TASK_PAUSE && mP2pDownloadLog.stopTaskReason == 0){
					LogUtils.d(TAG, "downloadImp() P2pEngine.mEngine.StopTask C " + mDownloadResInfo.savePath + " " + mDownloadResInfo.downloadUrl+"taskId "+taskInfo.nTaskid);
					taskStop =P2pEngine.mEngine.StopTask(mDownloadResInfo.mTaskID);
					mP2pDownloadLog.stopTaskReason = 4;
					needReCreateTask = true;
					continue;
				}
				
			}
			// A cancel gives status 187 (later mapped to 490), a pause 196 (later mapped to 193).
			if (mDownloadResInfo.syncGetControl() == DownloadResInfo.CONTROL_CANCEL && !cancel) {
				LogUtils.d(TAG, "downloadImp() while 处理取消 control = " + mDownloadResInfo.syncGetControl());
				mDownloadResInfo.syncSetStatus(DownloadConsts.STATUS_CANCELLING);
				LogUtils.d(TAG, "downloadImp() P2pEngine.mEngine.StopTask D " + mDownloadResInfo.savePath + " " + mDownloadResInfo.downloadUrl+"taskId "+taskInfo.nTaskid);
				// The flag holds StopTask's return value, so if the stop fails this branch runs
				// again on the next pass.
				cancel = P2pEngine.mEngine.StopTask(mDownloadResInfo.mTaskID);
				mP2pDownloadLog.stopTaskReason = 5;
				networkChanged = false;
				needReCreateTask = true;
				continue;
			}
			if (mDownloadResInfo.syncGetControl() == DownloadResInfo.CONTROL_PAUSE && !pause) {
				LogUtils.d(TAG, "downloadImp() while 处理暂停 control = " + mDownloadResInfo.syncGetControl() + mDownloadResInfo.hashCode());
				mDownloadResInfo.syncSetStatus(DownloadConsts.STATUS_PAUSING);
				LogUtils.d(TAG, "downloadImp() P2pEngine.mEngine.StopTask F " + mDownloadResInfo.savePath + " " + mDownloadResInfo.downloadUrl+"taskId "+taskInfo.nTaskid);
				pause = P2pEngine.mEngine.StopTask(mDownloadResInfo.mTaskID);
				mP2pDownloadLog.stopTaskReason = 6;
				networkChanged = false;
				needReCreateTask = true;
				continue;
			}

			// After a stop has been requested, progress is no longer reported; the loop polls
			// until the engine reports a pause or a finish, and checkDownloadFinish() then ends
			// it.
			if (cancel || pause || taskStop) {
				needReCreateTask = true;
				continue;
			}

			if (!recvData(taskInfo)) {
				// 下载进度
				LogUtils.d(TAG, "downloadImp() while 下载进度  ");
				// The file was seen earlier and is now gone, so the status is set first; if no
				// stop was requested before, the task is stopped here with reason 7.
				mDownloadResInfo.mStatus = DownloadConsts.STATUS_FILE_VANISHED;
				if(!taskStop && taskInfo.nStatus != Task.TASK_PAUSE && mP2pDownloadLog.stopTaskReason == 0){
					LogUtils.d(TAG, "downloadImp() P2pEngine.mEngine.StopTask G " + mDownloadResInfo.savePath + " " + mDownloadResInfo.downloadUrl+"taskId "+taskInfo.nTaskid);
					taskStop = P2pEngine.mEngine.StopTask(mDownloadResInfo.mTaskID);
					mP2pDownloadLog.stopTaskReason = 7;
					needReCreateTask = true;
				}
			}
			needReCreateTask = true;
		}
		LogUtils.d(TAG, "downloadImp() end mStatus: " + mDownloadResInfo.mStatus + " FinalStatus: " + mFinalStatus + " " + mP2pDownloadLog.mErrorInfo);
		if (!TextUtils.isEmpty(mP2pDownloadLog.mLocalErrorInfo)) {
			LogUtils.e(TAG, "downloadImp() end errInfo： mStatus: " + mDownloadResInfo.mStatus + " FinalStatus: " + mFinalStatus + " " + mP2pDownloadLog.mLocalErrorInfo);
		}
		downloadFileLog.log(TAG, "downloadImp end " + mDownloadResInfo.getRealDownloadUrl());

	}

	/**
	 * With isP2pReCreate, an existing engine task is deleted, passing false as deleteP2pTask does
	 * by default, and a new one is built. A task is created only when mTaskID is -1, and
	 * CreateTask returning 0 is the single failure case.
	 */
	private boolean initTask(boolean isP2pReCreate) {
		if (isP2pReCreate && mDownloadResInfo.mTaskID > 0) {
			P2pEngine.mEngine.DeleteTask(mDownloadResInfo.mTaskID, false);
			mDownloadResInfo.mTaskID = -1;
		}
		LogUtils.d(TAG, "initTask begin ");
		if (mDownloadResInfo.mTaskID == -1) {
			// Snapshots the record's P2P byte count as the base that recvData() adds the new
			// task's speed-up length to, so the totals carry over across recreations.
			mP2PDownloadLen = mDownloadResInfo.mP2PDownloadLen;
			final String url = mDownloadResInfo.getRealDownloadUrl();
			PredicateUtils.safeCheck(!TextUtils.isEmpty(url));
			  LogUtils.d(TAG, "initTask savePath: "+ThreadUtils.getCurThreadName() + " " +mDownloadResInfo.mResSize + " " + mDownloadResInfo.mTotalBytes + mDownloadResInfo.savePath + " " + url);
			mDownloadResInfo.mTaskID = P2pEngine.mEngine.CreateTask(url, mDownloadResInfo.savePath);
			LogUtils.d(TAG, "initTask end " + mDownloadResInfo.mTaskID + " " + url + " " + mDownloadResInfo.savePath + " " + mDownloadResInfo.mResSize + " " + mDownloadResInfo.mTotalBytes);
			if (mDownloadResInfo.mTaskID == 0) {
				return false;
			}
			LogUtils.d(TAG, "initTask end savePath: "+ThreadUtils.getCurThreadName() + " taskId: " + mDownloadResInfo.mTaskID + " " +mDownloadResInfo.mResSize + " " + mDownloadResInfo.mTotalBytes + mDownloadResInfo.savePath + " " + url);
			// A new task starts with a clean query-failure count.
			queryTaskFailedNum = 0;
			P2pEngine.mEngine.SetParamTask(mDownloadResInfo.mTaskID, "agent", mDownloadDelegate.getUserAgent(mDownloadResInfo));
			P2pEngine.mEngine.SetParamTask(mDownloadResInfo.mTaskID, "maxconnect", "" + mP2pParams.getMaxConnectNum());
			mP2pDownloadLog.connectionNum = mP2pParams.getMaxConnectNum();
			// nat_model is set through SetConfigInt, on the engine rather than on this task.
			P2pEngine.mEngine.SetConfigInt("nat_model", mP2pParams.getNatMode());
			P2pEngine.mEngine.SetParamTask(mDownloadResInfo.mTaskID, "tfw", mP2pParams.getTFWInfo(mDownloadResInfo, mDownloadDelegate));
			LogUtils.d(TAG, "InitTask tfw " + mP2pParams.getTFWInfo(mDownloadResInfo, mDownloadDelegate));
		}
		return true;
	}

	/**
	 * Sleeps, then queries. It returns 0 when the query succeeds, 1 when there is no valid task
	 * ID, 2 after too many failures and -1 otherwise. The wait is 1000 ms after a pass that asked
	 * for a recreate, unless a pause is requested, and 500 ms otherwise.
	 */
	private int checkAndWaitTask(boolean needRecreateTask, TaskInfo taskInfo) {
		try {
			synchronized (lock) {
				if (needRecreateTask && mDownloadResInfo.syncGetControl() != DownloadResInfo.CONTROL_PAUSE) {
					lock.wait(1000);
				} else {
					lock.wait(500);
				}
			}
		} catch (Exception e) {
			LogUtils.d(TAG, "checkAndWaitTask 2 " + e.toString());
		}

		int result = 0;
		if (!P2pEngine.mEngine.QueryTask(mDownloadResInfo.mTaskID, taskInfo)) {
			if (mDownloadResInfo.mTaskID <= 0) { // 创建task功能时失败
				LogUtils.e(TAG, "init_task_failed1_" + mDownloadResInfo.mTaskID);
				result = DOWNLOAD_CONTROL_EXIT;
			} else if (queryTaskFailedNum++ > 10) {
				LogUtils.e(TAG, "init_task_failed2_" + mDownloadResInfo.mTaskID);
				result = DOWNLOAD_CONTROL_RETRY; // 2
			} else {
				LogUtils.e(TAG, "checkAndWaitTask Exception 1 ");
				result = -1;
			}

		}
		return result;
	}

	/**
	 * Returns 0 while the engine is still working and not paused. Otherwise a stop requested by
	 * the server-response callback outside TFW mode gives exit with the server-check status, and
	 * every other case is decided by checkDownloadFinishImp().
	 */
	private int checkDownloadFinish(TaskInfo taskInfo, boolean isServerSizeNotSetP2pSpeedup) {
		int result = 0;
		LogUtils.d(TAG, "checkDownloadFinish() status " + mDownloadResInfo.mStatus + 
				" FinishStatus " + taskInfo.nFinishStatus + " taskInfo.nStatus "+taskInfo.nStatus+" taskId: "+taskInfo.nTaskid);
		if (taskInfo.nFinishStatus != Task.P2SP_TASK_INFO_FINISH_STATUS_WORK || 
				taskInfo.nStatus == Task.TASK_PAUSE) {
			if (!mDownloadResInfo.usingTFWModel && isServerSizeNotSetP2pSpeedup) {
				mDownloadResInfo.mStatus = DownloadConsts.STATUS_SERVER_CHECK_STOP;
				result = DOWNLOAD_CONTROL_EXIT; // 1
			} else {
				result = checkDownloadFinishImp(taskInfo);
			}
		}
		return result;
	}

	/**
	 * Asks the delegate at most about once a second, and never while a pause or cancel is
	 * requested. The current < last test also forces a check if the clock value is below the
	 * stored one.
	 */
	private boolean checkNetWork() {
		if (mDownloadResInfo.syncGetControl() != DownloadResInfo.CONTROL_PAUSE && mDownloadResInfo.syncGetControl() != DownloadResInfo.CONTROL_CANCEL) {
			long current = SystemClock.elapsedRealtime();
			if (current < lastCheckNetworkTime || current - lastCheckNetworkTime > 1000) {
				lastCheckNetworkTime = current;
				mFinalStatus = mDownloadDelegate.onCurrentNetworkChanged(mDownloadResInfo);
				// mFinalStatus is overwritten on every check, so a later zero clears an earlier
				// failure status.
				if (mFinalStatus != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Accepts the ".temp" file as the finished download only if its length equals mResSize
	 * exactly. If moving it onto savePath fails, up to ten numbered names are tried: with path
	 * part "x" and extension "apk", the names are x0.apk through x9.apk. The first one that works
	 * becomes the new savePath.
	 */
	private boolean tryRenameTempFile() {
		boolean result = false;
		String tmpFile = mDownloadResInfo.savePath + ".temp";
		LogUtils.d(TAG, "tryRenameTempFile A" + tmpFile);
		if (FileUtils.pathFileExist(tmpFile)) {
			LogUtils.d(TAG, "tryRenameTempFile B" + tmpFile);
			final long tmpFileLen = FileUtils.getFileLen(tmpFile);
			if (tmpFileLen == mDownloadResInfo.mResSize) {
				LogUtils.d(TAG, "tryRenameTempFile C" + tmpFile);
				if (!FileUtils.moveFile(tmpFile, mDownloadResInfo.savePath)) {
					LogUtils.d(TAG, "tryRenameTempFile D" + tmpFile);
					final String pathWithoutExtension = FileUtils.getPathExcludeExtension(mDownloadResInfo.savePath);
					final String extension = FileUtils.getFileExtension(mDownloadResInfo.savePath);
					for (int i = 0; i < 10; ++i) {
						final String otherNameTmp = pathWithoutExtension + i + "." + extension;
						if (FileUtils.moveFile(tmpFile, otherNameTmp)) {
							mDownloadResInfo.savePath = otherNameTmp;
							result = FileUtils.pathFileExist(otherNameTmp);
							LogUtils.d(TAG, "tryRenameTempFile OK" + tmpFile + " " + otherNameTmp);
							break;
						}
					}
				} else {
					result = true;
				}
			}
		}
		LogUtils.e(TAG, "tryRenameTempFile() " + result);
		return result;
	}

	/**
	 * Decides the result after the engine stops. A paused task or a cancel or pause request gives
	 * exit; engine success gives continue; a complete ".temp" file gives continue with a
	 * renamed-success status; anything else is a failure and exits. The two success paths differ
	 * only in the sixth argument to onDownloadSucceed.
	 */
	private int checkDownloadFinishImp(TaskInfo taskInfo) {
		int result = DOWNLOAD_CONTROL_CONTINUE;

		int controlStat = mDownloadResInfo.syncGetControl();
		if (taskInfo.nStatus == Task.TASK_PAUSE || controlStat == DownloadResInfo.CONTROL_CANCEL || controlStat == DownloadResInfo.CONTROL_PAUSE) {// 暂停
			handleDownloadPaused();
			result = DOWNLOAD_CONTROL_EXIT; // 1
			LogUtils.d(TAG, "checkDownloadFinishImp DOWNLOAD_CONTROL_EXIT 1");
		} else if (taskInfo.nFinishStatus == Task.P2SP_TASK_INFO_FINISH_STATUS_SUCESS) {
			handleDownloadSuccess();
			result = DOWNLOAD_CONTROL_CONTINUE; // 3
			LogUtils.d(TAG, "checkDownloadFinishImp DOWNLOAD_CONTROL_CONTINUE 1");
			mDownloadDelegate.onDownloadSucceed(mDownloadResInfo, mP2pDownloadLog.mErrorInfo, mP2pDownloadLog.mLocalErrorInfo, mP2pDownloadLog.composeParams(), true, true, mP2pDownloadLog.stopTaskReason, false);
		} else {
			if (tryRenameTempFile()) {
				LogUtils.d(TAG, "checkDownloadFinishImp DOWNLOAD_CONTROL_EXIT 2");
				result = DOWNLOAD_CONTROL_CONTINUE;
				if (mDownloadResInfo.mStatus == DownloadConsts.STATUS_RUNNING) {
					mDownloadResInfo.mStatus = DownloadConsts.STATUS_SUCCESS_RENAMED;
				}
				mDownloadDelegate.onDownloadSucceed(mDownloadResInfo, mP2pDownloadLog.mErrorInfo, mP2pDownloadLog.mLocalErrorInfo, mP2pDownloadLog.composeParams(), true, false, mP2pDownloadLog.stopTaskReason, false);
			} else {
				LogUtils.d(TAG, "checkDownloadFinishImp DOWNLOAD_CONTROL_CONTINUE 3");
				result = DOWNLOAD_CONTROL_EXIT; // 1
				handleDownloadFailed();
			}
		}
		return result;
	}

	/**
	 * Publishes progress from taskInfo and returns false only when a file seen earlier has
	 * vanished mid-download.
	 */
	private boolean recvData(TaskInfo taskInfo) {
		mDownloadResInfo.mCurrentBytes = taskInfo.I64TotalDownloadLen;
		mDownloadResInfo.mP2PDownloadLen = mP2PDownloadLen + taskInfo.I64SpeedUpDataLen;
		mDownloadDelegate.onProgressChanged(mDownloadResInfo, taskInfo.I64TotalDownloadLen, mP2PDownloadLen + taskInfo.I64SpeedUpDataLen);
		// Receiving data while the record is still queued or pending is inconsistent. The status
		// is corrected, and with logging enabled an exception is thrown, which run() turns into
		// status 491.
		if (mDownloadResInfo.mStatus == DownloadConsts.STATUS_QUEUED || mDownloadResInfo.mStatus == DownloadConsts.STATUS_PENDING) {
			mDownloadResInfo.syncSetStatus(DownloadConsts.STATUS_RUNNING);
			if (LogUtils.isEnable()) {
				RuntimeException error = new RuntimeException();
				LogUtils.e(TAG, "P2pDownLoadThread p2p 下载 状态不一致，正在下载中，但是却是其他状态", error);
				throw new RuntimeException("");
			}
		}
		if (!downloadFileExist) {
			if (FileUtils.pathFileExist(mDownloadResInfo.savePath) || FileUtils.pathFileExist(mDownloadResInfo.savePath + ".temp") || FileUtils.pathFileExist(mDownloadResInfo.savePath + ".temp!")) {
				downloadFileExist = true;
			}
		}
		// Float arithmetic: 30,000 of 100,000 bytes gives 30. If mTotalBytes is 0, the result is
		// Integer.MAX_VALUE when some bytes are counted, or 0 when none are.
		final int percent = (int) (mDownloadResInfo.mCurrentBytes * 100.0f / mDownloadResInfo.mTotalBytes);
		LogUtils.d(TAG, "P2P_RecvData " + downloadFileExist + " " + percent + " " + mDownloadResInfo.mCurrentBytes + " " + mDownloadResInfo.mTotalBytes + " " + mDownloadResInfo.mTaskID + " "
				+ mDownloadResInfo.downloadUrl + " " + mDownloadResInfo.savePath);
		boolean isContinue = true;
		// All three conditions must hold before a missing file counts as vanished: the file was
		// seen, progress is above 10%, and more than 10 s have passed since start. This avoids
		// false alarms before the engine has created the file.
		if (downloadFileExist && percent > 10 && TimeUtils.currentTimeMillis() - mP2pDownloadLog.mStartTime > 10000) {
			if (!FileUtils.pathFileExist(mDownloadResInfo.savePath) && !FileUtils.pathFileExist(mDownloadResInfo.savePath + ".temp") && !FileUtils.pathFileExist(mDownloadResInfo.savePath + ".temp!")) {
				LogUtils.d(TAG, "recvData stop " + downloadFileExist + " " + percent);
				isContinue = false;
			}
		}

		if (isContinue) {
			LogUtils.d(TAG, "recvData currentBytes " + mDownloadResInfo.mCurrentBytes + " I64FileLen " + taskInfo.I64FileLen + " I64SpeedUpDataLen " + taskInfo.I64SpeedUpDataLen + " I64TotalDownloadLen " + taskInfo.I64TotalDownloadLen
					+ " mP2PDownloadLen " + mP2PDownloadLen);
			// When another thread has started or finished a task, the connection limit is
			// recomputed from the new shared count and pushed to this task.
			if (mP2pParams.mLastDownloadTaskNum != p2pParams.mCurTaskNum.get()) {
				mP2pParams.mLastDownloadTaskNum = p2pParams.mCurTaskNum.get();
				P2pEngine.mEngine.SetParamTask(mDownloadResInfo.mTaskID, "maxconnect", "" + mP2pParams.getMaxConnectNum());
			}
		}

		return isContinue;
	}

	/**
	 * Copies both engine log strings for the task into the log object, which run() and the
	 * delegate callbacks report.
	 */
	private void handleDownloadPaused() {
		String[] resultInfo = new String[1];
		P2pEngine.mEngine.GetLogInfo(mDownloadResInfo.mTaskID, resultInfo);
		mP2pDownloadLog.mErrorInfo = resultInfo[0];

		String[] localResultInfo = new String[1];
		P2pEngine.mEngine.GetLocalLogInfo(mDownloadResInfo.mTaskID, localResultInfo);
		mP2pDownloadLog.mLocalErrorInfo = localResultInfo[0];
	}

	private void handleDownloadSuccess() {
		String[] resultInfo = new String[1];
		P2pEngine.mEngine.GetLogInfo(mDownloadResInfo.mTaskID, resultInfo);
		mP2pDownloadLog.mErrorInfo = resultInfo[0];
	}

	/**
	 * Used only by run()'s exception path; it replaces the error info instead of adding to it.
	 */
	private void handleFinishFailed(int status, String error) {
		mDownloadResInfo.mStatus = status;
		mP2pDownloadLog.mErrorInfo = error;
	}

	private void handleDownloadFailed() {
		String[] resultInfo = new String[1];
		// The negated GetLogInfo return becomes the status: a return of 7 gives status -7. A
		// return of 0 is mapped to -500, so the status is never 0.
		int result = P2pEngine.mEngine.GetLogInfo(mDownloadResInfo.mTaskID, resultInfo) * -1;
		if (result == 0) {
			result = -500; // 自己内部的错误码
		}
		mDownloadResInfo.mStatus = result;
		mP2pDownloadLog.mErrorInfo = resultInfo[0];
		LogUtils.d(TAG, "handleDownloadFailed() " + mDownloadResInfo.mStatus + " " + mP2pDownloadLog.mErrorInfo + " " + mDownloadResInfo.mCurrentBytes + " " + mDownloadResInfo.mTotalBytes);
		String[] localResultInfo = new String[1];
		P2pEngine.mEngine.GetLocalLogInfo(mDownloadResInfo.mTaskID, localResultInfo);
		mP2pDownloadLog.mLocalErrorInfo = localResultInfo[0];
	}

	/**
	 * Does nothing when no task exists. When the status is 193 and bytes have been downloaded, the
	 * engine task is kept and mTaskID stays set, so a later initTask(false) can reuse it.
	 * Otherwise the task is deleted and mTaskID is reset to -1.
	 */
	private void deleteP2pTask() {
		if (mDownloadResInfo.mTaskID != -1) {
			if (193 == mDownloadResInfo.mStatus && mDownloadResInfo.mCurrentBytes != 0) {
				return;
			}
			LogUtils.d(TAG, "deleteP2pTask " + mDownloadResInfo.mTaskID + " " + mDownloadResInfo.downloadUrl);
			if (switchTfwModeDelTempFile) {
				P2pEngine.mEngine.DeleteTask(mDownloadResInfo.mTaskID, true);
			} else {
				P2pEngine.mEngine.DeleteTask(mDownloadResInfo.mTaskID, false);
			}
			mDownloadResInfo.mTaskID = -1;
			
		}
	}
}
