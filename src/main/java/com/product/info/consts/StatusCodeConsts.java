/*
 * Defines integer status codes named after their own values, plus one lookup that maps a package
 * name to a number. The codes run 0 to 22, then 1000, then 2000 to 2003, then 20004 to 20037 with
 * no 20014; any other number has no constant here. getAppTypeByPackage uses literals rather than
 * these fields, yet its results land on the same numbers, for example its fallback 20022 equals
 * STATUS_20022, and 5 or 9 to 16 equal the matching STATUS_ values.
 */
package com.product.info.consts;

public class StatusCodeConsts {
	
	public static final int STATUS_0 = 0;
	public static final int STATUS_1 = 1;
	public static final int STATUS_2 = 2;
	public static final int STATUS_3 = 3;
	public static final int STATUS_4 = 4;
	public static final int STATUS_5 = 5;
	public static final int STATUS_6 = 6;
	public static final int STATUS_7 = 7;
	public static final int STATUS_8 = 8;
	public static final int STATUS_9 = 9;
	public static final int STATUS_10 = 10;
	public static final int STATUS_11 = 11;
	public static final int STATUS_12 = 12;
	public static final int STATUS_13 = 13;
	public static final int STATUS_14 = 14;
	public static final int STATUS_15 = 15;
	public static final int STATUS_16 = 16;
	public static final int STATUS_17 = 17;
	public static final int STATUS_18 = 18;
	public static final int STATUS_19 = 19;
	public static final int STATUS_20 = 20;
	public static final int STATUS_21 = 21;
	public static final int STATUS_22 = 22;
	public static final int STATUS_1000 = 1000;
	public static final int STATUS_2000 = 2000;
	public static final int STATUS_2001 = 2001;
	public static final int STATUS_2002 = 2002;
	public static final int STATUS_2003 = 2003;
	public static final int STATUS_20004 = 20004;
	public static final int STATUS_20005 = 20005;
	public static final int STATUS_20006 = 20006;
	public static final int STATUS_20007 = 20007;
	public static final int STATUS_20008 = 20008;
	public static final int STATUS_20009 = 20009;
	public static final int STATUS_20010 = 20010;
	public static final int STATUS_20011 = 20011;
	public static final int STATUS_20012 = 20012;
	public static final int STATUS_20013 = 20013;
	public static final int STATUS_20015 = 20015;
	public static final int STATUS_20016 = 20016;
	public static final int STATUS_20017 = 20017;
	public static final int STATUS_20018 = 20018;
	public static final int STATUS_20019 = 20019;
	public static final int STATUS_20020 = 20020;
	public static final int STATUS_20021 = 20021;
	public static final int STATUS_20022 = 20022;
	public static final int STATUS_20023 = 20023;
	public static final int STATUS_20024 = 20024;
	public static final int STATUS_20025 = 20025;		
	public static final int STATUS_20026 = 20026;		
	public static final int STATUS_20027 = 20027;		
	public static final int STATUS_20028 = 20028;
	public static final int STATUS_20029 = 20029;
	public static final int STATUS_20030 = 20030;
	public static final int STATUS_20031 = 20031;
	public static final int STATUS_20032 = 20032;
	public static final int STATUS_20033 = 20033;
	public static final int STATUS_20034 = 20034;
	public static final int STATUS_20035 = 20035;
	public static final int STATUS_20036 = 20036;
	public static final int STATUS_20037 = 20037;


	/**
	 * 按包名取应用类型，未知包名返回 20022
	 */
	public static int getAppTypeByPackage(String targetPackage) {
		// Every test calls equals on the literal, so a null targetPackage matches nothing and
		// returns the fallback instead of throwing. Matching is exact and case-sensitive, so a
		// differently cased package name also falls through. Each branch assigns app once and
		// control reaches the single return.
		int app;
		if ("com.qihoo.video".equals(targetPackage)) {
			app = 5;
		} else if ("com.qihoo.browser".equals(targetPackage)) {
			app = 9;
		} else if ("com.qihoo360.mobilesafe".equals(targetPackage)) {
			app = 10;
		} else if ("net.qihoo.launcher.widget.clockweather".equals(targetPackage)) {
			app = 11;
		} else if ("com.qihoo.gameunion".equals(targetPackage)) {
			app = 12;
		} else if ("com.zhongxing.gameunion".equals(targetPackage)) {
			app = 13;
		} else if ("com.yuxin.gameunion".equals(targetPackage)) {
			app = 14;
		} else if ("com.qihoo.freewifi".equals(targetPackage)) {
			app = 15;
		} else if ("cn.qihoo.msearch".equals(targetPackage)) {
			app = 16;
		} else {
			app = 20022;
		}
		return app;
	}	

}
