/*
 * Base activity that ties each screen's lifecycle to the shared UserApp state and a
 * BaseActivityHelper. When the activity is re-created, creation restores app info, then runs the
 * setContentView hook and builds the helper. On resume it notifies UserApp and the helper, and it
 * calls onStartRun on the first resume. On stop it saves app info.
 */
package com.weltaria.common;

import android.app.Activity;
import android.os.Bundle;

public class BaseAct extends Activity {
	protected BaseActivityHelper baseHelper = null;
	protected boolean bStarted = false;//界面数据是否从后台启动的

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A non-null bundle means the activity is being re-created from saved state, so app info
		// is restored before super.onCreate runs.
		if(savedInstanceState != null){
			UserApp.curApp().restoreAppInfo();
		}
		super.onCreate(savedInstanceState);
		initControls();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		UserApp.curApp().restoreAppInfo();
	}
	
	protected void setContentView(){}
	
	/**
	 * Subclasses override the no-argument setContentView to set their layout; it runs before the
	 * helper is created and given this activity.
	 */
	protected void initControls(){	
		setContentView();
		baseHelper = new BaseActivityHelper();
		baseHelper.init(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UserApp.curApp().onResume(this);
		BaseActivityHelper.onResume(this);
		// onStartRun sets bStarted, so it runs only on the first resume; an override must call
		// super or it repeats on every resume.
		if(!bStarted)
			onStartRun();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		BaseActivityHelper.onPause(this);
	}
	
	@Override
	protected void onStop() {
		UserApp.curApp().saveAppInfo();
		super.onStop();
	}

	
	public void onStartRun(){
		bStarted = true;
	}

	public void finishAct() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	public BaseActivityHelper getBaseHelper() {
		return baseHelper;
	}

}
