/*
 * Provides the base for rewarded video. getInstance loads a concrete VideoManager by reflection
 * and returns null when it is absent, while the default methods do nothing or report no video
 * ready. isAllowShowVideo gates showing on a setting and, for NO_VIDEO builds, on the days since
 * the first ad init. showVideo records videoFlag, and the handler relays button-status and reward
 * messages to UserGameHelper.
 */
package com.weltaria.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.game.UserGameHelper;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * 视频的模板类
 */
public class VideoManagerTemplate implements Handler.Callback {

	protected static Handler handler = null;
	protected static final String TAG = "Video";

	protected static final int MSG_UPDATE_BUTTOM_STATUS = 0;
	protected static final int MSG_VIDEO_REWARD = 1;

	// 不显示视频的天数（在线参数），1表示一天
	protected static final String NO_VIDEO_PARAM = "NO_VIDEO_DAY";
	// 首次初始化广告的时间
	protected static final String FIRST_INI_AD_TIME = "FIRST_INI_AD_TIME";
	protected static final String NO_VIDEO = "NO_VIDEO";
	protected static final int NO_VIDEO_DAY_DEF = 1;

	public VideoManagerTemplate() {
		// Each new instance replaces the static handler, so messages go to the most recently
		// constructed object; Handler(this) binds to the constructing thread's Looper.
		handler = new Handler(this);
	}

	public int videoFlag = 0;

	public static VideoManagerTemplate getInstance() {
		VideoManagerTemplate _instance = null;
		Class<?> videoManagerClass;
		try {
			// Any failure, from a missing class to a failed cast, yields null, so callers must
			// check the result.
			videoManagerClass = Class.forName("com.weltaria.ad.VideoManager");
			Method mGetInstance = videoManagerClass.getMethod("getInstance",
					new Class[] {});
			_instance = (VideoManagerTemplate) mGetInstance.invoke(videoManagerClass,
					new Object[] {});
		} catch (Exception e1) {
			_instance = null;
			UserApp.LogD("VideoManagerTemplate getInstance is null");
		}

		return _instance;
	}

	public void initVideo(Context ctx) {

	}

	public boolean isVideoReady(Context ctx) {
		return false;
	}

	public boolean isAllowShowVideo() {
		boolean ret = false;
		ret = AdsContantReader.getAdsContantValueBool("ShowVideoAd", false);
		if (ret) {
			// 无视频渠道在首次初始化广告后的若干天内不显示视频
			if (UserApp.getAppVerType().indexOf(NO_VIDEO) > -1) {
				Date curDate = new Date();
				Object firstInitAdTime = UserApp.curApp()
						.getSharePrefParamValue(FIRST_INI_AD_TIME, "");
				long firstTime = TypeUtil.ObjectToLongDef(firstInitAdTime,
						curDate.getTime());
				int no_video_day = TypeUtil.ObjectToIntDef(
						BaseActivityHelper
								.getOnlineConfigParams(NO_VIDEO_PARAM),
						NO_VIDEO_DAY_DEF);
				// Counts whole days, truncated: after 23 hours the interval is 0 and video stays
				// hidden under the default of 1 day, and after 47 hours it is 1, so video is
				// allowed.
				long interval_time = (curDate.getTime() - firstTime)
						/ (24 * 3600 * 1000);
				if (interval_time < no_video_day) {
					return false;
				}
			}
			ret = true;
		}
		return ret;

	}

	/**
	 * 显示视频，并记录videoFlag
	 * 
	 * @param ctx
	 * @param videoFlag
	 */
	public void showVideo(Context ctx, int videoFlag) {
		this.videoFlag = videoFlag;
	}

	public void onPause() {

	}

	public void onResume() {

	}

	public void onDestory() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_UPDATE_BUTTOM_STATUS) {// 更新按钮状态
			UserApp.LogD(TAG, "更新按钮状态：" + msg.arg1);
			UserGameHelper.setVideoButtonStatus(msg.arg1);

		} else if (msg.what == MSG_VIDEO_REWARD) {// 获取奖励
			UserApp.LogD(TAG, "获取奖励");
			// Uses the videoFlag stored by the last showVideo call, so a second showVideo before
			// the reward changes which flag is rewarded.
			UserGameHelper.afterVideo(videoFlag);
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}

}
