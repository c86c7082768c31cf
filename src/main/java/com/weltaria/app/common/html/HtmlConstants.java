package com.weltaria.app.common.html;

/**
 * html常量库
 *
 */
public class HtmlConstants {
}
