/*
 * Application subclass that clears isGameApp after the base onCreate. Its main-process init hook
 * turns off activity duration tracking, then initializes the ad and payment managers with this
 * application.
 */
package com.weltaria.app;

import com.weltaria.ad.AdsManagerTemplate;
import com.weltaria.ad.PayManagerTemplate;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;

import java.util.ArrayList;
import java.util.List;

public class DobestApp extends UserApp {
	protected List<Class<?>> registerActList = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		isGameApp = false;
	}

	@Override
	public void doInitAppInMainProcess() {
		super.doInitAppInMainProcess();
		BaseActivityHelper.openActivityDurationTrack(false);
		AdsManagerTemplate.getInstance().initAds(this);
		PayManagerTemplate.getInstance().initInApplication(this);
	}
}
