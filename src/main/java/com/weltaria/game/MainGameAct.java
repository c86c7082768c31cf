/*
 * Main game activity that passes its lifecycle, activity results and configuration changes to the
 * ad and payment managers, and to the Bluetooth library when enabled. onCreate does the one-time
 * setup and registers a home-key receiver, which onDestroy unregisters. Volume keys set media
 * volume, every key-down is swallowed, and home presses can trigger an interstitial. Static
 * helpers let the native side start the update check, comment prompt and feedback.
 */
package com.weltaria.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.weltaria.ad.AdsContantReader;
import com.weltaria.ad.AdsManagerTemplate;
import com.weltaria.ad.PayManagerTemplate;
import com.weltaria.common.BaseAct;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.helpers.AppUpdateHelper;
import com.weltaria.share.DBTShare;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 游戏界面的主活动
 */
public class MainGameAct extends BaseAct {
	/**
	 * Read once in onCreate from the ad constant "isBluetoothGames" (default false); the same flag
	 * gates Bluetooth calls in onActivityResult and onDestroy, so those run only when init ran.
	 */
	private boolean isBluetoothGames = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// All setup below, including receiver registration, depends on initMainAct returning true,
		// which this class always does.
		if(initMainAct()){	
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持常亮的屏幕
			
			GameActHelper.initShareSDK(this);
			DBTShare.getInstance().init(this);
			PayManagerTemplate.getInstance().init(this);
			
			
			GameActHelper.setSamsungSplitScene();			
			BaseActivityHelper.hideVirtualNavigation(this);
			
			isBluetoothGames =  AdsContantReader.getAdsContantValueBool("isBluetoothGames", false);
			if(isBluetoothGames){
				BluetoothLibrary.getInstance().init(this);
			}
			
			// The receiver filters these broadcasts by their "reason" extra to tell a home press
			// from a recent-apps press; onDestroy unregisters it.
			registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
	}


	/**
	 * Registers this activity with the app (onAppStart, then setMainAct) before the update check,
	 * so the app knows its main activity first.
	 */
	protected boolean initMainAct() {
		BaseActivityHelper.initGameStatic(this);
		
		UserApp.curApp().onAppStart();
		UserApp.curApp().setMainAct(this);
		/*
		 * 检测更新
		 */
		AppUpdateHelper.checkUpdate(MainGameAct.this, false, 3);
				
		return true;
	}

	/**
	 * 初始化游戏， cocos2dx static function to init game data
	 */
	public static void initGame() {
		UserApp.LogD("init Game");
		// The context is null until the cocos2d-x activity exists, in which case the update check
		// is skipped; otherwise it is cast to Activity for checkUpdate.
		Context ctx = Cocos2dxActivity.getContext();
		if (ctx != null) {
			AppUpdateHelper.checkUpdate((Activity) ctx, false, 3);

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Managers resume after super.onResume; navigation is hidden again because the system can
		// show it while the activity is away.
		AdsManagerTemplate.getInstance().onResume();
		PayManagerTemplate.getInstance().resume();
		
		BaseActivityHelper.hideVirtualNavigation(this);
		
		GameActHelper.baiduStatisticsOnResume(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example after a dialog closes, can bring the navigation bar back,
		// so it is hidden each time.
		if (hasFocus) {
			BaseActivityHelper.hideVirtualNavigation(this);
		}
	}
	@Override
	public void onPause() {
		// Managers pause before super.onPause, the reverse of the order in onResume.
		AdsManagerTemplate.getInstance().onPause();
		PayManagerTemplate.getInstance().pause();
		
		GameActHelper.baiduStatisticsOnPause(this);	
		
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Teardown runs before super.onDestroy: receiver first, then Bluetooth if enabled, then
		// ads and payment.
		unregisterReceiver(mHomeKeyEventReceiver);
		
		if(isBluetoothGames){
			BluetoothLibrary.getInstance().disconnect();
		}
		
		AdsManagerTemplate.getInstance().onDestory();
		PayManagerTemplate.getInstance().stop();
		
		
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The ad manager sees every result first, the Bluetooth library only when the flag is set,
		// then the superclass.
		AdsManagerTemplate.getInstance().onActivityResult(requestCode, resultCode, data);
		if(isBluetoothGames){
			BluetoothLibrary.getInstance().onActivityResult(requestCode, resultCode, data);		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		UserApp.LogD("横竖屏切换了 ，" + newConfig.orientation);

		super.onConfigurationChanged(newConfig);
		
		// The ad manager is told after the superclass has applied the new configuration.
		AdsManagerTemplate.getInstance().onConfigurationChanged(this, newConfig);
	}

	/**
	 * 显示退出的窗口或者退出
	 * 
	 */
	public void showExitGame(){
		// Priority is payment exit, then exit interstitial, then the plain dialog; with neither
		// key set, both default to false and the dialog is shown.
		if (AdsContantReader.getAdsContantValueBool("ShowPayExit", false) ) {
			PayManagerTemplate.getInstance().exit(this);
		}else{
			if(AdsContantReader.getAdsContantValueBool("ShowExitInterstitialAd", false)){			
				AdsManagerTemplate.getInstance().exitInterstitial();
			}else{
				BaseActivityHelper.showExitDialg(this);			
			}
		}
	}	

	
	/**
	 * 吞掉所有按下事件，按键在抬起时处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true for every key means the superclass never receives key-down events.
		return true;
	}

	/**
	 * 调节系统媒体音量
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Volume up or down changes the music stream with the system volume UI and returns true;
		// any other key, such as back, goes to super.onKeyUp.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}
	

	/**
	 * 游戏事件回调
	 * 
	 */
	public static void showCommentForResult(Activity act) {
		// The native side is told only when showComment returns true.
		if (BaseActivityHelper.showComment(act)) {
			UserGameHelper.afterComment(); // 同步cocos2dx消息
		}
	}
	
	public static void showFeedback(Context act){
		BaseActivityHelper.showFeedback(act);
	}
	
	


	
	private final BroadcastReceiver mHomeKeyEventReceiver =  new BroadcastReceiver(){
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // TextUtils.equals copes with a missing reason; "homekey" and "recentapps" select
                // the two handlers, and any other reason is ignored.
                if(TextUtils.equals(reason, SYSTEM_HOME_KEY)){
                	onHomeKeyEvent();
                }else if(TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)){
                	onHomeKeyLongEvent();
                }
            }
        }
    };
    
    
    /**
     * Does nothing here; a recent-apps press has no effect.
     */
    public void onHomeKeyLongEvent(){
    	
    }
    public void onHomeKeyEvent(){
    	// A home press asks the ad manager to prepare an interstitial.
    	AdsManagerTemplate.getInstance().willShowInterstitial();
    }	
    
}
