/*
 * Performs unchecked generic casts from Object to common Map and List shapes, with the class-level
 * @SuppressWarnings covering every method. Only the raw Map or List type is checked at runtime, so
 * a wrong element type shows up later as a ClassCastException where an element is read, and null
 * passes through unchanged.
 */
package com.weltaria.common.utils;

import java.util.List;
import java.util.Map;

/**
 * 集合类型转换帮助类
 */
@SuppressWarnings("unchecked")
public class TypeCasts {
	/**
	 * 转换为Map&lt;String,Object&gt;
	 */
	public static Map<String, Object> CastToMap_SO(Object o) {
		return (Map<String, Object>) o;
	}

	/**
	 * 转换为Map&lt;String,Integer&gt;
	 */
	public static Map<String, Integer> CastToMap_SI(Object o) {
		return (Map<String, Integer>) o;
	}

	/**
	 * 转换为Map&lt;String,String&gt;
	 */
	public static Map<String, String> CastToMap_SS(Object o) {
		return (Map<String, String>) o;
	}

	/**
	 * 转换为List&lt;Map&lt;String, Object&gt;&gt;
	 */
	public static List<Map<String, Object>> CastToList_SO(Object o) {
		return (List<Map<String, Object>>) o;
	}

	/**
	 * 转换为List&lt;Map&lt;String, String&gt;&gt;
	 */
	public static List<Map<String, String>> CastToList_SS(Object o) {
		return (List<Map<String, String>>) o;
	}

	/**
	 * 转换为List&lt;Map&lt;?, ?&gt;&gt;
	 */
	public static List<Map<?, ?>> CastToList_M(Object o) {
		return (List<Map<?, ?>>) o;
	}

	/**
	 * 转换为List&lt;String&gt;
	 */
	public static List<String> CastToList_S(Object o) {
		return (List<String>) o;
	}

}
