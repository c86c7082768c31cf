/*
 * Loose conversions from Object to String and numbers: Number instances convert directly, and
 * anything else goes through its trimmed toString and a parse.
 */
package com.weltaria.common.utils;

/**
 * 基本类型转换帮助类
 */
public class TypeUtil {
	/**
	 * 转换为字符串，null 返回 null
	 */
	public static String ObjectToString(Object o) {
		return o == null ? null : o.toString();
	}

	public static int ObjectToInt(Object o) {
		return ObjectToIntDef(o, 0);
	}

	/**
	 * 转换为 int，无法转换时返回 def
	 */
	public static int ObjectToIntDef(Object o, int def) {
		// null is not a Number, so it reaches toString, and the NullPointerException is caught
		// like a parse error. So null and " 12x" both give def, " 12 " gives 12, and a Double 3.9
		// truncates to 3.
		if (o instanceof Number) return ((Number) o).intValue();
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long ObjectToLong(Object o) {
		return ObjectToLongDef(o, 0);
	}

	/**
	 * 转换为 long，无法转换时返回 def
	 */
	public static long ObjectToLongDef(Object o, long def) {
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			return Long.parseLong(o.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 转换为 double，无法转换时抛出异常（MapComparator 据此按文本比较）
	 */
	public static double ObjectToDouble(Object o) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		// Throws NullPointerException for null and NumberFormatException for text such as "abc".
		return Double.parseDouble(o.toString().trim());
	}

	/**
	 * 转换为 double，无法转换时返回 def
	 */
	public static double ObjectToDoubleDef(Object o, double def) {
		try {
			return ObjectToDouble(o);
		} catch (Exception e) {
			return def;
		}
	}
}
