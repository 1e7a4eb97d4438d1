/*
 * Gathers product-wide constants: nested holder classes of ids, codes and keys, a ShareType enum,
 * Intent extra keys, process names and package names, plus two static helpers that inspect a
 * string. Most fields are compile-time literals that the compiler copies into callers. The
 * PROCESS_ names built from AppEnv.packageName are not literals; they are computed once, when
 * Consts is first initialized, and keep that value afterwards. isPatchFile and getCategoryId
 * depend only on their argument and touch no shared state.
 */
package com.product.info.consts;

import android.text.TextUtils;

import com.qihoo.utils.AppEnv;

public class Consts {

	/**
	 * The holders are inner classes rather than static nested ones, but their fields are
	 * constants, so they are read as Consts.ProductIdConsts.PRODUCT_ID_1 without any instance.
	 */
	public class ProductIdConsts {
		public static final String PRODUCT_ID_1 = "410101";
		public static final String PRODUCT_ID_2 = "100158";
		public static final String PRODUCT_ID_3 = "100507";
		public static final String PRODUCT_ID_4 = "100888";
	}
	
	public class CodeConsts {
		public static final int CODE_FIRST = 10000;
		public static final int CODE_SECOND = 10008;
	}
	
	/**
	 * ModeConsts, OrderConsts, ToggleConsts and the other int holders are separate sets; equal
	 * numbers in two sets carry no shared meaning.
	 */
	public class ModeConsts {
		public static final int MODE_FIRST = 1;
		public static final int MODE_SECOND = 2;
	}
	
	public class DownloadSourceConsts {
		public static final String PC_DOWNLOAD_TASK = "source_pc_download_task";
		public static final String PLUGIN_TASK = "source_plugin_task";
		public static final String PC_TASK = "source_pctask";
		public static final String FROM_OUT = "download_from_out";
		public static final String QIKU_LAUNCHER = "360os_qiku_launcher";//qiku launcher
	}
	
	public class UserConsts {
		public static final String NEW_USER = "new_user"; // 是否为新用户
		public static final String NEWS_OPENED = "news_opened"; // 是否点击查看过
	}
	
	public class ResourceTypeConsts {
		public static final String UNKNOWN = "Unknown";
		
		public static final String APK = "Apk";
		public static final String APK_GAME = "Apk_Game";
		public static final String APK_SOFT = "Apk_Soft";
		
		public static final String BOOK = "Book";
		public static final String RING = "Ring";
		public static final String PHOTO = "Photo";
		public static final String VIDEO = "Video";
		public static final String WALLPAPER = "Wallpaper";
		
		public static final String OTHER = "other";
		public static final String TXT_URL = "txturl";
		public static final String VIDEO_URL = "videourl";
		public static final String QVOD_URL = "qvodurl";
		public static final String LIGHTAPP_URL = "lightappurl";
		public static final String MSG_TXT = "msgtxt";
		public static final String QHVIDEO = "qhvideo";
		public static final String CPBOOK = "cpbook";
		public static final String GROUP_ITEM = "group_item";
		public static final String GROUP_ITEM_VIDEO = "group_item_video";
		public static final String GROUP_ITEM_EBOOK = "group_item_ebook";
		public static final String GROUP_ITEM_RING = "group_item_ring";
		public static final String GROUP_ITEM_WALLPAPER = "group_item_wallpaper";
	}
	
	public class OrderConsts {
		public static final int ORDER_1 = 1;
		public static final int ORDER_2 = 2;
		public static final int ORDER_3 = 3;
	}
	
	public class LauncherConsts {
		public static final String LAUNCHER_TYPE_KEY = "launcherType";
		public static final int LAUNCHER_TYPE_1 = 1;
		public static final int LAUNCHER_TYPE_2 = 2;
	}
	
	/**
	 * A nested enum is implicitly static; ordinals follow declaration order, SHARE_TEXT 0 through
	 * SHARE_MUSIC 3, so reordering the entries changes any ordinal that was saved or compared.
	 */
	public enum ShareType {
		SHARE_TEXT,
        SHARE_URL,
        SHARE_VIDEO,
        SHARE_MUSIC
	}
	
	public class ActionTypeConsts {
		public static final int ACTION_TYPE_1 = 1;
		public static final int ACTION_TYPE_2 = 2;
		public static final int ACTION_TYPE_3 = 3;
		public static final int ACTION_TYPE_4 = 4;
		public static final int ACTION_TYPE_5 = 5;
		public static final int ACTION_TYPE_6 = 6;
		public static final int ACTION_TYPE_7 = 7;
		public static final int ACTION_TYPE_8 = 8;
		/**
		 * The set jumps from 8 to 1001 and 1002; nothing in this holder uses the values between.
		 */
		public static final int ACTION_TYPE_1001 = 1001;
		public static final int ACTION_TYPE_1002 = 1002;
	}
	
