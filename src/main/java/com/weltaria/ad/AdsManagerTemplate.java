/*
 * Routes banner, interstitial and rewarded-video requests through one Android Handler, so the show
 * and hide work runs on the thread that called startRquestAds. That method has to run first: it
 * calls the init hooks and then creates the handler, and until then every public show, hide and
 * video call is dropped because handler is null. The public methods post message codes, and the
 * handler sends each one back to an overridable protected hook (init, show, hide, readiness), most
 * of which are empty here. An interstitial is posted only when the willShowInterstital flag is
 * set, that flag is cleared after one post, and each post also sends analytics events. Video work
 * goes to the VideoManagerTemplate singleton whenever it exists.
 */
package com.weltaria.ad;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.game.UserGameHelper;

import java.lang.reflect.Method;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdsManagerTemplate extends AdsManagerTemplateBase{
	public static boolean isNeedGetFource = true;
	public enum ADSTYPE{
		BANNER,		//banner广告
		INSERT,     //插屏广告
		SPLASH,		//开屏广告
		NATIVE,		//信息流1
		NATIVE2,	//信息流2
	}
	
	public enum TrackType{
		TRACK_DRAW,     //展示广告
		TRACK_SHOW, 	//展示广告
		TRACK_CLOSE,	//关闭广告
		TRACK_CLICK,	//点击广告
		TRACK_DOWN,     //下载广告
		TRACK_INSTALL,  //安装广告
		TRACK_OPEN,		//打开广告
	}
	
	public interface AdsFeedCallback {
		void onRequestFeedAdSuccess(String msg, List<FeedAdsInfo> adsInfo);
		void onRequestFeedAdFail(String msg,int code);
	}

	/**
	 * Message what codes; the posting methods below and the switch in startRquestAds must use the
	 * same values.
	 */
	public static final int MSG_SHOW_BANENR = 0,
							MSG_HIDDEN_BANENR = 1,
							MSG_SHOW_INTERSTITAL = 2,
							MSG_HIDDEN_INTERSTITAL = 3,
							MSG_SHOW_SPLASH = 4,
							MSG_VIDEO_STATUS = 5,
							MSG_VIDEO_REWARD = 6,
							MSG_VIDEO_RETRY = 8;
	


	protected String adName = "ad platform";

	protected Handler handler = null;
	
	protected boolean willShowInterstital =false;
	
	protected int videoFlag = 0;
	
	protected boolean canShowIntertitial = false;
	
	/**
	 * Set once from willShowInterstital when the object is built, so it starts false and does not
	 * follow later changes to that flag.
	 */
	public boolean isOutside = willShowInterstital;


	/**
	 * Loads AdsManager by reflection and calls its static no-argument getInstance. Any failure,
	 * including a result that is not an AdsManagerTemplate, prints a stack trace and returns null,
	 * so callers must check for null.
	 */
	public static AdsManagerTemplate getInstance() {
		AdsManagerTemplate adsManagerTemplate = null;
		Class param[] = {};
		try {
			Class<?> adMangaer = Class.forName("com.weltaria.ad.AdsManager");
			Method mthod = adMangaer.getMethod("getInstance",param);
			adsManagerTemplate = (AdsManagerTemplate) mthod.invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return adsManagerTemplate;
	}

	public void initAds(Context ctx) {
		saveInitTime(ctx);
	}

	public void initAds(Application ctx) {
		saveInitTime(ctx);
	}

	/**
	 * The init hooks run before the handler exists, so any show or hide call they make is dropped.
	 * The handler uses the looper of the calling thread.
	 */
	public void startRquestAds(final Context ctx) {
		willInitBanner(ctx);
		willInitInterstital(ctx);
		initVideo(ctx);
		initBannerAndInterstitial(ctx);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SHOW_BANENR:
					UserApp.LogD(adName, "Banner:show");
					showBannerView(ctx,msg.arg1);
					break;
				case MSG_HIDDEN_BANENR:
					UserApp.LogD(adName, "Banner:hidden");
					hiddenBannerView(ctx);
					break;
				case MSG_SHOW_INTERSTITAL:
					UserApp.LogD(adName, "Intertital:show");
					// The result is stored in the field so that interstitalTrack, called right
					// after, records the same decision.
					canShowIntertitial = canShowIntertitial(ctx);
					if(canShowIntertitial) {
						showInterstitalView(ctx);
					}

					//插屏统计
					interstitalTrack(ctx ,msg);
					break;
				case MSG_HIDDEN_INTERSTITAL:
					UserApp.LogD(adName, "Intertital:hidden");
					hiddenInterstitalView(ctx);
					break;
				case MSG_VIDEO_STATUS:
					UserApp.LogD(adName, "Video:status=" + msg.arg1);
					UserGameHelper.setVideoButtonStatus(msg.arg1);
					break;
				// The reward uses videoFlag, which showVideo stored, so the flag from the last
				// showVideo call wins.
				case MSG_VIDEO_REWARD:
					UserApp.LogD(adName, "Video:reward");
					UserGameHelper.afterVideo(videoFlag);
					break;
					case MSG_VIDEO_RETRY:
						UserApp.LogD(adName, "Video:retry");
						reloadVideo();
						break;
				default:
					break;
				}
			}
		};
	}

	protected void willInitBanner(Context ctx){
		if(!isNoBanner()) {
			initBanner(ctx);
		}
	}
	protected void initBanner(Context ctx) {

	}

	protected void showBannerView(Context ctx,int bannerType) {

	}

	protected void hiddenBannerView(Context ctx) {
	
	}
	protected void willInitInterstital(Context ctx){
		if(!isNoInterstitial()){
			initInterstital(ctx);
		}
	}

	protected void initInterstital(Context ctx) {

	}
	/**
	 * Sends events whose values are built from game. For game "home": "home_all" is always sent,
	 * "home_select" only if canShowIntertitial is set, and "home_show" only if the ad is also
	 * ready. For an install version, each event is sent again under Insertads_version. An empty or
	 * null game only logs a note; the events are still sent, and a null game gives "null_all".
	 */
	private void interstitalTrack(final Context ctx ,final Message msg) {
		String game = (String) msg.obj;
		String events = "Insertads";
		String events_version = "Insertads_version";
		boolean isInstallVersion = UserGameHelper.isInstallVersion();
		if(TextUtils.isEmpty(game)) {
			UserApp.LogD("插屏，统计传参为空");
		}

		BaseActivityHelper.onEvent(ctx, events, game + "_all");

		UserApp.LogD(String.format("插屏统计， %s", game + "_all"));

		if (isInstallVersion) {
			BaseActivityHelper.onEvent(ctx, events_version, game + "_all");
			UserApp.LogD(String.format("插屏统计，首次安装: %s", game + "_all"));
		}

		//插屏选中统计
		if(canShowIntertitial ) {
			BaseActivityHelper.onEvent(ctx, events, game + "_select");
			UserApp.LogD(String.format("插屏统计， %s", game + "_select"));

			if (isInstallVersion) {
				BaseActivityHelper.onEvent(ctx, events_version, game + "_select");
				UserApp.LogD(String.format("插屏统计，首次安装: %s", game + "_select"));
			}

			//插屏展示统计
			if (isInterstitialReady()) {
				BaseActivityHelper.onEvent(ctx, events, game + "_show");
				UserApp.LogD(String.format("插屏统计， %s", game + "_show"));

				if (isInstallVersion) {
					BaseActivityHelper.onEvent(ctx, events_version, game + "_show");
					UserApp.LogD(String.format("插屏统计，首次安装: %s", game + "_show"));
				}
			}
		}

	}
	protected void showInterstitalView(Context ctx) {

	}

	public void requestFeedAds(Context ctx,String code,int num, AdsFeedCallback callback){

	}

 	public void trackFeedAds(TrackType trackType, int  adsTyppe, View adsContent) {
	}

 	/**
 	 * Returns false by default, so without an override the "_show" event is never sent.
 	 */
 	protected boolean isInterstitialReady(){
		return false;
	}
	
	public void exitInterstitial(){
	}
	protected void hiddenInterstitalView(Context ctx) {

	}
	public void willInitSplash(Context ctx) {
		if(!isNoSplash()){
			initSplash(ctx);
		}
	};
	public void initSplash(Context ctx) {
	}

	public void initVideo(Context ctx) {
		if (VideoManagerTemplate.getInstance() != null) {
			VideoManagerTemplate.getInstance().initVideo(ctx);
		}
	};

	public boolean isVideoReady(Context ctx) {
		return false;
	}

	/**
	 * The flag is stored before the video is handed off, so the later reward message can read it.
	 * The Cocos2dx activity context is passed, not ctx.
	 */
	public void showVideo(Context ctx, int flag) {
		videoFlag = flag;
		if (VideoManagerTemplate.getInstance() != null) {
			VideoManagerTemplate.getInstance().showVideo(Cocos2dxActivity.getContext(), flag);
		}
	};

	/**
	 * Does nothing unless video is allowed and startRquestAds has created the handler; the status
	 * is applied on the handler's thread.
	 */
	public void setVideoStatus(int status) {
		if (isAllowShowVideo()) {
			if (handler != null) {
				UserApp.LogD(adName, "视频状态:" + status);
				Message msg = handler.obtainMessage();
				msg.what = MSG_VIDEO_STATUS;
				msg.arg1 = status;
				handler.sendMessage(msg);
			}
		}
	}

	public void videoReward() {
		if (isAllowShowVideo()) {
			if (handler != null) {
				UserApp.LogD(adName, "获取视频奖励");
				Message msg = handler.obtainMessage();
				msg.what = MSG_VIDEO_REWARD;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * The delay is in milliseconds; the queued retry message leads to reloadVideo.
	 */
	protected void reloadVideoDelay(long delay) {
		if (isAllowShowVideo()) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_VIDEO_RETRY;
				handler.sendMessageDelayed(msg, delay);
			}
		}
	}

	protected void reloadVideo() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	};

	public void onConfigurationChanged(Context ctx,Configuration newConfig) {
	};

	/**
	 * Shows an interstitial only if one was requested earlier through willShowInterstitial, so a
	 * pending ad appears when the app resumes.
	 */
	public void onResume() {
		showInterstitial("home");
		if (VideoManagerTemplate.getInstance() != null) {
			VideoManagerTemplate.getInstance().onResume();
		}
	};

	public void onPause() {
		if (VideoManagerTemplate.getInstance() != null) {
			VideoManagerTemplate.getInstance().onPause();
		}
	};
	

	public boolean onBackPressed() {
		return false;
	};

	/**
	 * Drops all pending messages, including delayed video retries. The handler is kept, so later
	 * posts are still accepted.
	 */
	public void onDestory() {
		UserApp.LogD(adName, "onDestroy");
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	public void showBanner(int bannerType) {
		if (!isNoBanner()) {
			if (handler != null) {
				UserApp.LogD(adName, "显示banner");
				Message msg = handler.obtainMessage();
				msg.what = MSG_SHOW_BANENR;
				msg.arg1 = bannerType;
				handler.sendMessage(msg);
			}
		}
	}

	public void hiddenBanner() {
		if (!isNoBanner()) {
			if (handler != null) {
				UserApp.LogD(adName, "隐藏banner");
				Message msg = handler.obtainMessage();
				msg.what = MSG_HIDDEN_BANENR;
				handler.sendMessage(msg);
			}
		}
	}
	
	public void willShowInterstitial(){
	
		if(!isNoInterstitial()){
			UserApp.LogD(adName, "准备显示插屏");
			willShowInterstital = true;
		}
	}

	/**
	 * The flag is cleared only after a message is posted. If the handler is still null, the
	 * request stays pending for the next call, such as the one in onResume.
	 */
	public void showInterstitial(String game) {

		if (!isNoInterstitial() && willShowInterstital) {
			if (handler != null) {
				UserApp.LogD(adName, "显示插屏");
				Message msg = handler.obtainMessage();
				msg.what = MSG_SHOW_INTERSTITAL;
				msg.obj = game;
				handler.sendMessage(msg);
				willShowInterstital  = false;
			}
		}
	}
	/**
	 * Sets the flag and posts at once, unless interstitials are disabled.
	 */
	public void showInterstitialAtOnce(String game) {
		willShowInterstitial();
		showInterstitial(game);
	}

	public void closeInterstitial() {
		if (!isNoInterstitial()) {
			if (handler != null) {
				UserApp.LogD(adName, "关闭插屏");
				Message msg = handler.obtainMessage();
				msg.what = MSG_HIDDEN_INTERSTITAL;
				handler.sendMessage(msg);
			}
		}
	}
	
	public void initPlatform() {
		
	}
	public void initPlatform(List<Class<?>> classList) {
		
	}

	public void initBannerAndInterstitial(Context ctx) {
	}

	/**
	 * Shuts down the video manager first, then discards every queued message.
	 */
	public void stop() {
		UserApp.LogD(adName, "onDestroy");
		if (VideoManagerTemplate.getInstance() != null) {
			VideoManagerTemplate.getInstance().onDestory();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
	};

}
