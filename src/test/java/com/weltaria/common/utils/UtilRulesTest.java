/*
 * Checks how MapComparator orders rows of maps by one key, and how HanziToPinyin turns a mixed
 * name into a resource-style name.
 */
package com.weltaria.common.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Rules the lists and cell views rest on: sorting maps by a key, pinyin names of resources. */
public class UtilRulesTest {

	/**
	 * Builds one single-entry map per value, sorts the list in place with MapComparator.sort, then
	 * reads the values back in their new order.
	 */
	private static List<String> sorted(String key, boolean ignoreCase, boolean ascending, String... values) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String v : values) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put(key, v);
			rows.add(row);
		}
		MapComparator.sort(rows, key, ignoreCase, ascending);
		List<String> res = new ArrayList<String>();
		for (Map<String, Object> row : rows) {
			res.add((String) row.get(key));
		}
		return res;
	}

	@Test
	public void mapsSortByNumberOrByText() {
		// Numeric strings sort by value (9, 10, 100); a plain text sort would give "10", "100",
		// "9".
		assertEquals(Arrays.asList("9", "10", "100"), sorted("n", false, true, "10", "100", "9"));
		// With ignoreCase, capitalised and lowercase names interleave alphabetically; with
		// ascending false the same order is reversed.
		assertEquals(Arrays.asList("alpha", "bravo", "Charlie", "Delta"),
				sorted("name", true, true, "Charlie", "Delta", "alpha", "bravo"));
		assertEquals(Arrays.asList("Delta", "Charlie", "bravo", "alpha"),
				sorted("name", true, false, "bravo", "Delta", "alpha", "Charlie"));
	}

	@Test
	public void emptyKeysCompareEqual() {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", "");
		// A copy is compared, so the two rows are equal in content but not the same object; an
		// empty value under the key must give 0.
		assertEquals(0, new MapComparator("name", false, true).compare(row, new HashMap<String, Object>(row)));
	}

	@Test
	public void pinyinNamesAreResourceNames() {
		// Only the Hanzi part becomes lowercase pinyin; the underscore and the ASCII part are
		// kept.
		assertEquals("lvse_item2", HanziToPinyin.getPinYin("绿色_item2"));
	}
}
