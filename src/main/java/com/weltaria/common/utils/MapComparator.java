/*
 * Sorts lists of maps by the value stored under one key, putting mixed types into a fixed order.
 * compare reads both values, lowercases them when ignoreCase is set and both are strings, and
 * replaces each with TypeUtil.ObjectToDouble's result, keeping the original when that call throws.
 * Blank strings then sort before other strings, a non-string sorts before a string, and like
 * values are compared directly. sort checks that every element is a Map before calling
 * Collections.sort with a new comparator.
 */
package com.weltaria.common.utils;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 集合排序操作类（集合元素为Map）
 */
public class MapComparator implements Comparator {

	private String key;
	private boolean ignoreCase;
	private boolean ascending;

	/**
	 * 排序操作
	 * 
	 * @param key
	 *            排序关键字
	 * @param ignoreCase
	 *            是否忽略大小写
	 * @param ascending
	 *            升序/降序
	 */
	public MapComparator(String key, boolean ignoreCase, boolean ascending) {

		this.key = key;
		this.ignoreCase = ignoreCase;
		this.ascending = ascending;
	}

	@Override
	public int compare(Object o1, Object o2) {
		int result = 0;
		Object v1 = ((Map<?, ?>) o1).get(key);
		Object v2 = ((Map<?, ?>) o2).get(key);
		if (ignoreCase) {
			if ((v1 instanceof String) && (v2 instanceof String)) {
				v1 = ((String) v1).toLowerCase();
				v2 = ((String) v2).toLowerCase();
			}
		}
		try {
			v1 = TypeUtil.ObjectToDouble(v1);
		} catch (Exception e) {
		}
		try {
			v2 = TypeUtil.ObjectToDouble(v2);
		} catch (Exception e) {
		}
		// 中文比较
		Comparator cmp = Collator.getInstance(Locale.CHINA);
		// 不同类型的数据无法比较大小
		try {
			if ((v1 instanceof String) && (v2 instanceof String)) {
				if ((v1 == null) || ((String) v1).trim().equals("")) // 空字符串排在前面
				{
					// Two blank strings are equal, and a blank string sorts before a non-blank
					// one.
					result = ((String) v2).trim().equals("") ? 0 : -1;
				} else if ((v2 == null) || ((String) v2).trim().equals("")) {
					result = 1;
				} else {
					// Non-blank strings are ordered by a Collator for Locale.CHINA instead of by
					// char codes.
					result = cmp.compare(v1, v2);
				}
			} else if ((v1 instanceof String) != (v2 instanceof String)) { // 数字排在文字前面
				result = (v1 instanceof String) ? 1 : -1;
			} else {
				if (v1 != null) {
					if (v2 != null) {
						// Values of different non-string types make compareTo throw
						// ClassCastException, which the catch turns into 0 with no direction
						// applied.
						result = ((Comparable) v1).compareTo(v2);
					} else {
						result = 1;
					}
				} else {
					if (v2 != null) {
						result = -1;
					}
				}
			}

		} catch (RuntimeException ex) {
			// ignore the exception...
			System.out.println("排序错误 [" + v1 + "] and [" + v2 + "]:" + ex.getMessage());
			return result;
		}

		// Negating after every rule also flips the fixed orders, so a descending sort puts strings
		// before numbers and blanks after other strings.
		if (!ascending)
			result = -result;

		return result;
	}

	/**
	 * 排序
	 * 
	 * @param source
	 *            待排序数据集合
	 * @param key
	 *            排序关键字
	 * @param ignoreCase
	 *            是否忽略大小写
	 * @param ascending
	 *            升序/降序
	 */
	public static void sort(List source, String key, boolean ignoreCase, boolean ascending) {
		// A null or empty list, or any element that is not a Map, leaves the list untouched.
		if (source == null)
			return;
		if (source.size() <= 0)
			return;
		for (int i = 0; i < source.size(); i++) {
			if (!(source.get(i) instanceof Map<?, ?>)) {
				return;
			}
		}

		Collections.sort(source, new MapComparator(key, ignoreCase, ascending));
	}
}
