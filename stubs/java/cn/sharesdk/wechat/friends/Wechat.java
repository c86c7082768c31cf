/*
 * Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends): name, ShareSDK's platform number, client app.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	@Override
	public String getName() {
		return "Wechat";
	}

	@Override
	public int getId() {
		return 22;
	}

	@Override
	public String getClientPackage() {
		return "com.tencent.mm";
	}
}
