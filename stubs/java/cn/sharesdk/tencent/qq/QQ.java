/*
 * Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq): name, ShareSDK's platform number, client app.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	@Override
	public String getName() {
		return "QQ";
	}

	@Override
	public int getId() {
		return 24;
	}

	@Override
	public String getClientPackage() {
		return "com.tencent.mobileqq";
	}
}
