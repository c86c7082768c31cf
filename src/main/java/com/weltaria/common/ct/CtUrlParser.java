/*
 * Declares the contract for a pluggable custom URL handler, plus metadata and a sample URL that
 * describe it.
 */
package com.weltaria.common.ct;

import android.content.Context;

/**
 * 自定义Url接口定义类, isMyUrl判断是否可解析，gotoUrl执行URL解析，getUrlProtocol获取URL解析协议，
 * getParserName获取URL解析名，getDescribe获取URL解析描述
 */
public interface CtUrlParser {
    boolean isMyUrl(String url);

    boolean gotoUrl(Context context, String url);

    String getUrlProtocol();

    String getParserName();

    String getDescribe();

    String getSampleUrl();
}
