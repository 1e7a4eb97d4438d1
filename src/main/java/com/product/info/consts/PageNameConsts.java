/*
 * Page-name strings as compile-time literals with no behaviour or state. Values such as recommend,
 * admin, download, update and uninstall equal FeatureNameConsts entries, so a bare string does not
 * tell which set it came from.
 */
package com.product.info.consts;

public class PageNameConsts {

	public static final String START_PAGE = "start_page";
	public static final String START_SUB_PAGE = "start_sub_page";
	public static final String RECOMMEND = "recommend";
	public static final String GAME = "game";
	public static final String SOFT = "soft";
	public static final String APP_GROUP = "app_group";
	public static final String ADMIN = "admin";
	public static final String WEB = "web";
	public static final String APP_INFO = "app_info";
	public static final String SKIN = "skin";
	public static final String DOWNLOAD = "download";
	public static final String APP_GROUP_MAIN = "app_group_main";
	public static final String UPDATE = "update";
	public static final String UNINSTALL = "uninstall";
	public static final String WEB_HONGBAO = "web_hongbao";
	public static final String WEB_BENEFIT = "web_benefit";
}
