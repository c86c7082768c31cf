/*
 * Runs URLs stored as string tags on a CvActivity's views and drives the screen behaviour that
 * goes with them. A click goes from doViewClicked to doExecUrlEx. That method strips tag options
 * and fills placeholders from the view's item data and the current cvHelper. It handles refresh
 * and return commands itself and passes any other URL to CtUrlHelper.gotoURL. checkReturn pops the
 * activity's cvHelperStack, and checkWatchExpr walks the view tree to apply VISIBLE options.
 * resumeAllThread and stopAllThread start and stop a main-thread Handler loop that reloads the
 * data.
 */
package com.weltaria.common.ct;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.AppRuntimeCancelException;
import com.weltaria.common.utils.TypeUtil;

import java.util.Map;

/**
 * CvActivity 的URL执行帮助类：视图Tag中的URL、初始化/返回命令、返回上一层、条件显示、定时刷新
 * <p>
 * Tag 的形式：[选项=值]...URL，选项 CLICKDELAYTIME（毫秒，重复点击间隔）、VISIBLE（条件表达式，为假时隐藏视图）。
 * 界面参数 PARAM_WMCV_REFRESHTM（秒）&gt;0 时，界面在前台期间定时刷新数据。
 * </p>
 */
public class CvActivityUrlHelper {
	protected CvActivity theAct;
	/**
	 * Default repeat-click interval in milliseconds; a view's CLICKDELAYTIME tag option takes its
	 * place.
	 */
	private int clickDelayTime = 1000;
	/**
	 * Only the most recently clicked view is remembered, so clicking A, then B, then A again
	 * quickly runs all three.
	 */
	private View lastClickView = null;
	private long lastClickTick = 0;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable refreshTask = null;

	/** Tag为URL的视图的点击事件 */
	public View.OnClickListener onViewTagEvents = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doViewClicked(v);
		}
	};

	public CvActivityUrlHelper(CvActivity act) {
		theAct = act;
	}

	public void setClickDelayTime(int value) {
		clickDelayTime = value;
	}

	/**
	 * 执行视图Tag中的URL（同一视图在间隔时间内的重复点击忽略）
	 */
	public void doViewClicked(View v) {
		if (v == null || !(v.getTag() instanceof String)) return;
		String tag = (String) v.getTag();
		// Example: when the option is 500, a second click on the same view 300 ms later is ignored
		// and one 600 ms later runs.
		long delay = TypeUtil.ObjectToLongDef(CtEnvHelper.getTagOption(tag, "CLICKDELAYTIME"), clickDelayTime);
		long tick = System.currentTimeMillis();
		if (v == lastClickView && tick - lastClickTick < delay) return;
		lastClickView = v;
		// The time is recorded only for accepted clicks, so the interval always counts from the
		// last click that ran.
		lastClickTick = tick;
		doExecUrl(v, tag);
	}

	public boolean doExecUrl(View v, String url) {
		return doExecUrlEx(v, url);
	}

	/**
	 * 执行URL：先用视图所在数据项和界面数据替换 {{NAME}}；cmd://refresh/ 刷新数据，cmd://return/ 返回上一层，
	 * 其它交给 CtUrlHelper.gotoURL；cmd://abort_if/ 条件成立时中止并返回false
	 */
	public boolean doExecUrlEx(View v, String url) {
		url = CtEnvHelper.getTagUrl(url);
		// A tag that yields no URL makes the click do nothing and report false.
		if (url == null) return false;
		url = CtEnvHelper.checkSpecValueEx(theAct, url, theAct.cvHelper, CtEnvHelper.getItemMapOfView(v), true);
		try {
			if (url.startsWith("cmd://refresh/")) {
				theAct.loadData(true);
				return true;
			} else if (url.startsWith("cmd://return/")) {
				checkReturn();
				return true;
			}
			return CtUrlHelper.gotoURL(theAct, v, url);
		} catch (AppRuntimeCancelException ex) {
			// A cancellation ends with false and no message; any other runtime error is shown as a
			// toast.
			return false;
		} catch (RuntimeException ex) {
			UserApp.showToast(theAct, ex.getMessage());
			return false;
		}
	}

	/**
	 * 返回：有上一层数据时恢复显示，否则关闭界面
	 */
	public void checkReturn() {
		// The top helper is removed from the stack and becomes current; the activity finishes only
		// when the stack is empty.
		if (theAct.cvHelperStack.size() > 0) {
			theAct.cvHelper = theAct.cvHelperStack.remove(theAct.cvHelperStack.size() - 1);
			theAct.refreshCvView();
		} else {
			theAct.finishAct();
		}
	}

	/**
	 * 按Tag中的 [VISIBLE=表达式] 设置视图是否显示
	 */
	public void checkWatchExpr() {
		checkWatchExpr(theAct.findViewById(android.R.id.content));
	}

	private void checkWatchExpr(View view) {
		if (view == null) return;
		String expr = CtEnvHelper.getTagOption(view.getTag(), "VISIBLE");
		// Views keep their visibility while no cvHelper is set, and a malformed expression only
		// logs the error.
		if (expr != null && theAct.cvHelper != null) {
			expr = CtEnvHelper.checkSpecValueEx(theAct, expr, theAct.cvHelper, CtEnvHelper.getItemMapOfView(view),
					false);
			try {
				view.setVisibility(CtExprHelper.evalExpr(expr) ? View.VISIBLE : View.GONE);
			} catch (IllegalArgumentException ex) {
				UserApp.LogE(ex.getMessage());
			}
		}
		// Children are visited even when the parent was just hidden, so their own states are ready
		// when it shows again.
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				checkWatchExpr(vg.getChildAt(i));
			}
		}
	}

	/**
	 * 界面回到前台：界面参数 PARAM_WMCV_REFRESHTM（秒）&gt;0 时开始定时刷新
	 */
	public void resumeAllThread() {
		// Stopping first keeps at most one refresh loop posted, even when resume is called twice
		// in a row.
		stopAllThread(false);
		Map<String, Object> pm = theAct.cvHelper == null ? null : theAct.cvHelper.paraMap;
		final long secs = pm == null ? 0 : TypeUtil.ObjectToLong(pm.get("PARAM_WMCV_REFRESHTM"));
		if (secs <= 0) return;
		refreshTask = new Runnable() {
			@Override
			public void run() {
				theAct.loadData(true);
				// The task reposts itself after each load call; stopAllThread removes the pending
				// post, which ends the loop.
				handler.postDelayed(this, secs * 1000);
			}
		};
		// Example: a value of 30 schedules the first reload 30000 ms after resuming.
		handler.postDelayed(refreshTask, secs * 1000);
	}

	/**
	 * 停止定时刷新
	 * 
	 * @param clearAll
	 *            同时中止正在加载的数据
	 */
	public void stopAllThread(boolean clearAll) {
		if (refreshTask != null) {
			handler.removeCallbacks(refreshTask);
			refreshTask = null;
		}
		// With clearAll, loading already under way for the current cvHelper is cancelled as well.
		if (clearAll && theAct.cvHelper != null) {
			theAct.cvHelper.cancelDataLoading();
		}
	}
}
