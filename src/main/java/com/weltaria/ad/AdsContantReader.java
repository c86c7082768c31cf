package com.weltaria.ad;

import com.weltaria.common.ContantReader;

/**
 * 广告配置读取：与 ContantReader 相同的三个读取方法
 */
public class AdsContantReader extends ContantReader {
}
