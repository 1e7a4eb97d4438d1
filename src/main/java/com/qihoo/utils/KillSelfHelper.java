/*
 * Schedules the app's own process to be killed after a delay, for example a minute after the Home
 * key is pressed, unless activity starts in the meantime. A Check given to setCheck gates every
 * entry point and makes the final kill decision. delayKillSelf first calls reset to cancel any
 * pending kill and to create the main-looper handler if needed, then posts a delayed message to
 * that handler. Activity create, start and resume events call reset, which cancels the pending
 * message. When the message fires, the handler finishes all activities and kills the process.
 * Nothing is scheduled until setCheck has supplied an enabled Check.
 */
package com.qihoo.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo.utils.thread.ThreadUtils;

public class KillSelfHelper {
	public static final String TAG = "KillSelfHelper";
	public static final boolean DEBUG = LogUtils.isEnable();

	private static final int MSG_WHAT = 1;
	/**
	 * The Home-key path waits one minute. The other two public delays are passed in by callers.
	 */
	private static final long DELAY_TIME_HOME = 60 * 1000L;
	public static final long DELAY_TIME_BACK = 5 * 1000L;
	public static final long DELAY_TIME_TASK = 3 * 60 * 1000L;
    /**
     * Added to the kill delay before asking the Check to keep alive. A 5000 ms kill delay asks for
     * keepAlive(8000).
     */
    public static final long RESTART_INTERVAL = 3 * 1000L; 

	/**
	 * isEnable gates every public method, isKill is checked again when the delayed message fires,
	 * and isKeepAlive/keepAlive run each time a kill is scheduled.
	 */
	public interface Check {
		boolean isEnable();

		boolean isKeepAlive();

        void keepAlive(long delay);

		boolean isKill();
	}


	private static Check sCheck;

	/**
	 * Each call with a non-null Check registers another set of lifecycle callbacks. Passing null
	 * clears sCheck, which turns every later reset into a no-op.
	 */
	public static void setCheck(final Application application, final Check check) {
		sCheck = check;

		if (sCheck != null) {
			ThreadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

						@Override
						public void onActivityStopped(Activity activity) {
						}

						@Override
						public void onActivityStarted(Activity activity) {
							// Any foreground activity event cancels a pending kill through reset.
							reset(activity + ".onActivityStarted");
						}

						@Override
						public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
						}

						@Override
						public void onActivityResumed(Activity activity) {
							reset(activity + ".onActivityResumed");
						}

						@Override
						public void onActivityPaused(Activity activity) {
						}

						@Override
						public void onActivityDestroyed(Activity activity) {
						}

						@Override
						public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
							reset(activity + ".onActivityCreated");
						}
					});
				}
			});
		}
	}

	public static void reset(final String tag) {
		if (sCheck != null && sCheck.isEnable()) {
			ThreadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (DEBUG) {
						LogUtils.d(TAG, "reset.tag = " + tag);
					}
					// The handler is created lazily on the first reset. That first call has no
					// pending message to cancel.
					if (sHandler == null) {
						sHandler = new Handler(Looper.getMainLooper()) {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == MSG_WHAT) {
									Object[] objects = (Object[]) msg.obj;
									if (objects != null && objects.length >= 2) {
										String tagDebug = (String) objects[0];
										boolean isCheckActivitiesEmpty = (Boolean) objects[1];
										boolean keepAlive = true;
										// When the flag is set, the kill goes ahead only if
										// AndroidUtilsCompat.isActivitiesEmpty returns true.
										// Otherwise only isKill decides.
										if (isCheckActivitiesEmpty) {
											keepAlive = AndroidUtilsCompat.isActivitiesEmpty();
											if (DEBUG) {
												LogUtils.d(TAG, "delayKillSelf.handleMessage.tag = " + tagDebug
														+ ", isActivitiesEmpty = " + keepAlive);
											}
										}
										if (keepAlive && sCheck.isKill()) {
											// Activities are finished before the process is
											// killed.
											AndroidUtilsCompat.finishAllActivity();
											if (DEBUG) {
												LogUtils.d(TAG, "delayKillSelf.handleMessage.tag = " + tagDebug
														+ ", killProcess.myPid = " + android.os.Process.myPid());
											}
											android.os.Process.killProcess(android.os.Process.myPid());
										}
									}
								}
							}
						};
					} else {
						// 取消尚未执行的延迟自杀
						if (sHandler.hasMessages(MSG_WHAT)) {
							// Only messages with MSG_WHAT are removed, which cancels a kill
							// scheduled by delayKillSelf.
							sHandler.removeMessages(MSG_WHAT);
						}
					}
				}
			});
		}

	}

	/**
	 * Created and used only inside runnables passed to ThreadUtils.runOnUiThread.
	 */
	private static Handler sHandler;

	public static void receiveHomeKey() {
		if (sCheck != null && sCheck.isEnable()) {
			ThreadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (DEBUG) {
						LogUtils.d(TAG, "receiveHomeKey");
					}
					BroadcastReceiver mHomeKeyReceiver = new BroadcastReceiver() {
						static final String SYSTEM_DIALOG_REASON_KEY = "reason";
						static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
						static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

						@Override
						public void onReceive(Context context, Intent intent) {
							// The receiver unregisters itself on the first close-system-dialogs
							// broadcast, whatever its reason. A recent-apps broadcast therefore
							// also ends listening without scheduling anything.
							ContextUtils.getApplicationContext().unregisterReceiver(this);
							if (DEBUG) {
								LogUtils.d(TAG, "reset.onReceive.intent = " + IntentUtils.intentToString(intent));
							}

							String action = intent.getAction();
							if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
								String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
								if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
									// A Home press schedules the kill after 60000 ms without
									// checking for live activities, and asks for keepAlive(63000).
									delayKillSelf("KillSelfHelper.receiveHomeKey.onReceive", DELAY_TIME_HOME, false);
								} else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
									// 最近任务: 不处理
								}
							}
						}
					};
					// Each call registers a new one-shot receiver on the application context.
					ContextUtils.getApplicationContext().registerReceiver(mHomeKeyReceiver,
							new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				}
			});
		}
	}

	public static void delayKillSelf(final String tag, final long delay, final boolean isCheckActivitiesEmpty) {
		if (sCheck != null && sCheck.isEnable()) {
			// reset runs first so that an earlier pending kill is cancelled and the handler exists
			// before the message is scheduled.
			reset("delayKillSelf.tag = " + tag);
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (DEBUG) {
                        LogUtils.d(TAG, "delayKillSelf.tag = " + tag + ", delay = " + delay
                                        + ", isCheckActivitiesEmpty = " + isCheckActivitiesEmpty);
                    }
                    // If no handler exists yet, nothing is scheduled and keepAlive is not called.
                    if (sHandler != null) {
                        Message msg = sHandler.obtainMessage();
                        msg.what = MSG_WHAT;
                        msg.obj = new Object[] { tag, isCheckActivitiesEmpty };
                        sHandler.sendMessageDelayed(msg, delay);
                        if (sCheck != null && sCheck.isKeepAlive()) {
                            sCheck.keepAlive(delay + RESTART_INTERVAL);
                        }
                    }
				}
			});
		}
	}
}
