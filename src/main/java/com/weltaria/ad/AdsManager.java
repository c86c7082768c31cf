/*
 * Supplies the ad hooks of AdsManagerTemplate with placeholder views drawn over the screen instead
 * of real ad networks. One shared instance keeps the banner, interstitial and video views plus two
 * ready flags, and each show method first picks its target activity through gameScreen. The
 * interstitial counts as loaded as soon as initInterstital runs, and the video flag starts from
 * isAllowShowVideo. Showing a video clears the flag and sets video status 0; tapping it removes
 * the view, calls videoReward and schedules reloadVideoDelay, after which reloadVideo sets the
 * flag and status 1 again.
 */
package com.weltaria.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 广告平台，AdsManagerTemplate.getInstance() 按类名找到本类。
 * 这里没有真实的广告网络：banner、插屏、激励视频都是放在游戏界面上的占位视图。
 * 点击插屏即关闭插屏；点击视频表示看完并关闭，发放奖励(videoReward)，稍后重新加载视频。
 * 用 Activity 初始化时开始广告请求(startRquestAds)。
 */
public class AdsManager extends AdsManagerTemplate {
	/**
	 * Delay in milliseconds passed to reloadVideoDelay after a video is dismissed, so the next
	 * video becomes ready about one second later.
	 */
	private static final long VIDEO_RELOAD_DELAY = 1000;
	/**
	 * Lazily created in the synchronized getInstance, so concurrent first calls still share a
	 * single object.
	 */
	private static AdsManager instance = null;

	/**
	 * Kept so later hide and show calls can reuse or remove the same views; null means that view
	 * is not currently on screen.
	 */
	private View bannerView = null;
	private View interstitialView = null;
	private View videoView = null;
	/**
	 * Read by isInterstitialReady and isVideoReady; the show methods return without doing anything
	 * while the matching flag is false.
	 */
	private boolean interstitialLoaded = false;
	private boolean videoLoaded = false;

	public static synchronized AdsManager getInstance() {
		if (instance == null) {
			instance = new AdsManager();
		}
		return instance;
	}

	@Override
	public void initAds(Context ctx) {
		super.initAds(ctx);
		// Ad requests start only when initialised with an Activity; an application context runs
		// just the base setup.
		if (ctx instanceof Activity) {
			startRquestAds(ctx);
		}
	}

	@Override
	protected void showBannerView(Context ctx, int bannerType) {
		Activity act = gameScreen(ctx);
		if (act == null) {
			return;
		}
		// A new full-screen layer is added when there is no banner yet or the banner belongs to
		// another activity, for example after the game screen replaced the launch screen;
		// otherwise only its layout params change for the new bannerType.
		if (bannerView == null || bannerView.getContext() != act) {
			RelativeLayout layer = new RelativeLayout(act);
			act.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			bannerView = placeholder(act, "广告：横幅", "ads_banner", 0xFF1565C0);
			layer.addView(bannerView, getBannerLayoutParams(bannerType));
		} else {
			bannerView.setLayoutParams(getBannerLayoutParams(bannerType));
		}
		bannerView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hiddenBannerView(Context ctx) {
		if (bannerView != null) {
			bannerView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initInterstital(Context ctx) {
		// Nothing is fetched, so the interstitial is ready at once, and nothing in this class
		// clears the flag after it is shown.
		interstitialLoaded = true;
	}

	@Override
	protected boolean isInterstitialReady() {
		return interstitialLoaded;
	}

	@Override
	protected void showInterstitalView(Context ctx) {
		Activity act = gameScreen(ctx);
		if (act == null || !interstitialLoaded) {
			return;
		}
		// Removes any interstitial still on screen, so repeated show calls never stack two
		// overlays.
		hiddenInterstitalView(ctx);
		interstitialView = placeholder(act, "广告：插屏（点击关闭）", "ads_interstitial", 0xFF2E7D32);
		// Tapping the placeholder calls closeInterstitial from the template.
		interstitialView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeInterstitial();
			}
		});
		act.addContentView(interstitialView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void hiddenInterstitalView(Context ctx) {
		removeView(interstitialView);
		interstitialView = null;
	}

	@Override
	public void initVideo(Context ctx) {
		super.initVideo(ctx);
		// The video is ready straight after init only when isAllowShowVideo permits it.
		videoLoaded = isAllowShowVideo();
	}

	@Override
	public boolean isVideoReady(Context ctx) {
		return videoLoaded;
	}

	@Override
	public void showVideo(Context ctx, int flag) {
		final Activity act = gameScreen(ctx);
		if (act == null || !videoLoaded) {
			return;
		}
		// The base showVideo runs only after both checks pass, so a call with no activity or no
		// ready video has no effect at all.
		super.showVideo(ctx, flag);
		// The flag and status drop before the view appears, so a second call while the video is
		// shown is ignored until reloadVideo runs.
		videoLoaded = false;
		setVideoStatus(0);
		// Views must be created and added on the UI thread; posting the work keeps showVideo
		// callable from any thread.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				videoView = placeholder(act, "广告：激励视频（点击关闭并领取奖励）", "ads_video", 0xFF6A1B9A);
				videoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Order matters: the view goes first, then the reward, then the delayed
						// reload that marks the next video ready.
						removeView(videoView);
						videoView = null;
						videoReward();
						reloadVideoDelay(VIDEO_RELOAD_DELAY);
					}
				});
				act.addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	@Override
	protected void reloadVideo() {
		videoLoaded = true;
		setVideoStatus(1);
	}

	/**
	 * 广告放在游戏界面上；还没有游戏界面时放在初始化广告的界面上
	 */
	private Activity gameScreen(Context ctx) {
		// The running Cocos2dx activity is preferred; a finishing one is skipped in favour of ctx,
		// and a ctx that is not an Activity gives null so callers do nothing.
		Context game = Cocos2dxActivity.getContext();
		if (game instanceof Activity && !((Activity) game).isFinishing()) {
			return (Activity) game;
		}
		return ctx instanceof Activity ? (Activity) ctx : null;
	}

	private View placeholder(Activity act, String text, String tag, int color) {
		TextView view = new TextView(act);
		view.setText(text);
		view.setTag(tag);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(color);
		// The 100-pixel minimum height keeps the banner visible and tappable even when its layout
		// wraps content.
		view.setMinHeight(100);
		return view;
	}

	private void removeView(View view) {
		// Views without a parent, already removed or never added, are ignored, so removing twice
		// is harmless.
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
