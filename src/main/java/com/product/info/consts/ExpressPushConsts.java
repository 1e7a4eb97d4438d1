/*
 * A plain holder of string keys, two broadcast action names, a charset name, a flag string and one
 * int code, all compile-time literals, so there is no state and no call order.
 */
package com.product.info.consts;

public class ExpressPushConsts {

	public static final String SAVED_SIZE_ABOUT_MERGE = "SAVED_SIZE_ABOUT_MERGE";
	/**
	 * "UTF-8" is the standard Java charset name, so it is accepted by Charset.forName and
	 * String.getBytes.
	 */
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String EMS_APP_NAME = "MINI360EMS";
	/**
	 * Defined as EMS_APP_NAME, so both fields always hold the same value and editing that one
	 * literal changes both.
	 */
	public static final String EMS_SERVICE_NAME = EMS_APP_NAME;
	/**
	 * The string "1", not an int or boolean; a match needs String.equals with "1", so 1 as an int
	 * or "true" are not equal to it.
	 */
	public static final String ENABLED_VALUE = "1";
	public static final String EMS_DEVICE_ID = "ems_deviceID";
	public static final String EMS_CHANNEL = "ems_channel";
	public static final String EMS_PUSH_TOKEN = "ems_push_token";
	public static final String EMS_TO_ID = "ems_toid";
	public static final String FORCE_CLOSE_PUSH = "force_close_push";
	public static final String DAY_INDEX_FOR_CONNECT_TIME = "day_index_for_connect_time";
	public static final String CONNECT_TIME_ONE_DAY = "connect_time_one_day";
	public static final String EMS_TOKEY = "ems_tokey";
	public static final String EMS_PERMIT_CODE = "ems_permitcode";
	public static final String EMS_NEED_PERMIT = "ems_needpermit";
	public static final String EMS_CREATE_TIME = "ems_createtime";
	public static final String EMS_LAST_ID_V2 = "ems_lastid_v2";
	public static final String EXPRESS_MINI_SUFFIX = ".express_mini";
	public static final String ACTION_PUSH_MESSAGE = "com.qihoo.express.mini.push.message.broadcast";
	public static final String ACTION_DELETE_ALL_MESSAGES = "com.qihoo.express.mini.delete.all.message.broadcast";
	public static final int EXPRESS_CODE = 10101;
	public static final String LINKED_BY_PC = "linked_by_pc";
	public static final String LOCAL_CACHE_MIDS = "local_cache_mids";
	public static final String LOCAL_CACHE_MID_PCVER = "local_cache_mid_pcver";
	public static final String LOCAL_CACHE_RECOMMEND_APP = "local_cache_recommandapp";
	public static final String OPEN_SOUND = "open_sound";
	public static final String PHONE_MAC = "phone_mac";
}
