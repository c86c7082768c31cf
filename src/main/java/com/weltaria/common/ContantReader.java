/*
 * Reads optional settings by reflection from a constants class named only by a string, so that
 * class can be absent or lack a field without breaking compilation. Each getter loads the class,
 * finds a public field by name and casts its value to the wanted type. Any failure is logged and
 * the caller's default is returned.
 */
package com.weltaria.common;

import java.lang.reflect.Field;

public class ContantReader {
	static String AdsConstantClass = "com.weltaria.ad.AdsConstant";

	public static boolean getAdsContantValueBool(String key, boolean defaultValue) {
		boolean result = defaultValue;
		try{
			Class<?> ownerClass = Class.forName(AdsConstantClass);
			Field field = ownerClass.getField(key);
			Object property = field.get(ownerClass);
			// A null value or one of another type throws here, on unboxing or on the cast, and the
			// catch falls back to defaultValue.
			result = (Boolean) property;
		}catch(Exception e){
			UserApp.LogE(ContantReader.class.getName(),String.format("AdsConstant不存在%s变量", key));
		}
		return result;
	}
	
	public static String getAdsContantValueString(String key, String defaultValue) {
		String result = defaultValue;
		try{
			Class<?> ownerClass = Class.forName(AdsConstantClass);
			Field field = ownerClass.getField(key);
			Object property = field.get(ownerClass);
			// A field that holds null is returned as null, not as defaultValue, because casting
			// null does not throw.
			result = (String) property;
		}catch(Exception e){
			UserApp.LogE(ContantReader.class.getName(),String.format("AdsConstant不存在%s变量", key));
		}
		return result;
	}

	public static int getAdsContantValueInt(String key, int defaultValue) {
		int result = defaultValue;
		try{
			Class<?> ownerClass = Class.forName(AdsConstantClass);
			Field field = ownerClass.getField(key);
			Object property = field.get(ownerClass);
			// An int field is boxed to Integer by Field.get, but a long or short field fails this
			// cast and returns defaultValue.
			result = (Integer) property;
		}catch(Exception e){
			UserApp.LogE(ContantReader.class.getName(),String.format("AdsConstant不存在%s变量", key));
		}
		return result;
	}
}