	public class ToggleConsts {
		/**
		 * TOGGLE_OFF is 2, not 0, so testing a stored toggle against zero does not detect off.
		 */
		public static final int TOGGLE_ON = 1;
		public static final int TOGGLE_OFF = 2;
	}
	
	public class LauncherActionConsts {
		public static final String ACTION_FIRST_TIME = "LauncherService.action.firsttime";
		public static final String ACTION_PROVIDER = "LauncherService.action.provider";
	}
	
	/**
	 * There is no MESSAGE_TYPE_7; the sequence runs 6, 8, 9, 10, then 100.
	 */
	public class MessageTypeConsts {
		public static final int MESSAGE_TYPE_1 = 1;
		public static final int MESSAGE_TYPE_2 = 2;
		public static final int MESSAGE_TYPE_3 = 3;
		public static final int MESSAGE_TYPE_4 = 4;
		public static final int MESSAGE_TYPE_5 = 5;
		public static final int MESSAGE_TYPE_6 = 6;
		public static final int MESSAGE_TYPE_8 = 8;
		public static final int MESSAGE_TYPE_9 = 9;
		public static final int MESSAGE_TYPE_10 = 10;
		public static final int MESSAGE_TYPE_100 = 100;
	}
	
	public class SortConsts {
		public static final int SORT_1 = 1;
		public static final int SORT_2 = 2;
		public static final int SORT_3 = 3;
		public static final int SORT_4 = 4;
		public static final int SORT_5 = 5;
	}
	
	/**
	 * FLAG_1_EXTRA equals FLAG_1 and FLAG_0_EXTRA equals FLAG_0, so once stored the pairs cannot
	 * be told apart, and both names of a pair cannot be case labels in one switch.
	 */
	public class FlagConsts {
		public static final int FLAG_0 = 0;
		public static final int FLAG_1 = 1;
		public static final int FLAG_2 = 2;
		public static final int FLAG_4 = 4;
		public static final int FLAG_1_EXTRA = 1;
		public static final int FLAG_0_EXTRA = 0;
	}
	
	public class ListTypeConsts {
		public static final int LIST_TYPE_0 = 0;
		public static final int LIST_TYPE_1 = 1;
		public static final int LIST_TYPE_2 = 2;
	}
	
	public class LevelConsts {
		public static final int LEVEL_0 = 0;
		public static final int LEVEL_1 = 1;
		public static final int LEVEL_2 = 2;
	}
	
	public class DownloadKeyConsts {
		public static final String KEY_ID = "download_key_id";
	}
	
	/**
	 * WAN_FORMAT reads its argument through %1$d, so it needs an integer type:
	 * String.format(WAN_FORMAT, 12) gives "12" plus the suffix, while a Double throws
	 * IllegalFormatConversionException. YI_FORMAT uses %1$s and accepts any object, such as a
	 * pre-rounded string like "1.5".
	 */
	public class FormatConsts {
		public static final String WAN_FORMAT = "%1$d万";
		public static final String YI_FORMAT = "%1$s亿";
	}
	
	public class StateConsts {
		public static final int STATE_1 = 1;
		public static final int STATE_2 = 2;
		public static final int STATE_3 = 3;
		public static final int STATE_4 = 4;
		public static final int STATE_5 = 5;
		public static final int STATE_6 = 6;
		public static final int STATE_7 = 7;
		public static final int STATE_100 = 100;
	}
	
