/*
 * Decides whether each ad kind may be shown and resolves ad slot IDs. It combines boolean flags
 * from AdsContantReader, markers searched for as substrings of UserApp.getAppVerType(), day counts
 * from online config, and the first-init time stored in shared preferences under
 * FIRST_INI_AD_TIME. The day-window gates measure whole days elapsed since that stored time, which
 * saveInitTime or the WARN branch of getAppSwitch writes once. The static wrappers at the end
 * forward to AdsManagerTemplate.getInstance(). Only canShowIntertitial keeps per-instance state:
 * the time of the last allowed interstitial.
 */
package com.weltaria.ad;

import android.content.Context;
import android.widget.RelativeLayout;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeUtil;

import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdsManagerTemplateBase {

    /**
     * Markers like this are matched with indexOf against the app version type. Each *_PARAM is an
     * online config key giving a suppression length in days, and each *_DEF is the int fallback
     * for it.
     */
    private static final String FIRST_BANNER = "FIRST_BANNER";
    private static final String NO_BANNER_AD = "NO_BANNER";
    private static final String NO_BANNER_AD_PARAM = "NO_BANNER_DAY";
    private static final int NO_BANNER_AD_DAY_DEF = 1;

    private static final String FIRST_INTERAD = "FIRST_INTERAD";
    private static final String NO_INTER_AD = "NO_INTERAD";
    private static final String NO_INTER_AD_PARAM = "NO_INTERAD_DAY";
    private static final int NO_INTER_AD_DAY_DEF = 1;

    private static final String NO_SPLASH_AD = "NO_SPLASH";
    private static final String NO_SPLASH_AD_PARAM = "NO_SPLASH_DAY";
    private static final int NO_SPLASH_AD_DAY_DEF = 1;

    protected static final String NO_VIDEO = "NO_VIDEO";
    protected static final String NO_VIDEO_PARAM = "NO_VIDEO_DAY";
    protected static final int NO_VIDEO_DAY_DEF = 1;

    static final String HIDDENGAMEADS = "HIDDEN_ADS_BTN";
    static final String HIDDENGAMEADS0 = "HIDDEN_ADS_BTN0";
    static final int GAMEADS_DAY_DEF = 1;

    /**
     * Shared-preference key whose value is epoch milliseconds as decimal text; it is written only
     * while empty.
     */
    public static final String FIRST_INI_AD_TIME = "FIRST_INI_AD_TIME";

    /**
     * Key read through getAndroidValue; the value is multiplied by 1000 below, so it holds epoch
     * seconds. FIRST_AD_DAY_DEF is the after-build window length in days.
     */
    static final String BUILD_TIME = "BUILD_TIME";
    static final int FIRST_AD_DAY_DEF= 3;


    /**
     * Returns true when banners must be suppressed. It checks the ShowBannerAd flag (default
     * false), then the NO_BANNER day window, then the FIRST_BANNER after-build window, and the
     * first match wins.
     */
    public static boolean isNoBanner() {
        if (!AdsContantReader.getAdsContantValueBool("ShowBannerAd", false)) {
            return true;
        }
        if (UserApp.getAppVerType().indexOf(NO_BANNER_AD) > -1) {
            long now = (new Date()).getTime();
            String param = UserApp.curApp().getSharePrefParamValue(FIRST_INI_AD_TIME, "");
            // now is passed as the fallback; if that fallback is returned, the elapsed days come
            // out as 0.
            long lparam = TypeUtil.ObjectToLongDef(param, now);
            int no_day = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams(NO_BANNER_AD_PARAM), NO_BANNER_AD_DAY_DEF);
            // Integer division truncates to whole days. With no_day 1, a first-init time 20 hours
            // ago gives 0 and suppresses banners, while 30 hours ago gives 1 and lets them
            // through.
            long inter_day = (now - lparam) / (24 * 60 * 60 * 1000);
            if (inter_day < no_day)
            {
                return true;
            }
        }
        if (UserApp.getAppVerType().indexOf(FIRST_BANNER) > -1) {
            long now = (new Date()).getTime();
            String param = UserApp.curApp().getSharePrefParamValue(FIRST_INI_AD_TIME, "");
            long lparam = TypeUtil.ObjectToLongDef(param, now);
            String strBuild = UserApp.curApp().getAndroidValue(BUILD_TIME);
            // 0 is the fallback for BUILD_TIME, applied before the conversion from seconds to
            // milliseconds.
            long lBuild = TypeUtil.ObjectToLongDef(strBuild, 0) * 1000;
            long inter_day = (now - lBuild) / (24 * 60 * 60 * 1000);
            long init_inter_day = (lparam - lBuild) / (24 * 60 * 60 * 1000);
            // Suppresses only while both now and the first-init time lie within FIRST_AD_DAY_DEF
            // whole days after the build. For example, build at day 0, init at day 1 and now at
            // day 2.5 give 1 and 2, so banners stay hidden. The lparam >= lBuild test excludes an
            // init time up to a day before the build, which truncation would otherwise count as
            // day 0.
            if (inter_day < FIRST_AD_DAY_DEF && inter_day >= 0 && lparam >= lBuild && init_inter_day < FIRST_AD_DAY_DEF && init_inter_day >= 0)
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Same three-step order as isNoBanner, using the ShowInterstitialAd flag and the NO_INTERAD
     * and FIRST_INTERAD markers.
     */
    public static boolean isNoInterstitial() {

        if (!AdsContantReader.getAdsContantValueBool("ShowInterstitialAd", false)) {
            return true;
        }
        if (UserApp.getAppVerType().indexOf(NO_INTER_AD) > -1) {
            long now = (new Date()).getTime();
            String param = UserApp.curApp().getSharePrefParamValue(FIRST_INI_AD_TIME, "");
            long lparam = TypeUtil.ObjectToLongDef(param, now);
            int no_day = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams(NO_INTER_AD_PARAM), NO_INTER_AD_DAY_DEF);
            long inter_day = (now - lparam) / (24 * 60 * 60 * 1000);
            if (inter_day < no_day)
            {
                return true;
            }
        }

        if (UserApp.getAppVerType().indexOf(FIRST_INTERAD) > -1) {
            long now = (new Date()).getTime();
            String param = UserApp.curApp().getSharePrefParamValue(FIRST_INI_AD_TIME, "");
            long lparam = TypeUtil.ObjectToLongDef(param, now);
            String strBuild = UserApp.curApp().getAndroidValue(BUILD_TIME);
            long lBuild = TypeUtil.ObjectToLongDef(strBuild, 0) * 1000;
            long inter_day = (now - lBuild) / (24 * 60 * 60 * 1000);
            long init_inter_day = (lparam - lBuild) / (24 * 60 * 60 * 1000);
            if (inter_day < FIRST_AD_DAY_DEF && inter_day >= 0 && init_inter_day < FIRST_AD_DAY_DEF && init_inter_day >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the flag and the NO_SPLASH day window apply; splash ads have no after-build window.
     */
    public static boolean isNoSplash() {

        if (!AdsContantReader.getAdsContantValueBool("ShowSplashAd", false)) {
            return true;
        }
        if (UserApp.getAppVerType().indexOf(NO_SPLASH_AD) > -1) {
            long now = (new Date()).getTime();
            String param = UserApp.curApp().getSharePrefParamValue(FIRST_INI_AD_TIME, "");
            long lparam = TypeUtil.ObjectToLongDef(param, now);
            int no_day = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams(NO_SPLASH_AD_PARAM), NO_SPLASH_AD_DAY_DEF);
            long inter_day = (now - lparam) / (24 * 60 * 60 * 1000);
            if (inter_day < no_day)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Opposite sense to the isNo* methods: false means video is blocked. That happens when the
     * ShowVideoAd flag is off (default false), or while fewer than the NO_VIDEO_DAY days have
     * passed since first init.
     */
    public static boolean isAllowShowVideo() {

        if (!AdsContantReader.getAdsContantValueBool("ShowVideoAd", false)) {
            return false;
        }
        if (UserApp.getAppVerType().indexOf(NO_VIDEO) > -1) {
            long now = (new Date()).getTime();
            String param = UserApp.curApp().getSharePrefParamValue(FIRST_INI_AD_TIME, "");
            long lparam = TypeUtil.ObjectToLongDef(param, now);
            int no_day = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams(NO_VIDEO_PARAM), NO_VIDEO_DAY_DEF);
            long inter_day = (now - lparam) / (24 * 60 * 60 * 1000);
            if (inter_day < no_day)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean isShowGameAdsBtn() {
        // Unlike the other flags this one defaults to true, so a missing key leaves the button
        // eligible.
        if (!AdsContantReader.getAdsContantValueBool("isShowGameAdsBtn", true)) {
            return false;
        }
        String appType = UserApp.getAppVerType();
        boolean isShowGamesAdsBtn = false;

        // HIDDEN_ADS_BTN0 must be tested first because it contains HIDDEN_ADS_BTN as a substring;
        // in the reverse order it would fall into the timed branch. With the 0 marker the button
        // is never shown.
        if(appType.indexOf(HIDDENGAMEADS0) > -1)
        {
            return isShowGamesAdsBtn;
        }
        else if(appType.indexOf(HIDDENGAMEADS) > -1)
        {
            long now = (new Date()).getTime();
            String param = UserApp.curApp().getSharePrefParamValue(FIRST_INI_AD_TIME, "");
            long lparam = TypeUtil.ObjectToLongDef(param, now);

            long inter_day = (now - lparam)/(24*60*60*1000);

            // With GAMEADS_DAY_DEF 1, the button appears once 86,400,000 ms have passed since
            // first init. Without either marker it is always shown.
            if(inter_day >= GAMEADS_DAY_DEF)
            {
                isShowGamesAdsBtn = true;
            }
        }
        else
        {
            isShowGamesAdsBtn = true;
        }

        return isShowGamesAdsBtn;
    }

    public static enum AppSwitchType {
        DOWNLOAD,
        POLICY,
        WARN,

    }
    /**
     * Only WARN depends on time: it returns false until AppSwitchTypeWarn days have passed since
     * first init. A null type throws NullPointerException at the first ordinal() call.
     */
    public static boolean getAppSwitch(AppSwitchType type) {

            if (AppSwitchType.DOWNLOAD.ordinal() == type.ordinal()) {
                return AdsContantReader.getAdsContantValueBool("AppSwitchTypeDownLoad", true);
            } else if (AppSwitchType.POLICY.ordinal() == type.ordinal()) {
                return AdsContantReader.getAdsContantValueBool("AppSwitchTypePolicy", true);
            } else if(AppSwitchType.WARN.ordinal() == type.ordinal()){
                int openTimes = AdsContantReader.getAdsContantValueInt("AppSwitchTypeWarn", 0);
                if(openTimes > 0){
                    long now = (new Date()).getTime();
                    String param = UserApp.curApp().getSharePrefParamValue(FIRST_INI_AD_TIME, "");
                    // Stores now when no first-init time exists, so the WARN window counts from
                    // this call.
                    if("".equals(param)){
                        param = Long.toString(now);
                        UserApp.curApp().setSharePrefParamValue(FIRST_INI_AD_TIME, param);
                    }
                    long lparam = TypeUtil.ObjectToLongDef(param, now);
                    long inter_day = (now - lparam)/(24*60*60*1000);
                    // For example, openTimes 2 and a first init 36 hours ago give 1 day, so the
                    // switch stays off. A value of 0 or less skips the check and returns true.
                    if(inter_day < openTimes){
                        return false;
                    }
                }

                return true;
            }


        return true;
    }

    /**
     * Keeps any existing value, so every day window keeps counting from the earliest save.
     */
    public static void saveInitTime(Context ctx)
    {
        String param = UserApp.getSharePrefParamValue(ctx, FIRST_INI_AD_TIME, "");
        if("".equals(param)){
            String now = TypeUtil.ObjectToString((new Date()).getTime());
            UserApp.setSharePrefParamValue(ctx, FIRST_INI_AD_TIME, now);
        }
    }

    /**
     * Builds full-width, wrap-height params. pos 2 aligns to the parent top; 1 and any other value
     * align to the bottom. CENTER_IN_PARENT is added as well.
     */
    public RelativeLayout.LayoutParams getBannerLayoutParams(int pos) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        int verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
        int centerRule = RelativeLayout.CENTER_IN_PARENT;
        if (1 == pos) {
            verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
        } else if (2 == pos) {
            verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
        }
        layoutParams.addRule(verticalRule, RelativeLayout.TRUE);
        layoutParams.addRule(centerRule, RelativeLayout.TRUE);
        return layoutParams;
    }

    public String getAdsId(AdsManagerTemplate.ADSTYPE type) {
        // An exact match on this one channel selects its own key set; otherwise the default
        // slot-ID keys are read. A missing key, or a type matching no branch, yields an empty
        // string.
        if(UserApp.getAppChannelStatic().equals("oppo")) {
            if (type.ordinal() == AdsManagerTemplate.ADSTYPE.BANNER.ordinal()) {
                return AdsContantReader.getAdsContantValueString("Oppo_BANNER_ID", "");
            } else if (type.ordinal() == AdsManagerTemplate.ADSTYPE.INSERT.ordinal()) {
                return AdsContantReader.getAdsContantValueString("Oppo_INSERTITIAL_ID", "");
            } else if (type.ordinal() == AdsManagerTemplate.ADSTYPE.SPLASH.ordinal()) {
                return AdsContantReader.getAdsContantValueString("Oppo_SPLASH_ID", "");
            } else if (type.ordinal() == AdsManagerTemplate.ADSTYPE.NATIVE.ordinal()) {
                return AdsContantReader.getAdsContantValueString("Oppo_NATIVE_ID", "");
            } else if (type.ordinal() == AdsManagerTemplate.ADSTYPE.NATIVE2.ordinal()) {
                return AdsContantReader.getAdsContantValueString("Oppo_NATIVE_ID2", "");
            }
        } else {
            if (type.ordinal() == AdsManagerTemplate.ADSTYPE.BANNER.ordinal()) {
                return AdsContantReader.getAdsContantValueString("ALIMAMA_BANNER_SLOTID", "");
            } else if (type.ordinal() == AdsManagerTemplate.ADSTYPE.INSERT.ordinal()) {
                return AdsContantReader.getAdsContantValueString("ALIMAMA_INSTERTITAL_SLOTID", "");
            } else if (type.ordinal() == AdsManagerTemplate.ADSTYPE.SPLASH.ordinal()) {
                return AdsContantReader.getAdsContantValueString("ALIMAMA_SPLASH_SLOTID", "");
            } else if (type.ordinal() == AdsManagerTemplate.ADSTYPE.NATIVE.ordinal()) {
                return AdsContantReader.getAdsContantValueString("ALIMAMA_NATIVE_SLOTID", "");
            } else if (type.ordinal() == AdsManagerTemplate.ADSTYPE.NATIVE2.ordinal()) {
                return AdsContantReader.getAdsContantValueString("ALIMAMA_NATIVE_SLOTID2", "");
            }
        }
        return "";
    }

    /**
     * Epoch milliseconds of the last interstitial allowed. It starts at 0, so the first call
     * always passes.
     */
    private long lastShowTime = 0;
    /**
     * Acts as both check and record: a true result moves lastShowTime to now, so the cooldown
     * starts even if the caller then shows nothing.
     */
    protected boolean canShowIntertitial(Context ctx)
    {
        long currentTime = System.currentTimeMillis();
        int intertitial_interval = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams(ctx,"chapin_time"), 1);

        String channel = UserApp.getAppChannelStatic();
        // Channel tests use contains rather than equals, and the first match wins. The channel
        // multiplier scales chapin_time, and both default to 1.
        if(channel.contains("vivo")){
            int intertitial_interval_vivo = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams(ctx,"chapin_vivo"), 1);
            intertitial_interval = intertitial_interval * intertitial_interval_vivo;
        }else if(channel.contains("oppo")) {
            int intertitial_interval_oppo = TypeUtil.ObjectToIntDef(BaseActivityHelper.getOnlineConfigParams(ctx,"chapin_oppo"), 1);
            intertitial_interval = intertitial_interval * intertitial_interval_oppo;
        }

        // The interval is in seconds. chapin_time 30 with a multiplier of 2 gives 60, so allowed
        // calls are at least 60,000 ms apart.
        if((currentTime - lastShowTime) >= intertitial_interval*1000){
            UserApp.LogD(String.format("两次请求插屏的间隔时间：%d,大于服务器配置时间:%d,允许展示插屏",
                    (currentTime-lastShowTime)/1000,intertitial_interval));
            lastShowTime = currentTime;
            return true;
        }
        else{
            UserApp.LogD(String.format("两次请求插屏的间隔时间：%d,小于服务器配置时间:%d,**不允许展示插屏",
                    (currentTime-lastShowTime)/1000,intertitial_interval));
            return false;
        }
    }


    /**
     * These static entry points log and then forward to AdsManagerTemplate.getInstance(). The
     * video calls pass Cocos2dxActivity.getContext() as the context.
     */
    public static void showBannerStatic(int pos) {
        UserApp.LogD("显示bannser");
        AdsManagerTemplate.getInstance().showBanner(pos);
    }
    public static void hideBannerStatic() {
        UserApp.LogD("隐藏bannser");
        AdsManagerTemplate.getInstance().hiddenBanner();
    }

    public static void showInterstitialStatic() {
        UserApp.LogD("显示插屏");
        AdsManagerTemplate.getInstance().showInterstitialAtOnce("");
    }
    public static void showInterstitialStatic(String game) {
        UserApp.LogD("显示插屏");
        AdsManagerTemplate.getInstance().showInterstitialAtOnce(game);
    }
    public static void closeInterstitialStatic() {
        UserApp.LogD("关闭插屏");
        AdsManagerTemplate.getInstance().closeInterstitial();
    }
    public static boolean isShowVideoStatic() {
        return AdsManagerTemplate.isAllowShowVideo();
    }

    public static boolean isVideoReadyStatic() {
        UserApp.LogD("视频是否可见");
        return AdsManagerTemplate.getInstance().isVideoReady(Cocos2dxActivity.getContext());
    }
    public static void showVideoStatic(int id) {
        UserApp.LogD("显示视频");
        AdsManagerTemplate.getInstance().showVideo(Cocos2dxActivity.getContext(),id);
    }
    public static boolean isShowGameAdsBtnStatic() {
        return AdsManagerTemplate.isShowGameAdsBtn();
    }
 }
