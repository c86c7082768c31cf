package com.weltaria.ad;

/**
 * 广告、支付、登录等的配置。ContantReader 按名字反射读取这里的公有静态变量，
 * 没有列出的变量取调用处给的默认值。
 */
public class AdsConstant {
	// 广告开关
	public static boolean ShowBannerAd = true;
	public static boolean ShowInterstitialAd = true;
	public static boolean ShowVideoAd = true;
	public static boolean ShowSplashAd = false;

	// 支付：支持支付，退出时走支付SDK的退出
	public static boolean SupportPay = true;
	public static boolean ShowPayExit = true;

	// 游戏登录方式：0 不登录，1 游客，2 第三方SDK，3 应用本身
	public static int GameLoginType = 1;

	// 分享方式：0 ShareSDK，其他 系统分享
	public static int ShareMode = 0;
	public static String SHARE_SDK_KEY = "weltaria-share";
	public static String SHARE_SDK_SECRET = "weltaria-share-secret";

	// 蓝牙对战游戏
	public static boolean isBluetoothGames = true;
}
