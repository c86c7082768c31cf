/*
 * Holds shared compile-time values: a development flag, help and policy file prefixes, language
 * codes, intent action strings for the app's screens, a request code, parameter key names and
 * store-channel lookup tables.
 */
package com.weltaria.common;

public class Constant {
	/**
	 * As a static final boolean this is a constant variable, so javac inlines it into every class
	 * that reads it; changing it means recompiling those classes, not just this one.
	 */
	public static final boolean DO_DEV = true;
	
	public static final String HELP_FILE_PR = "help";
	public static final String POLICY_FILE_PR = "policy";
	public static final String APP_SHOW_FILENAME = "app_show.png";
	
	public static final String zh_CN_LANGUAGE = "zh_CN";
	public static final String zh_TW_LANGUAGE = "zh_TW";
	public static final String default_LANGUAGE = "";
	public static final String LAST_USE_VERSION_KEY = "LAST_USE_VERSION";
	
	/**
	 * Action strings that name the app's screens; any code or declaration that matches on them
	 * must use the same text.
	 */
	public static final String REG_ACTION = "com.weltaria.app.reg";
	public static final String LOGIN_ACTION = "com.weltaria.app.login";
	public static final String MAIN_ACTION = "com.weltaria.app.main";
	public static final String FEEDBACK_ACTION = "com.weltaria.app.feedback";
	public static final String ABOUT_ACTION = "com.weltaria.app.about";
	public static final String EXIT_ACTION = "com.weltaria.app.exit";
	public static final String SETTING_ACTION = "com.weltaria.app.preferences";
	public static final String HELP_ACTION = "com.weltaria.app.help";
	public static final String POLICY_ACTION = "com.weltaria.app.policy";
	public static final String GUIDE_ACTION = "com.weltaria.app.guide";
	public static final String WEB_ACTION = "com.weltaria.app.web";
	
	/**
	 * Request code for the comment screen; onActivityResult in the main activities compares
	 * against it to record that the user has commented.
	 */
	public static final int COMMENT_RQCODE = 119;
	
	/**
	 * Key names for stored or sent values; renaming one means values saved under the old text are
	 * no longer found under the new key.
	 */
	public static final String PRARAM_LASTUSERNAME = "lastUserName";
	public static final String PRARAM_LASTPASSWORD = "lastPassword";
	public static final String PRARAM_DATA_VER = "dataver";
	public static final String PRARAM_USESSIONID = "usessionid";
	
	public static final String PRARAM_CLIENT_TYPE = "clienttype";
	public static final String PRARAM_CLIENT_VER = "clientver";
	public static final String PRARAM_CLIENT_INFO = "clientinfo";
	public static final String PRARAM_CLIENT_ID = "clientid";
	public static final String PRARAM_CLIENT_IMEI = "clientimei";
	public static final String PRARAM_CLIENT_IMSI = "clientimsi";
	public static final String PRARAM_CLIENT_MAC = "clientmac";
	public static final String PRARAM_CLIENT_CPU = "clientcpu";
	
	
	/**
	 * Package names used to identify install channels; 29 entries.
	 */
	public static final String[] PUB_CHANNEL_APPS = {
		"app.aligame.cn",
		"cn.goapk.market",
		"com.baidu.appsearch",
		"com.aspire.mm",
		"com.egame",
		"com.infinit.wostore.ui",
		"com.gionee.aora.market",
		"com.android.vending",
		"com.hiapk.marketpho",
		"com.huawei.appmarket",
		"com.qiyi.video",
		"com.lenovo.leos.appstore",
		"com.letv.app.appstore",
		"com.market2345",
		"com.qihoo.appstore",
		"com.m4399.gamecenter",
		"com.meizu.store",
		"com.mumayi.market.ui",
		"cn.ninegame.gamemanager.yz",
		"com.oppo.market",
		"com.sec.android.app.samsungapps",
		"com.sogou.androidtool",
		"com.tencent.android.qqdownloader",
		"com.bbk.appstore",
		"com.wandoujia.phoenix2",
		"com.xiaomi.market",
		"com.yingyonghui.market",
		"com.joinme.maindaemon",
		"com.amazon.venezia"
	};
	/**
	 * Also 29 entries, in an order that lines up index by index with PUB_CHANNEL_APPS, so entries
	 * must be added or removed at the same position in both arrays to keep the pairing.
	 */
	public static final String[] PUB_CHANNEL_TAGS = {
		"ali",
		"anzhi",
		"baidu",
		"yidong",
		"tianyi",
		"liantong",
		"jinli",
		"google",
		"anzhuo",
		"huawei",
		"iqiyi",
		"lianxiang",
		"letv",
		"2345",
		"360",
		"4399",
		"meizu",
		"mumayi",
		"jiuyou",
		"oppo",
		"samsung",
		"sougou",
		"tencent",
		"vivo",
		"wandoujia",
		"xiaomi",
		"yingyonghui",
		"zte",
		"amazon"
	};
}
