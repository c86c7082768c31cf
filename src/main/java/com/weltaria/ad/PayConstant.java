/*
 * Holds the billing items as four parallel arrays; index i of each array describes one item, for
 * example index 1 is gold_600, titled 600金币 and priced 6.
 */
package com.weltaria.ad;

/**
 * 计费点配置：下标相同的四项描述同一个商品
 */
public class PayConstant {
	public static final String[] PayItemIds = { "gold_100", "gold_600", "no_ads" };
	public static final String[] PayItemTitles = { "100金币", "600金币", "去除广告" };
	public static final String[] PayItemDescs = { "获得100金币", "获得600金币", "永久去除广告" };
	public static final String[] PayItemPrices = { "1", "6", "12" };
}
