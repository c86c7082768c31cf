/*
 * Logs the user in automatically with the user name and password last saved in shared preferences,
 * then stores the returned user info in the app. Each static callAutoLogin cancels any running
 * attempt, keeps a new instance in curAutoLoginHelper, initialises it and starts it through
 * doCallAutoLogin. doGetCvNetJsonData posts the credentials either to the current server with
 * retries or through a fallback server list. parseJsonData saves the user and session, and
 * doCvResultProcess frees the static slot.
 */
package com.weltaria.common.ct.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.weltaria.common.Constant;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CtAutoLoginHelper extends CvHelper {
	/**
	 * 当前尝试自动登录的实例，用于单实例调用
	 */
	protected static CtAutoLoginHelper curAutoLoginHelper = null;

	private int useLoginCvId = 999;
	public String userName;
	protected String password;
	/**
	 * Empty unless the saved password equals CtLoginHelper.LOGIN_BY_CLIENT; it is sent URL-encoded
	 * in the login URL.
	 */
	private String token = "";
	protected int lastCacheUpId = 0;
	protected String curChannelName;

	/** 保存第一个遇到的错误 */
	protected Throwable lastError = null;

	public void init(Context ctx) {
		super.init(ctx == null ? NetUserApp.curApp_2() : ctx, useLoginCvId);
		this.userName = NetUserApp.curApp_2().getSharePrefParamValue(Constant.PRARAM_LASTUSERNAME, "");
		this.password = NetUserApp.curApp_2().getSharePrefParamValue(Constant.PRARAM_LASTPASSWORD, "");

		if (CtLoginHelper.LOGIN_BY_CLIENT.equals(password)) {
			token = CtLoginHelper.LOGIN_BY_CLIENT;
		}

		this.lastCacheUpId = TypeUtil.ObjectToInt(NetUserApp.curApp_2().getSharePrefParamValue("lastCacheUpId", "0"));
		itemId = 1;
		cacheExpireTm = 0;
		showProgress = false;
		// Without a manifest meta-data bundle the NullPointerException is caught and
		// curChannelName stays null.
		try {
			ApplicationInfo appInfo = theCtx.getPackageManager().getApplicationInfo(theCtx.getPackageName(),
					PackageManager.GET_META_DATA);
			curChannelName = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			NetUserApp.LogD("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			// Handle if the meta-data is missing
			NetUserApp.LogD("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
	}

	/**
	 * 返回当前实例的自动登录是否处在登录状态
	 * 
	 * @return 返回当前实例的自动登录是否处在登录状态
	 */
	public static boolean isAutoLoginInProgress() {
		return curAutoLoginHelper != null;
	}

	/**
	 * 停止当前正在执行的自动登录任务
	 */
	public static void stopAutoLogin() {
		// Only asks for cancellation; the slot is replaced by callAutoLogin or cleared in
		// doCvResultProcess.
		if (curAutoLoginHelper != null) {
			curAutoLoginHelper.cancelDataLoading();
		}
	}

	/**
	 * 触发一次自动登录调用。所有参数均为缺省值，IsShowProgrss为False，不显示缓冲过程。
	 * 
	 * @param evt
	 *            后续调用回调事件句柄
	 */
	public static void callAutoLogin(OnCvDataEvent evt) {
		stopAutoLogin();
		curAutoLoginHelper = new CtAutoLoginHelper();
		curAutoLoginHelper.init(null);
		curAutoLoginHelper.doCallAutoLogin(evt);
	}

	/**
	 * 触发一次自动登录调用，并显示加载过程。
	 * 
	 * @param evt
	 *            后续调用回调事件句柄
	 * @param ctx
	 *            调用请求送出时，应用系统当前的运行时描述上下文环境
	 * @param msg
	 *            调用过程中的用户界面显示提示
	 */
	public static void callAutoLogin(OnCvDataEvent evt, Context ctx, String msg) {
		stopAutoLogin();
		curAutoLoginHelper = new CtAutoLoginHelper();
		curAutoLoginHelper.init(ctx);
		// Set after init, because init forces showProgress to false.
		curAutoLoginHelper.showProgress = true;
		curAutoLoginHelper.loadingMessage = msg;
		curAutoLoginHelper.doCallAutoLogin(evt);
	}

	/** 自动登录结果回调：loginErrorReason 0 成功，1 出错，2 中止 */
	public interface OnCtAutoLoginListener {
		void onCtAutoLogin(boolean isOk, int loginErrorReason);
	}

	public static void callAutoLogin(final OnCtAutoLoginListener lsn, Context ctx, String msg) {
		// Maps loaded, error and cancel to reason codes 0, 1 and 2.
		callAutoLogin(new OnCvDataEvent() {
			public void onDataLoaded(CvHelper cvhlp) { lsn.onCtAutoLogin(true, 0); }
			public void onDataError(String message) { lsn.onCtAutoLogin(false, 1); }
			public void onDataCanceled() { lsn.onCtAutoLogin(false, 2); }
			public void afterFetchData() {}
		}, ctx, msg);
	}

	/**
	 * 触发自动重新登录调用
	 * 
	 * @param evt
	 *            后续调用回调事件句柄
	 */
	public void doCallAutoLogin(OnCvDataEvent evt) {
		// On a detected emulator nothing is sent: the slot is released if this instance holds it,
		// and the caller gets a cancel, not an error.
		if (UserApp.curApp().checkEmulator && UserApp.curApp().isEmulator(UserApp.curApp())) {
			if (curAutoLoginHelper == this) curAutoLoginHelper = null;
			if (evt != null) evt.onDataCanceled();
			return;
		}
		setCvtDataEvt(evt);
		// LOGGEDIN becomes "2" before loading; parseJsonData calls setIsLoggedIn(true) on success.
		NetUserApp.curApp_2().getUserProps().put("LOGGEDIN", "2");
		this.loadData(this.itemId);
	}

	@Override
	public JSONObject doGetCvNetJsonData() {
		// 用户名密码放在POST表单中，不进url
		postParams = new HashMap<String, Object>();
		postParams.put("username", userName);
		postParams.put("password", password);
		if (NetUserApp.isAutoSetServer()) {
			return doPostLoginReqTry();
		} else {
			return doPostLoginReq();
		}
	}

	private JSONObject doPostLoginReq() {
		// tryTm runs from -1 to 3, so at most five attempts go to the same server, stopping early
		// if the app exits or the connection is lost.
		for (int tryTm = -1; tryTm <= 3; tryTm++) {
			if (NetUserApp.isAppExited())
				break;
			try {
				queryingUrl = getLoginDataUrl(NetUserApp.getServerAddr());
				String cacheKey = this.getCvCacheType(cvId);
				long cacheExpireTm = 0;
				int cacheMode = NetUtil.CACHE_MODE_NET_WRITE;
				return NetUtil.getUrlJsonDataEx(CV_CACHE_TABLENAME, cacheKey, this.queryingUrl,
						this.postParams, NetUserApp.curApp_2(), cacheExpireTm, cacheMode);
			} catch (Throwable ex) {
				if (lastError == null)
					lastError = ex;
				if (NetUtil.isConnect(theCtx)) {
					// 服务可能正忙，重试
					continue;
				}
				break;
			}
		}
		// If the app exited before any attempt, lastError is null and a generic error is thrown;
		// checked errors are wrapped in RuntimeException.
		if (lastError == null) {
			throw new RuntimeException("自动登录出错：未知错误");
		} else {
			if (lastError instanceof RuntimeException) {
				throw (RuntimeException) lastError;
			} else {
				throw new RuntimeException(lastError);
			}
		}
	}

	private JSONObject doPostLoginReqTry() {
		// tryTm -1 uses the current server, and 0 to 10 index the lines of serverAddrList. With
		// list "a\nb" and current server a: -1 tries a, 0 skips a, 1 tries b, and 2 finds no entry
		// and ends the loop.
		for (int tryTm = -1; tryTm <= 10; tryTm++) {
			try {
				// 动态尝试确定服务器
				String sv = getLoginSv(tryTm);
				if (sv == null)
					break;
				if (tryTm >= 0) {
					if (NetUserApp.isAppExited())
						break;
					if (sv.equals(NetUserApp.getServerAddr())) {
						continue;
					}
					NetUserApp.LogD("原服务连接出错，尝试备用服务" + sv);
				}
				queryingUrl = getLoginDataUrl(sv);
				String cacheKey = this.getCvCacheType(cvId);
				long cacheExpireTm = 0;
				int cacheMode = NetUtil.CACHE_MODE_NET_WRITE;
				JSONObject postRes = NetUtil.getUrlJsonDataEx(CV_CACHE_TABLENAME, cacheKey, this.queryingUrl,
						this.postParams, NetUserApp.curApp_2(), cacheExpireTm, cacheMode);
				// Only a non-null answer from a list entry makes that entry the server address for
				// later requests.
				if (postRes != null && tryTm >= 0) {
					// 登录成功，重置服务地址
					if (!sv.equals(NetUserApp.getServerAddr())) {
						NetUserApp.setServerAddr(sv);
						NetUserApp.LogD("原服务连接出错，已切换到备用服务" + sv);
					}
				}
				return postRes;
			} catch (Throwable ex) {
				if (lastError == null)
					lastError = ex;
				// While connected, a failure moves on to the next entry; when offline, the search
				// ends.
				if (NetUtil.isConnect(theCtx)) {
					// 服务可能正忙，重试
					continue;
				}
				break;
			}
		}
		if (lastError == null) {
			throw new RuntimeException("自动登录出错：未知错误");
		} else {
			if (lastError instanceof RuntimeException) {
				throw (RuntimeException) lastError;
			} else {
				throw new RuntimeException(lastError);
			}
		}
	}

	public String getLoginSv(int tryTm) {
		String sv = null;
		if (tryTm == -1) {
			sv = NetUserApp.getServerAddr();
		} else {
			String[] svs = NetUserApp.serverAddrList.split("\n");
			if (tryTm < svs.length) {
				sv = svs[tryTm];
			}
		}
		// An empty entry, such as a blank line inside the list, yields null and so ends the search
		// in doPostLoginReqTry.
		if (sv != null && sv.length() == 0)
			sv = null;
		return sv;
	}

	/**
	 * Credentials stay out of the URL, which carries cvId, a fixed itemId of 1, lastupid, the
	 * encoded token and a tk timestamp that differs per call.
	 */
	String getLoginDataUrl(String sv) {
		// 构造动态的最新的url
		String url = "http://" + sv + "/" + NetUserApp.curApp_2().getCtSignOnUrl() + "&cvId=" + Integer.toString(cvId)
				+ "&itemId=1&rememberMe=1&m=2&lastupid="
				+ Integer.toString(lastCacheUpId) + "&token=" + NetUtil.urlEncode(token);
		return url + "&tk=" + Long.toString(System.currentTimeMillis());
	}

	/**
	 * 解释返回的主体JSON数据。
	 */
	@Override
	public void parseJsonData(JSONObject data) throws JSONException {
		super.parseJsonData(data);

		Map<String, Object> ui = TypeCasts.CastToMap_SO(dataMap.get("USERINFO"));
		String usessionId = TypeUtil.ObjectToString(dataMap.get("USESSIONID"));

		// Both checks throw before any user info is saved.
		if (ui == null) {
			throw new AppRuntimeException("获取用户信息失败");
		}

		this.userName = (String) (ui.get("USERNAME"));
		if (this.userName == null || this.userName.length() == 0) {
			throw new AppRuntimeException("获取用户信息失败.");
		}

		// 保存登录用户信息
		Map<String, Object> up = NetUserApp.curApp_2().getUserProps();
		// putAll overwrites keys present in the reply and keeps other existing user properties.
		up.putAll(ui);
		NetUserApp.curApp_2().usessionId = usessionId;
		NetUserApp.curApp_2().setIsLoggedIn(true);
		NetUserApp.curApp_2().saveUserInfo();

		// 检查缓存更新
		List<Map<String, Object>> ds = TypeCasts.CastToList_SO(dataMap.get("CACHEUPREC"));
		CtLoginHelper.checkCacheUpdate(ds);
	}

	@Override
	public void doCvResultProcess(Object res) {
		super.doCvResultProcess(res);
		// Cleared only while this instance holds the slot, so an older attempt finishing late
		// never clears a newer one.
		if (curAutoLoginHelper == this) {
			curAutoLoginHelper = null;
		}
	}

}
