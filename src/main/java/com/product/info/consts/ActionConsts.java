/*
 * Holds the strings that name Intent actions, Intent extras and component kinds, a few small int
 * codes, and one helper that points an Intent at a fixed service class. Every public field is a
 * compile-time literal, so the compiler copies its value into each class that reads it, and
 * changing a value means rebuilding every user, or sender and receiver will disagree. Senders and
 * receivers match only when both use the same constant, so keys that look alike are not
 * interchangeable. The only code is setTransitServiceTarget, which reads AppEnv.packageName each
 * time it is called.
 */
package com.product.info.consts;

import android.content.Intent;

import com.qihoo.utils.AppEnv;

public class ActionConsts {
	/**
	 * Some actions carry a dotted, package-style prefix and some, like this one, are bare words;
	 * either way the value is only a string matched by equality, so what matters is that both ends
	 * use the same field.
	 */
	public static final String APP_WATCHER_CHECK = "ACTION_APP_WATCHER_CHECK";
	public static final String QIHOO_ALLIANCE = "com.qihoo.appstore.QihooAlliance";

	/**
	 * These ints stand apart from Consts.ModeConsts: MODE_1 and MODE_FIRST are both 1, MODE_2 and
	 * MODE_SECOND both 2, but MODE_3 has no counterpart there.
	 */
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	public static final String CHECK_BAOHE_UPDATE = "com.qihoo.appstore.checkupdate.CHECK_BAOHE_UPDATE";
	public static final String DOWNLOAD_ONE_APK = "com.qihoo.appstore.download_one_apk";
	public static final String DOWNLOAD_SOME_APK = "com.qihoo.appstore.download_some_apk";
	public static final String RESTART_ALL_DOWNLOAD = "com.qihoo.appstore.checkupdate.RESTART_ALL_DOWNLOAD";
	public static final String INSTALL_ALL_SILENT_TASK = "com.qihoo.appstore.checkupdate.INSTALL_ALL_SILENT_TASK";
	public static final String GAME_UNION_DOWNLOAD_SILENT = "com.qihoo.appstore.gameunion.DOWNLOAD_SLIENT";
	public static final String INSTALL_ONE_APK = "com.qihoo.appstore.install_one_apk";
	public static final String NOTIFY_APP_UPDATE = "com.qihoo.appstore.checkupdate.NOTIFY_APP_UPDATE";
	public static final String CHECK_PLUGIN_UPDATE = "ACTION_CHECK_PLUGIN_UPDATE";//插件的检测和更新
	public static final String AUTO_GET_SIGNIN_INFO_BACKGROUND_AND_SELF = "AUTO_GET_SINGIN_INFO_BACKGROUND_AND_SELF";
	public static final String GET_SIGNIN_FOR_NOTIFICATION = "com.qihoo.appstore.ACTION_GET_SIGNIN_FOR_NOTIFYCATION";
	public static final String CHECK_STORAGE = "com.qihoo.appstore.CHECK_STORAGE";
	public static final String CHECK_APP_UPDATE_DESK_NOTIFICATION = "com.qihoo.appstore.CHECK_APP_UPDATE_DESK_NOTIFICATION";
	public static final String PACKAGE_CHANGED = "com.qihoo.appstore.package_changed";
	public static final String EVENT_STAT = "com.qihoo.appstore.ACTION_EVENT_STAT";
	/**
	 * From here to EXTRA_KEY_ENCODE the fields are extra keys, not actions, even though their
	 * values share the action-style prefix; a receiver must read them with these exact fields.
	 */
	public static final String EXTRA_EVENT_ID_KEY = "com.qihoo.appstore.EXTRA_EVENT_ID_KEY";
	public static final String EXTRA_ACTION_KEY = "com.qihoo.appstore.EXTRA_ACTION_KEY";
	public static final String EXTRA_LABEL_KEY = "com.qihoo.appstore.EXTRA_LABEL_KEY";
	public static final String EXTRA_REFER_KEY = "com.qihoo.appstore.EXTRA_REFER_KEY";
	public static final String EXTRA_PROPERTY_KEY = "com.qihoo.appstore.EXTRA_PROPERTY_KEY";
	public static final String EXTRA_STAT_KEY = "com.qihoo.appstore.EXTRA_STAT_KEY";
	public static final String EXTRA_KEY_ENCODE = "com.qihoo.appstore.EXTRA_KEY_ENCODE";

