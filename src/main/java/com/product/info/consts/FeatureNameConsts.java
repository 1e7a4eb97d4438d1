/*
 * Collects feature names, source names and extra keys as string literals with no methods or state;
 * values matter only where other code compares or stores them. Several values equal ones in
 * PageNameConsts (recommend, download, update, uninstall, admin), so a string alone does not show
 * which set it came from.
 */
package com.product.info.consts;

public class FeatureNameConsts {

	/**
	 * Most entries in this group extend MOBILE_SAFE's value with a dot and a suffix, so a
	 * startsWith test on that value matches all of them; ANDROID_BROWSER, GAME_CENTER and LAUNCHER
	 * do not share it.
	 */
	public static final String MOBILE_SAFE = "360MobileSafe";
	public static final String MOBILE_SAFE_MAIN_SCREEN = "360MobileSafe.MainScreen";
	public static final String MOBILE_NESS = "360MobileSafe.MobileNess";
	public static final String MOBILE_APP_MGR = "360MobileSafe.MobileAppMGr";
	public static final String MOBILE_APP_SAFE_MARKET = "360MobileSafe.MobileAppSafeMarket";
	public static final String MOBILE_APP_BARCODE = "360MobileSafe.MobileAppBarcode";
	public static final String MOBILE_APP_FLOAT_VIEW = "360MobileSafe.MobileAppFloatView";
	public static final String MOBILE_APP_SOFT_UPGRADE = "360MobileSafe.MobileAppSoftUpgrade";
	public static final String CONTACTS = "360MobileSafe.contacts";
	public static final String MOBILE_SAFE_DOWNLOAD = "360MobileSafe.download";
	public static final String ANDROID_BROWSER = "360AndroidBrowser";
	public static final String GAME_CENTER = "360GameCenter";
	public static final String SECSTORE_SHORT_CUT = "360MobileSafe.SecstoreShortCut";
	public static final String LAUNCHER = "360Launcher";

	public static final String STABLE_NOTIFICATION = "stableNotification"; // 常驻通知栏
	public static final String FROM_UNINSTALL_RECENT_NO_USE = "from_uninstall_recent_no_use";
	public static final String ADMIN = "admin";
	public static final String UNINSTALL = "uninstall";
	public static final String HOME = "home";
	public static final String CATEGORY = "category";
	public static final String RECOMMEND = "recommend";
	public static final String DOWNLOAD = "download";
	public static final String UPDATE = "update";
	public static final String CLEAN = "clean";
	public static final String CHILD_CATEGORY = "childCategory";
	public static final String APP_INFO = "appInfo";
	public static final String SEARCH = "search";
	public static final String BATTERY = "battery";
	/**
	 * "activityKey" and "activity_key" are different strings; data stored under one is not read
	 * under the other.
	 */
	public static final String ACTIVITY_KEY = "activityKey";
	public static final String ACTIVITY_KEY_NAME = "activity_key";
	public static final String URL_STRING = "urlString";
	public static final String CAT_NAME = "catName";
	public static final String SEARCH_CONTENT = "search_content";
	public static final String FROM = "from";
	/**
	 * These two values use upper camel case, unlike the rest; string matching is case-sensitive,
	 * so "searchWord" would not match.
	 */
	public static final String SEARCH_WORD = "SearchWord";
	public static final String INPUT_WORD = "InputWord";

	public static final String UNLOCK_HONGBAO = "unlock_hongbao";
	public static final String UNLOCK_POP_WINDOW = "unlock_pop_window";

	public static final String URL = "url";
	public static final String TITLE = "title";
	
	public static final String STABLE_NOTI_SETTING = "stableNotiSetting";
}
