/*
 * Java side of a native interface: loading the class loads the dbtclient and appJni libraries, and
 * getAppEnv hands out one shared instance whose native methods send data through them, once
 * appContext has been set.
 */
package com.weltaria.common;

import android.content.Context;

/**
 * 用户可用的jni-C++代码调用接口类
 * <p>
 * 用户可以扩展此类，添加一些C++方法给类做接口
 * </p>
 * 
 */
public class UserAppEnv {

	static {
		try {
			System.loadLibrary("dbtclient");
			System.loadLibrary("appJni");
		} catch (UnsatisfiedLinkError e) {
			// A missing library becomes a RuntimeException, so the class fails to initialize.
			throw new RuntimeException("WARNING: Could not load library!");
		}
	}

	public native boolean sendDataByDbtClient(String strParam,
			String strCallName, String strSendData, int sendLen);

	public native String sendAndRecvByDbtClient(String strParam,
			String strCallName, String strSendData, int sendLen);

	public native Object jniCall(String strParam, Object objJava);

	public static Context appContext = null;

	public static Context getAppMain() {
		if (appContext == null) {
			throw new RuntimeException("Dbt Application is Null");
		}
		return appContext;
	}

	public static synchronized UserAppEnv getAppEnv() {

		if (getAppMain() == null) {
			return null;
		}
		if (appJni == null) {
			appJni = new UserAppEnv();
		}
		return appJni;

	}

	static UserAppEnv appJni = null;
}
