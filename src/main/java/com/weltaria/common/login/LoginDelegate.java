/*
 * Callback pair through which LoginUtil's login paths report a UserInfo or an error code and
 * message.
 */
package com.weltaria.common.login;

/**
 * 登入代理接口
 *
 */
public interface LoginDelegate {
	public void onLoginSuccess(final UserInfo userInfo);
	public void onLoginFailed(int errorCode,final String loginInfo);
}
