/*
 * Default helper whose hooks only log or do nothing; getInstance looks up UserAppHelper by class
 * name and returns its shared instance, falling back to one cached default instance if the lookup
 * or call throws.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Method;

public class UserAppHelperTemplate implements PubInterface {

	public String getSelfClassName() {
		return UserAppHelperTemplate.class.getName();
	}

	private static UserAppHelperTemplate helperTemplate;

	// 优先通过反射获取子类 UserAppHelper 的实例，失败时使用默认实现
	@SuppressWarnings({ "unchecked" })
	public synchronized static UserAppHelperTemplate getInstance() {
		try {
			Class c = Class
					.forName("com.weltaria.common.UserAppHelper");

			Method m = c.getMethod("getInstance");

			return (UserAppHelperTemplate) m
					.invoke(null);
		} catch (Exception e) {
			// The fallback is created once and reused by later failed lookups.
			if (helperTemplate == null) {
				helperTemplate = new UserAppHelperTemplate();
			}
			return helperTemplate;
		}
	}

	public void init(Application app) {
		UserApp.LogD("UserAppHelperTemplate init");
	}

	public void onResume(Activity act) {

	}

	public void onPause(Activity act) {

	}

	public void onActivate() {
		UserApp.LogD("app onActivate");
	}
}
