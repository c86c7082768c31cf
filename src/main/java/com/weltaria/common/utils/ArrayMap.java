/*
 * A LinkedHashMap under another name, so iteration follows insertion order; nothing is overridden.
 */
package com.weltaria.common.utils;

import java.util.LinkedHashMap;

/**
 * 按插入顺序保存的 Map
 */
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 5861339224523394870L;
}