	public static final String MSG_ARRIVED = "com.qihoo.express.push.MSG_ARRIVED";
	
	public static final String BATTERY_NOTIFY = "com.qihoo.appstore.battery.NOTIFY";
	public static final String BATTERY_STABLE_NOTIFY = "com.qihoo.appstore.battery.STABLE_NOTIFY";
	public static final String BATTERY_ICON = "com.qihoo.appstore.battery.ICON";
	public static final String FREEZE_ICON = "com.qihoo.appstore.freeze.ICON";

	public static final String BATTERY_FREEZE_APP = "com.qihoo.appstore.battery.FREEZE_APP";
	public static final String ACCESSIBILITY_ALERT = "com.qihoo.appstore.accessibility.ALERT";
	public static final String POWERUSAGE_HIGH_TEMPERATURE = "com.qihoo.appstore.powerusage.HIGH_TEMPERATURE";
	public static final String POWERUSAGE_SAVE_MODE = "com.qihoo.appstore.powerusage.SAVE_MODE";
	public static final String START_PLUGIN_FROM_PROXY_LISTENER = "com.qihoo.appstore.plugin.START_PLUGIN_FROM_PROXY_LISTENER";
	public static final String OPEN_WALLET = "com.qihoo.appstore.open.wallet";

	// 垃圾清理相关
	public static final String CLEAN_START_SERVICE = "com.qihoo.appstore.ACTION_CLEAN_START_SERVICE";
	public static final String CLEAN_STOP_SERVICE = "com.qihoo.appstore.ACTION_CLEAN_STOP_SERVICE";

	public static final String NOTIFICATION_NOTIFY_ACTION = "com.qihoo.appstore.notification.notify_action";
	public static final String NOTIFICATION_DATA = "notification_data";
	public static final String NOTIFICATION_CLICK_ACTION = "com.qihoo.appstore.notification.click_action";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String NOTIFICATION_PENDING_INTENT = "notification_pendingIntent";

	public static final String RESERVATION_ALARM = "com.qihoo.appstore.reservation.alarm";

	public static final String CLEAN_SCAN_FINISH = "com.qihoo.appstore.clean.scan.finish";

	public static final String EXTRA_CLIPBOARD_TEXT = "extra_clipboard_text";

	/**
	 * These are plain app-defined strings, not the platform's Intent.ACTION_SCREEN_ON and
	 * Intent.ACTION_SCREEN_OFF, so a filter registered for one set never receives the other.
	 */
	public static final String ACTION_SCREEN_ON = "action_screen_on";
	public static final String ACTION_SCREEN_OFF = "action_screen_off";
	public static final String ACTION_START_PLUGIN_SERVICE = "action_start_plugin_service";
	/**
	 * EXTRA_PKG_NAME ("extra_pkg_name"), EXTRA_PACKAGE_NAME ("extra_package_name") and
	 * PACKAGE_NAME_EXTRA ("packageName") are three different keys; an extra put under one is not
	 * found under another.
	 */
	public static final String EXTRA_PKG_NAME = "extra_pkg_name";
	public static final String EXTRA_CLASS_NAME = "extra_class_name";

	public static final String WRITE_CHANNEL_AND_INSTALL = "com.qihoo.appstore.ACTION_WIRTE_CHANNEL_AND_INSTALL";
	public static final String EXTRA_CHANNEL = "extra_channel";
	public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
	public static final String GET_DOWNLOAD_APK_PATH = "com.qihoo.appstore.ACTION_GET_DOWNLOAD_APK_PATH";
	public static final String EXTRA_RESULT_RECEIVER = "extra_result_receiver";
	public static final String EXTRA_PATH = "extra_path";

	public static final String GAME_UNION_WEB = "com.qihoo.appstore.ACTION_GAME_UNION_WEB";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_URL = "extra_url";

	public static final String GAME_UNION_DESK = "com.qihoo.appstore.ACTION_GAME_UNION_DESK";

	public static final String GAME_UNION_GIFT_LIST = "com.qihoo.appstore.ACTION_GAME_UNION_GIFT_LiST";
	public static final String EXTRA_SOFT_ID = "extra_soft_id";
	public static final String EXTRA_APK_ID = "extra_apkId";

