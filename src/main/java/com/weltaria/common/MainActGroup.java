/*
 * Main ActivityGroup window: on creation it starts the app, registers itself as the main activity
 * and checks for updates; finishing it also runs the app's exit.
 */
package com.weltaria.common;

import android.os.Bundle;

import com.weltaria.common.helpers.AppUpdateHelper;

/**
 * ActivityGroup 形式的应用主窗体：启动应用、检测更新，关闭时退出应用
 */
public class MainActGroup extends BaseActGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserApp.curApp().onAppStart();
		UserApp.curApp().setMainAct(this);
		AppUpdateHelper.checkUpdate(this, false, 3);
	}

	@Override
	public void finish() {
		super.finish();
		UserApp.curApp().doAppExit();
	}
}
