/*
 * Performs an interactive login by configuring a CtAutoLoginHelper subclass and running the same
 * request path that auto login uses. The login token is added to the request URL. After the
 * response is parsed, the user name, the optional saved password and the SAVEPWD flag are written
 * to preferences and user info. checkCacheUpdate clears the per-screen caches that the server
 * reports as changed.
 */
package com.weltaria.common.ct.login;

import android.content.Context;

import com.weltaria.common.Constant;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.TypeUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录（signon.do），与自动登录同一请求
 */
public class CtLoginHelper extends CtAutoLoginHelper {
	public static final String LOGIN_BY_CLIENT = "LOGIN_BY_CLIENT";

	protected String loginToken = "";
	protected boolean autoLogin = false;

	/**
	 * 用户名密码登录
	 * 
	 * @param token
	 *            LOGIN_BY_CLIENT 时以本机身份登录（不需帐号）
	 * @param autoLogin
	 *            登录成功后保存用户名密码（lastUserName/lastPassword），用于自动登录
	 */
	public static void callLogin(Context ctx, String user, String pass, String token, boolean autoLogin,
			OnCvDataEvent evt) {
		// Any running auto login is stopped, and this helper is registered as the current one
		// before its request starts.
		stopAutoLogin();
		CtLoginHelper hlp = new CtLoginHelper();
		hlp.init(ctx);
		hlp.userName = user;
		hlp.password = pass;
		hlp.loginToken = token == null ? "" : token;
		hlp.autoLogin = autoLogin;
		hlp.showProgress = true;
		hlp.loadingMessage = "正在登录...";
		curAutoLoginHelper = hlp;
		hlp.doCallAutoLogin(evt);
	}

	@Override
	String getLoginDataUrl(String sv) {
		// callLogin turns a null token into the empty string, so loginToken is never null here.
		return CtUrlHelper.setUrlParamValue(super.getLoginDataUrl(sv), "token", loginToken);
	}

	@Override
	public void parseJsonData(JSONObject data) throws JSONException {
		super.parseJsonData(data);
		NetUserApp app = NetUserApp.curApp_2();
		app.setSharePrefParamValue(Constant.PRARAM_LASTUSERNAME, userName);
		if (autoLogin) {
			// For a client-identity login the marker LOGIN_BY_CLIENT is saved in place of a
			// password.
			app.setSharePrefParamValue(Constant.PRARAM_LASTPASSWORD, LOGIN_BY_CLIENT.equals(loginToken) ? LOGIN_BY_CLIENT : password);
		} else {
			app.removeSharePrefParam(Constant.PRARAM_LASTPASSWORD);
		}
		app.getUserProps().put("SAVEPWD", autoLogin ? "1" : "0");
		app.saveUserInfo();
	}

	/**
	 * 清除服务端列出的已更新的界面缓存（记录：ID 更新号，CVID 界面号），并记下最后的更新号 lastCacheUpId
	 */
	public static void checkCacheUpdate(List<Map<String, Object>> ds) {
		if (ds == null) return;
		NetUserApp app = NetUserApp.curApp_2();
		// Example: a stored value of 40 and records with ID 41 and 43 leave 43 stored; record
		// order does not matter because the maximum is kept.
		int lastUpId = TypeUtil.ObjectToInt(app.getSharePrefParamValue("lastCacheUpId", "0"));
		for (Map<String, Object> rec : ds) {
			int cvId = TypeUtil.ObjectToInt(rec.get("CVID"));
			// A CVID of 0 clears no cache, but the record's ID still counts.
			if (cvId != 0) CvHelper.removeCacheOfCvId(cvId);
			lastUpId = Math.max(lastUpId, TypeUtil.ObjectToInt(rec.get("ID")));
		}
		app.setSharePrefParamValue("lastCacheUpId", Integer.toString(lastUpId));
	}
}