	public class UserAgentConsts {
		/**
		 * A fixed literal, so every request that sends it reports the same browser and OS whatever
		 * the real device is.
		 */
		public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Nexus S 4G Build/JRO03C) AppleWebKit/537.9 (KHTML, like Gecko) Chrome/23.0.1260.0 Mobile Safari/537.9";
	}
	
	/**
	 * The keys below mix lower_snake values such as "key_start_app_info_data" with upper-case
	 * "KEY_START_APP_INFO_..." values; pairs such as EXTRA_MSG_APP_LIST_POS and
	 * KEY_EXTRA_MSG_APP_LIST_POS are different strings and cannot stand in for each other.
	 */
	public static final String NOTIFICATION_KEY_STAT_ACTION = "NOTIFICATION_KEY_STAT_ACTION";
	public static final String EXT = "KEY_START_APP_INFO_EXT";
	public static final String AUTO_DOWNLOAD = "auto_download";
	public static final String AUTO_INSTALL = "auto_install";
	public static final String DOWNLOAD = "download";
	public static final String START_ACTIVITY_INDEX = "start_activity_index";
	public static final String FROM_OUT_SIDE_START_TYPE = "from_out_side_start_type";
	public static final String FROM_OUT_SIDE = "from_out_side";
	public static final String WEBVIEW_ACTIVITY_TYPE = "webview_activity_type";
	public static final String START_ACTIVITY_JSON_EXTRA = "start_activity_json_extra";
	public static final String SIGN_MD5_DEFAULT_VALUE = "sign_md5_default_value";
	public static final String KEY_START_APP_INFO_DATA = "key_start_app_info_data";
	public static final String EXTRA_MSG_APP_LIST_POS = "extra_msg_app_list_pos";
	public static final String KEY_START_APP_INFO_DJDATA = "key_start_app_info_djdata";
	public static final String KEY_START_APP_INFO_DJDATA_STR = "key_start_app_info_djdata_str";
	public static final String KEY_START_HONGBAO_INFO = "key_start_hongbao_info";
	public static final String KEY_START_APP_INFO_PNAME = "key_start_app_info_pname";
	public static final String KEY_START_APP_NEED_LOAD_OTHER_RECOMMEND = "key_start_app_need_load_other_recommend";
	public static final String KEY_START_SEARCH_QUERY = "key_start_search_query";
	public static final String KEY_PACKAGE_NAME = "KEY_START_APP_INFO_PACKAGENAME";
	public static final String KEY_DOWNLOAD_EXLOG = "KEY_START_APP_INFO_DOWNLOADEXLOG";
	public static final String KEY_AUTO_DOWNLOAD = "KEY_START_APP_INFO_AUTO_DOWNLOAD";
	public static final String KEY_DJDATA_JSON = "KEY_START_APP_INFO_DJDATA_JSON";
	public static final String KEY_SHOW_CONTENT = "KEY_START_APP_INFO_SHOW_CONTENT";
	public static final String KEY_EXTRA_STAT = "KEY_START_APP_INFO_EXTRA_STAT";
	public static final String KEY_PREPAGE = "KEY_START_APP_INFO_PREPAGE";
	public static final String KEY_SUPPORT_DIFF_UPDATE = "KEY_START_APP_INFO_SUPPORT_DIFF_UPDATE";
	public static final String KEY_EXTRA_MSG_APP_LIST_POS = "KEY_START_APP_INFO_EXTRA_MSG_APP_LIST_POS";
	public static final String KEY_PMP = "KEY_START_APP_INFO_PMP";
	public static final String KEY_DOWNLOAD_URL = "KEY_START_APP_INFO_DOWNLOAD_URL";
	public static final String KEY_DOWNLOAD_FILE_MD5 = "KEY_START_APP_INFO_DOWNLOAD_FILE_MD5";
	public static final String KEY_IS_PMP_AD = "KEY_START_APP_INFO_IS_PMP_AD";

	// 流程进程名
	public static final String PROCESS_DAEMON = AppEnv.packageName + ":daemon";
	public static final String PROCESS_DOWNLOAD = AppEnv.packageName + ":download";
	public static final String PROCESS_UNINSTALL = "com.qihoo.appstore:uninstall";
	public static final String PROCESS_TOOLS = AppEnv.packageName + ":tools";
	public static final String PROCESS_CHANNEL = AppEnv.packageName + ":channel";
	public static final String PROCESS_CRITICAL = "com.qihoo.appstore:critical";
	public static final String PROCESS_PLAY = "com.qihoo.appstore:play_process";
	public static final String PROCESS_SELF_UPDATE = "com.qihoo.appstore:selfupdate";

	public static final String APP_CLASS_NAME = "com.qihoo.appstore.App";
	public static final String PKG_WEBVIEW = "com.qihoo.webview";
	public static final String PKG_BROWSER = "com.qihoo.browser";
	public static final String PKG_IMAGE = "com.qihoo.image";
	public static final String PKG_CLEAN = "com.qihoo.cleandroid_cn";
	public static final String PKG_ANTIVIRUS = "com.qihoo.antivirus";
	public static final String PKG_MOBILE_SAFE = "com.qihoo360.mobilesafe";
	public static final String PKG_MOBILE_SAFE_LITE = "com.qihoo360.mobilesafe_lite";
	
	/**
	 * TextUtils.isEmpty returns false for null and "", so endsWith never runs on null. The test is
	 * a plain case-sensitive suffix match: "a.patch", "a.patch2" and even "mypatch" give true;
	 * "a.patch3" and "a.PATCH" give false.
	 */
	public static boolean isPatchFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			if (path.endsWith("patch") || path.endsWith("patch2")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 将资源类型名映射为分类id：game 为 2，book/ebook 为 3，onebox 为 4，其余（含 soft）为 1
	 * @param channel 资源类型名
	 * @return categoryId
	 */
	public static int getCategoryId(String channel) {
		// compareTo(...) == 0 is an exact, case-sensitive match, so "Game" or " game" keep the
		// starting value 1. channel must not be null, because compareTo is called on it first and
		// would throw NullPointerException.
		int categoryId = 1;
		if (channel.compareTo("game") == 0) {
			categoryId = 2;
		} else if (channel.compareTo("soft") == 0) {
			categoryId = 1;
		} else if (channel.compareTo("book") == 0 || channel.compareTo("ebook") == 0) {
			categoryId = 3;
		} else if (channel.compareTo("onebox") == 0) {
			categoryId = 4;
		}
		return categoryId;
	}
}
