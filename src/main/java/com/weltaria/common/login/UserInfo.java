/*
 * Plain holder of a logged-in user's profile in public mutable fields, filled by the LoginUtil
 * paths and flattened to text by toString(Context). String fields start empty and numbers at zero,
 * so an unset field serializes as an empty string or 0; type starts as QQ and country as "CN".
 */
package com.weltaria.common.login;

import android.content.Context;

import com.weltaria.common.UserApp;

import java.util.HashMap;

/**
 * 用户信息.
 *
 */
public class UserInfo {
	/**
	 * toString writes the ordinal, so entry order is part of the output: TOURIST 0, QQ 1, WECHAT
	 * 2, SINA 3, SDK 4, PHONE 5, APP 6. Inserting or reordering entries changes those numbers.
	 */
	public enum UserType
	{
		/**
		 * 游客.
		 */
		TOURIST,
		
		/**
		 * QQ.
		 */
		QQ,
		/**
		 * 微信.
		 */
		WECHAT,
		
		/**
		 * 新浪.
		 */
		SINA,
			
		/**
		 * 第三方SDK.
		 */
		SDK,
		
		/**
		 * 手机登入.
		 */
		PHONE,
		
		/**
		 * app登入.
		 */
		APP,
	}
	
	/**
	 * 用户ID.
	 */
	public  String userId= "";
	/**
	 * 用户名.
	 */
	public String userName = "";
	
	/**
	 * 密码.
	 */
	public String password = "";
	/**
	 * 用户昵称.
	 */
	public String nickName = "";
	
	/**
	 * 用户头像.
	 */
	public String icon = "";
	/**
	 * 用户手机号.
	 */
	public String phone = "";
	/**
	 * 用户邮箱.
	 */
	public String email = "";
	/**
	 * 用户年龄.
	 */
	public int age = 0;
	/**
	 * 用户性别.
	 */
	public int gender = 0;
	/**
	 * 用户登入类型.
	 */
	public UserType type = UserType.QQ;
	/**
	 * openId.
	 */
	public String openId = "";
	/**
	 * unionId.
	 */
	public String unionId = "";
	
	/**
	 * qq_vipLevel.
	 */
	public int qq_vipLevel = 0;
	
	/**
	 * qq_yellowVipLevel.
	 */
	public int qq_yellowVipLevel = 0;
	
	/**
	 * 城市.
	 */
	public String city = "";
	
	/**
	 * 省.
	 */
	public String province = "";
	
	/**
	 * 国家.
	 */
	public String country = "CN";
	
	/**
	 * 经度.
	 */
	public Double lon = 0.0;
	
	/**
	 * 纬度.
	 */
	public Double lat = 0.0;
	
	/**
	 * ext.
	 */
	public String ext = "";
	
	/**
	 * An overload taking a Context, not an override of Object.toString(). It puts the fields, the
	 * app version and package name, and the constant plat "A" into a HashMap and returns its
	 * toString, a {key=value, ...} string whose key order HashMap does not guarantee.
	 */
	public String toString(Context ctx){
		HashMap<String, Object> info = new HashMap<String,Object>();
		info.put("userId", userId);
		info.put("userName", userName);
		info.put("password", password);
		info.put("nickName", nickName);
		info.put("icon", icon);
		info.put("phone", phone);
		info.put("age", age);
		info.put("gender", gender);
		info.put("email", email);
		info.put("type", type.ordinal());
		info.put("openId", openId);
		info.put("unionId", unionId);
		info.put("qq_vipLevel", qq_vipLevel);
		info.put("qq_yellowVipLevel", qq_yellowVipLevel);
		info.put("city", city);	
		info.put("province", province);
		info.put("country", country);
		info.put("lon", lon);
		info.put("lat", lat);
		info.put("app_version", UserApp.getVersionName(ctx));
		info.put("app_name", UserApp.getAppPkgName(ctx));	
		info.put("plat", "A");
		info.put("ext", ext);
		return info.toString();
	}

}
