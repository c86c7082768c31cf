package com.weltaria.app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Description 应用程序的一些公共组件方法类
 *
 */

public class GlobalComUtil {

	/**
	 *获取保存的参数值
	 * @Title: getSharePrefParamValue
	 * @param ctx
	 * @param name   参数名称
	 * @param value  参数默认值
	 */
	public static String getSharePrefParamValue(Context ctx,String name,String value){	
		SharedPreferences app_params = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		return app_params.getString(name, value);
	}
	
	/**
	 *将参数值保存
	 * @Title: setSharePrefParamValue
	 * @param ctx
	 * @param name 参数名
	 * @param value 参数值
	 */
	public static void setSharePrefParamValue(Context ctx,String name,String value){
		SharedPreferences app_params = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		app_params.edit().putString(name, value).commit();
	}
	
	/**
	 *将参数值保存
	 * @Title: setSharePrefParamValue
	 * @param ctx
	 * @param name 参数名
	 * @param value 参数值
	 */
	public static void setSharePrefParamValue(Context ctx,String name,boolean value){
		SharedPreferences app_params = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		app_params.edit().putBoolean(name, value).commit();
	}

	/**
	 *获取保存的参数值
	 */
	public static boolean getSharePrefParamValue(Context ctx,String name,boolean value){
		SharedPreferences app_params = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		return app_params.getBoolean(name, value);
	}
}
