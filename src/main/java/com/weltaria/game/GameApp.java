/*
 * Application subclass that flags itself as a game app and, during main-process initialisation,
 * sets up ads and payment with the application object.
 */
package com.weltaria.game;

import com.weltaria.ad.AdsManagerTemplate;
import com.weltaria.ad.PayManagerTemplate;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;

import java.util.ArrayList;
import java.util.List;

public class GameApp extends UserApp {

	protected List<Class<?>> registerActList = new ArrayList<Class<?>>();	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		isGameApp = true;
	}

	
	@Override
	public void doInitAppInMainProcess() {
		super.doInitAppInMainProcess();

		// This runs after the base initialisation, so ads and payment start on an already
		// initialised app, with activity duration tracking turned off between them.
		AdsManagerTemplate.getInstance().initAds(this);		
		BaseActivityHelper.openActivityDurationTrack(false);
		
		PayManagerTemplate.getInstance().initInApplication(this);
	}


}
