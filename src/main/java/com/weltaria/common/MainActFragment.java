/*
 * Base main-screen activity: creation runs app start-up, registers this activity as the app's main
 * one, starts an automatic update check and, when bCheckAppStart is true, may show a rating prompt
 * based on launch counts. Options-menu items go to close, manual update, share, feedback and
 * preferences helpers. Launch count, prompt count and last prompt time are cached in fields and
 * mirrored to shared preferences.
 */
package com.weltaria.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.weltaria.common.helpers.AppUpdateHelper;
import com.weltaria.common.utils.TypeUtil;

import java.util.Date;

/**
 * 应用的主窗体类,每个应用的主窗体都要从这里继承 <br>
 * 功能有：检测更新等
 */
public class MainActFragment extends BaseActFragment {

	/**
	 * Launches needed before a prompt can appear; the stored launch count is reset to 0 after each
	 * prompt.
	 */
	protected static final int Check_Start_Times = 3;
	/**
	 * Cap on total prompts; once reputation_times reaches 3 no further prompt is shown.
	 */
	protected static final int Show_Reputation_Times = 3;
	/**
	 * Gates both checkAppStart and the done_comment bookkeeping in onActivityResult; while false,
	 * neither does anything.
	 */
	protected boolean bCheckAppStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!initMainAct()) {
			return;
		}
	}

	protected boolean initMainAct() {
		// 初始化配置信息
		UserApp.curApp().onAppStart();
		UserApp.curApp().setMainAct(this);
		// 检测更新
		AppUpdateHelper.checkUpdate(this, false, 3);

		checkAppStart();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Closing the main screen also runs UserApp's exit routine, after the activity's own
		// finish.
		UserApp.curApp().doAppExit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Res.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean bRet = true;

		// Handled items return true; any other id goes to the superclass, and its result is
		// returned.
		if (item.getItemId() == Res.id.menu_close) {
			finish();
		} else if (item.getItemId() == Res.id.menu_update) {// 手动检查版本更新
			// 检测更新
			AppUpdateHelper.checkUpdate(this, true, 2);
		} else if (item.getItemId() == Res.id.menu_share) {// 分享
			BaseActivityHelper.shareApp(this);
		} else if (item.getItemId() == Res.id.menu_feedback) {// 反馈信息
			BaseActivityHelper.showFeedback(this);
		} else if (item.getItemId() == Res.id.menu_preferences) {// 首选项设置
			BaseActivityHelper.showPreferences(this);
		} else {
			bRet = super.onMenuItemSelected(featureId, item);
		}

		return bRet;
	}

	/*
	 * 检测应用启动的次数，满足条件时显示好评对话框<br>
	 */
	private void checkAppStart() {
		// 应用主窗体中：启动的次数处理
		if (bCheckAppStart) {
			// -1 means not yet read: the stored value is loaded once, then the field and the
			// preference are updated together.
			if (m_ReputationReqTimes < 0) {
				m_ReputationReqTimes = Integer.parseInt(UserApp.curApp()
						.getSharePrefParamValue("reputation_req_times", "0"));
			}
			// 启动的次数加1
			m_ReputationReqTimes++;
			// 保存启动的次数
			UserApp.curApp().setSharePrefParamValue("reputation_req_times",
					TypeUtil.ObjectToString(m_ReputationReqTimes));
			// 启动次数必须满足最后要求
			if (m_ReputationReqTimes >= Check_Start_Times) {
				// 读取已显示的次数
				if (m_ReputationShowTimes < 0) {
					m_ReputationShowTimes = Integer.parseInt(UserApp.curApp()
							.getSharePrefParamValue("reputation_times", "0"));
				}
				// 显示次数没用达到最后要求
				if (m_ReputationShowTimes < Show_Reputation_Times
						&& !"1".equals(UserApp.curApp().getSharePrefParamValue(
								"done_comment", "0"))) {
					// 显示时间必须满足最后要求
					if (m_ReputationShowTime < 0) {
						m_ReputationShowTime = Long.parseLong(UserApp
								.curApp().getSharePrefParamValue(
										"reputation_time", "0"));
					}
					long now = new Date().getTime();
					// Example: with reputation_req_times stored as 2 and no prompt yet, this
					// launch makes it 3, meeting Check_Start_Times; show count 0 is below 3 and
					// reputation_time 0 is more than 86,400,000 ms (one day) ago, so the prompt
					// appears, show count becomes 1 and launch count resets to 0, so another
					// prompt needs three more launches and a day's gap.
					if (now > m_ReputationShowTime + 24 * 60 * 60
							* 1000) {
						if (reputationDialog == null) {
							AlertDialog.Builder bd = new AlertDialog.Builder(
									this);
							View viewDialog = View.inflate(this,
									Res.layout.dialog_reputation, null);
							bd.setIcon(android.R.drawable.ic_dialog_info)
									.setView(viewDialog).setCancelable(false);
							reputationDialog = bd.create();
						}
						reputationDialog.show();
						m_ReputationShowTime = now;
						// 记录显示好评对话框的时间
						UserApp.curApp().setSharePrefParamValue(
								"reputation_time",
								TypeUtil.ObjectToString(m_ReputationShowTime));
						m_ReputationShowTimes++;
						// 记录显示历史，保存数据。
						UserApp.curApp().setSharePrefParamValue(
								"reputation_times", TypeUtil
										.ObjectToString(m_ReputationShowTimes));
						// 要求需要进行初始化，
						m_ReputationReqTimes = 0;
						// 保存请求应用启动的新值
						UserApp.curApp().setSharePrefParamValue(
								"reputation_req_times", TypeUtil
										.ObjectToString(m_ReputationReqTimes));
					}
				}
			}
		}
	}

	// 标注启动的数量，STARTTIMES，生命周期。
	private int m_ReputationReqTimes = -1;
	private int m_ReputationShowTimes = -1;
	private long m_ReputationShowTime = -1;
	private Dialog reputationDialog = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (bCheckAppStart) {
			// A result for the comment request sets done_comment to "1" whatever resultCode is,
			// and checkAppStart then never prompts again.
			if (Constant.COMMENT_RQCODE == requestCode) {
				// 用户已经评论了，就不再提醒了。
				UserApp.curApp().setSharePrefParamValue("done_comment", "1");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Button handler for the prompt layout: both buttons dismiss the dialog, and only the yes
	 * button opens the comment screen for a result.
	 */
	public void clickReputation(View view) {
		if (view.getId() == Res.id.btn_reputation_yes) {
			reputationDialog.dismiss();
			BaseActivityHelper.showCommentForResult(this);
		} else {
			reputationDialog.dismiss();
		}
	}

}
