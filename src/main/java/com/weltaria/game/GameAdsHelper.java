/*
 * Static entry points that pass banner, interstitial and video requests to the ad manager, logging
 * each call except the two boolean queries isShowVideoStatic and isShowGameAdsBtnStatic. Those two
 * query AdsManagerTemplateBase statically and never call getInstance. The video methods take their
 * context from Cocos2dxActivity.getContext(), so they depend on the cocos2d-x activity having set
 * it.
 */
package com.weltaria.game;

import com.weltaria.ad.AdsManagerTemplate;
import com.weltaria.ad.AdsManagerTemplateBase;
import com.weltaria.common.UserApp;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 公共的游戏帮助类，可以在java中调用显示插屏，或者在C++的refection调用显示插屏的静态方法
 * 为了不产生不必要的类对象，都是直接的静态函数调用，不调用类初始化
 */
public class GameAdsHelper {

	/**
	 * The position value is passed to showBanner unchanged; its meaning is decided by the ad
	 * manager.
	 */
	public static void showBannerStatic(int pos){
		UserApp.LogD("显示bannser");
		AdsManagerTemplate.getInstance().showBanner(pos);
	}
	public static void hideBannerStatic(){
		UserApp.LogD("隐藏bannser");
		AdsManagerTemplate.getInstance().hiddenBanner();
	}
	
	public static void showInterstitialStatic(String game){
		UserApp.LogD("显示插屏");
		// The game string goes to showInterstitialAtOnce unchanged.
		AdsManagerTemplate.getInstance().showInterstitialAtOnce(game);
	}
	public static void closeInterstitialStatic(){
		UserApp.LogD("关闭插屏");		
		AdsManagerTemplate.getInstance().closeInterstitial();
	}
	
	public static boolean isShowVideoStatic(){
		return AdsManagerTemplateBase.isAllowShowVideo();
	}
	public static boolean isVideoReadyStatic(){
		UserApp.LogD("视频是否可见");
		return AdsManagerTemplate.getInstance().isVideoReady(Cocos2dxActivity.getContext());
	}
	public static void showVideoStatic(int videoFlag){
		UserApp.LogD("显示视频");
		AdsManagerTemplate.getInstance().showVideo(Cocos2dxActivity.getContext(),videoFlag);
	}
	
	public static boolean isShowGameAdsBtnStatic(){
		return AdsManagerTemplateBase.isShowGameAdsBtnStatic();
	}
	
}
