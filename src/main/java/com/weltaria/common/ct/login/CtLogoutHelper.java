/*
 * Logs the user out locally at once and then tells the server in the background. The sign-off URL
 * is built from the session id and user name before clearSessionId and initDefUserProps reset
 * those values. The password kept for auto login survives only when keepPassword is true.
 */
package com.weltaria.common.ct.login;

import android.content.Context;
import android.os.AsyncTask;

import com.weltaria.common.Constant;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;

/**
 * 用户注销（signoff.do）
 */
public class CtLogoutHelper {
	/**
	 * 注销：本地立即清除会话和用户属性，再通知服务端（signoff.do）结束原会话，完成后回调 evt
	 * 
	 * @param keepPassword
	 *            保留保存的密码（lastPassword），以便随后自动重新登录（如登录超时）；用户主动注销时为false
	 */
	public static void callLogout(Context ctx, boolean keepPassword, final AfterLogoutEvent evt) {
		CtAutoLoginHelper.stopAutoLogin();
		final NetUserApp app = NetUserApp.curApp_2();
		final String url = app.getCtSignOffUrl() + "&usessionid=" + NetUtil.urlEncode(app.usessionId)
				+ "&username=" + NetUtil.urlEncode(app.getUserName());
		app.clearSessionId();
		app.initDefUserProps();
		app.saveUserInfo();
		if (!keepPassword) {
			app.removeSharePrefParam(Constant.PRARAM_LASTPASSWORD);
		}
		// The callback runs on the main thread in onPostExecute whether the request succeeded or
		// failed; the result is not inspected.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return NetUtil.getUrlData(url, null, app);
				} catch (Throwable ex) {
					// 服务端会话可能已失效，不影响本地注销
					NetUserApp.LogD("signoff: " + ex.getMessage());
					return ex;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (evt != null) {
					evt.afterLogout();
				}
			}
		}.execute();
	}
}
