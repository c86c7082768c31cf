/*
 * Callback to run once the user has logged out.
 */
package com.weltaria.common.ct.login;

/**
 * 用户注销后的回调事件。
 */
public interface AfterLogoutEvent {
	public void afterLogout();
}