	public static final String GAME_UNION_DETAIL = "com.qihoo.appstore.ACTION_GAME_UNION_DETAIL";
	public static final String EXTRA_GIFT_ID = "extra_gift_id";
	public static final String START_TYPE = "startType";
	public static final String ALIVE_TYPE = "aliveType";

	/**
	 * These three values are the lower-case names of Android component kinds, kept as plain
	 * strings rather than an enum, so a misspelled literal elsewhere compiles without error.
	 */
	public static final String SERVICE_TYPE = "service";
	public static final String PROVIDER_TYPE = "provider";
	public static final String ACTIVITY_TYPE = "activity";

	public static final String UNLOCK_BROADCAST_RECEIVE = "com.qihoo.appstore.ACTION_UNLOCK_BROADCAST_RECEIVE";
	public static final String UPDATE_NEW_CLOUD_CONTROL = "com.qihoo.appstore.ACTION_UPDATE_NEW_CLOUD_CONTROL";

	public static final String FIRST_START_LAUNCH_THIRD_PART_TASK = "com.qihoo.appstore.ACTION_FIRST_START_LAUNCH_THIRD_PART_TASK";
	public static final String DELETE_HTTP_CACHE_FILE_FOR_CRASH = "com.qihoo.appstore.ACTION_DELETE_HTTP_CACHE_FILE_FOR_CRASH";
	public static final String EXTRA_FILE_DIR = "EXTRA_FILE_DIR";

	public static final String ACTION_RESTART_UI_PROCESS = "ACTION_RESTART_UI_PROCESS";
	public static final String EXTRA_RESTART_DELAY = "EXTRA_RESTART_DELAY";

	public static final String CHARGE_SHOW_TIPS_DLG = "com.qihoo.appstore.ACTION_CHARGE_SHOW_TIPS_DLG";
	public static final String CHARGE_START_PLUGIN = "com.qihoo.appstore.ACTION_CHARGE_START_PLUGIN";
	public static final String LOCK_SCREEN_AD_ADD_LISTENER = "com.qihoo.appstore.ACTION_LOCK_SCREEN_AD_ADD_LISTENER";
	public static final String LOCK_SCREEN_AD_STATE_CHANGE = "com.qihoo.appstore.ACTION_LOCK_SCREEN_AD_STATE_CHANGE";	
	
	/**
	 * Private, so this class name is reached only through setTransitServiceTarget; it is a fully
	 * qualified class name resolved inside whatever package AppEnv.packageName names.
	 */
	private static final String TRANSIT_SERVICE_CLASS = "com.qihoo.appstore.push.TransitService";

	public static final String PUSH_TYPE = "push_type";
	public static final String PUSH_JSON = "push_json"; // json 格式

	public static final String START_TYPE_APP_PACKAGE_NAME = "start_type_app_package_name";

	public static final String SOURCE = "source";

	/**
	 * The only value here that starts with a slash, so it reads as a path segment rather than an
	 * action or an extra key.
	 */
	public static final String START_APP_PATH = "/startapp";

	public static final String DAEMON_CORE_SERVICE = "com.qihoo.appstore.ACTION_DAEMON_CORE_SERVICE";

	public static final String RTSERVICE_EXTRA_PID = "com.qihoo.appstore.rtservice.EXTRA_PID";
	public static final String CORE_SERVICE_CLASS = "com.qihoo.core.CoreService";

	/**
	 * 后台升级
	 */
	public static final String CHECK_UPDATE_BACKGROUND = "CHECK_UPDATE_BACKGROUND";
	public static final String CHECK_APPSTORE_UPDATE_BACKGROUND = "CHECK_APPSTORE_UPDATE_BACKGROUND";

	public static final String AUTO_UPDATE_APP_AND_SELF_BACKGROUND = "AUTO_UPDATE_APP_AND_SELF_BACKGROUND";

	public static final String CHECK_UPDATE_BACKGROUND_AFTER_SELF = "CHECK_UPDATE_BACKGROUND_AFTER_SELF";

	public static final String AUTO_UPDATE_APP_DAYTIME_AND_SELF_BACKGROUND = "AUTO_UPDATE_APP_DAYTIME_AND_SELF_BACKGROUND";

	public static final String CHECK_UPDATE_BACKGROUND_BY_PUSH_MSG = "CHECK_UPDATE_BACKGROUND_BY_PUSH_MSG";

	public static final String INIT_APK_INFO = "com.qihoo.appstore.checkupdate.INIT_APK_INFO";

