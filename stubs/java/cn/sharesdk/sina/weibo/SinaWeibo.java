/*
 * Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo): name, ShareSDK's platform number, client app.
 */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	@Override
	public String getName() {
		return "SinaWeibo";
	}

	@Override
	public int getId() {
		return 1;
	}

	@Override
	public String getClientPackage() {
		return "com.sina.weibo";
	}
}
