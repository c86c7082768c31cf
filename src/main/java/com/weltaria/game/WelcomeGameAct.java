/*
 * Splash activity that sets up ads, optionally starts a splash ad, stores the launch intent and
 * ignores the back key.
 */
package com.weltaria.game;

import android.view.KeyEvent;

import com.weltaria.ad.AdsContantReader;
import com.weltaria.ad.AdsManagerTemplate;
import com.weltaria.common.act.WelcomeAct;

/**
 * 正式的游戏中的启动界面
 */
public class WelcomeGameAct extends WelcomeAct {

	@Override
	protected void initControls() {
		super.initControls();
		
		AdsManagerTemplate.getInstance().initAds(this);
	}

	@Override
	public void initAppTask() {	
		if (AdsContantReader.getAdsContantValueBool("ShowSplashAd", false)) {			
			AdsManagerTemplate.getInstance().willInitSplash(this);
		}
		
		//不显示开屏或不等待开屏回调时，直接标记为初始化完成
		if(!AdsContantReader.getAdsContantValueBool("ShowSplashAd", false)
				|| !AdsContantReader.getAdsContantValueBool("SplashAdCallback", false) ){
			// Marked ready at once unless both ShowSplashAd and SplashAdCallback are true; for
			// example, ShowSplashAd true with SplashAdCallback false still sets 1.
			bIsInitReady = 1;
		}
		
		GameActHelper.setGlobeIntent(getIntent());
	}
		
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed without calling super, so it does nothing on this screen.
        if(keyCode ==  KeyEvent.KEYCODE_BACK)
        {
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }
	
	
	
	
}