	public static final String KEEPALIVE_RESTART = "ACTION_KEEPALIVE_RESTART";

	public static final String CHECK_DOWNLOAD_TASK = "CHECK_DOWNLOAD_TASK";

	public static final String STABLE_NOTIFICATION = "STABLE_NOTIFICATION";

	public static final String RESTART_PUSH = "RESTART_PUSH";

	public static final String TAKE_PUSH_KEEPALIVE = "TAKE_PUSH_KEEPALIVE";

	public static final String PUSH_CHECK_CONNECTING = "ACTION_PUSH_CHECK_CONNECTING";

	public static final String CHECK_GAME_UNION_DOWNLOAD_TASK = "ACTION_CHECK_GAME_UNION_DOWNLOAD_TASK";
	public static final String CHECK_STORAGE_TASK = "ACTION_CHECK_STORAGE_TASK";

	/**
	 * The keys from here to NEED_CHECK_AFTER_DOWNLOAD are camelCase except PACKAGE_LIST
	 * ("package_list"); extras are looked up by exact string, so the case and underscores must
	 * match.
	 */
	public static final String ACTION_TYPE = "actionType";
	public static final String PACKAGE_NAME_EXTRA = "packageName";
	public static final String PACKAGE_LIST = "package_list";
	public static final String DOWNLOAD_TIPS = "downloadTips";
	public static final String DOWNLOAD_FROM = "downloadFrom";
	public static final String ONLY_SILENT_INSTALL = "onlySilentInstall";
	/**
	 * "autoInstall" differs from Consts.AUTO_INSTALL ("auto_install"), so an extra written under
	 * one key is not read under the other.
	 */
	public static final String AUTO_INSTALL_EXTRA = "autoInstall";
	public static final String NOT_VISIBLE = "notVisible";
	public static final String GO_TO_DOWNLOAD = "goToDownload";
	public static final String NEED_CHECK_AFTER_DOWNLOAD = "needCheckAfterDownload";

	/**
	 * An app-defined action, not the platform's Intent.ACTION_PACKAGE_ADDED; a receiver for the
	 * system broadcast does not get this one.
	 */
	public static final String PACKAGE_ADDED = "com.qihoo.appstore.PACKAGE_ADDED";
	
	public static final String BATTERY_START = "com.qihoo.appstore.battery.START";
	public static final String BATTERY_START_EX = "com.qihoo.appstore.battery.START_EX";
	public static final String POWER_RANK_START = "com.qihoo.appstore.battery.POWER_RANK_START";
	public static final String BATTERY_STOP = "com.qihoo.appstore.battery.STOP";
	public static final String PACKAGE_REMOVED_NEED_CLEAR = "com.qihoo.appstore.ACTION_PACKAGE_REMOVED_NEED_CLEAR";
	public static final String HANDLE_SYSTEM_APP = "com.qihoo.appstore.ACTION_HANDLE_SYSTEM_APP";
	
	public static final String OPEN_BROWSER = "com.qihoo.appstore.OPEN_BROWSER";

	public static final String REFRESH_DOWNLOADING_NOTIFICATION = "com.qihoo.appstore.refreshdownloadingnotfication";
	public static final String INSTALLING_NOTIFICATION = "com.qihoo.appstore.installingnotification";
	
	public static final String NOTIFICATION_CORE = "com.qihoo.appstore.notificationCore";

	public static final String KEY_RECEIVE_FROM_PC = "key_receive_from_pc";

	public static final String ROOT_PKG_REMOVE = "com.qihoo.action.root.PKG_REMOVE";
	public static final String REMOVED = "removed";

    public static final String PCDAEMON_FILE_HANDLE = "com.qihoo360.mobilesafe.pcdaemon.filehandle";

	/**
	 * Sets both the explicit component and the package, so the Intent resolves only to
	 * TRANSIT_SERVICE_CLASS inside AppEnv.packageName and not to a matching component in another
	 * app. The given Intent is changed in place and nothing is returned; a null Intent throws
	 * NullPointerException at the first call. AppEnv.packageName is read at call time, so the
	 * current value is used, unlike the PROCESS_ fields in Consts.
	 */
	public static void setTransitServiceTarget(Intent intent) {
		intent.setClassName(AppEnv.packageName, TRANSIT_SERVICE_CLASS);
		intent.setPackage(AppEnv.packageName);
	}
}
