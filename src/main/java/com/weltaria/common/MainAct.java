/*
 * Main screen that starts the app session and may ask the user to rate the app. onCreate runs
 * BaseAct's setup, then registers this activity with UserApp and runs the rating check. The
 * options menu routes close, update, share, feedback and preferences, and finishing this activity
 * also runs UserApp's exit handling. Rating progress is kept in shared preferences and cached in
 * fields that start at -1, meaning not yet loaded.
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

public class MainAct extends BaseAct {
	/**
	 * False by default, so the rating prompt and the comment-result handling stay off unless a
	 * subclass sets this true before onCreate reaches initMainAct.
	 */
	protected boolean bCheckAppStart = false;
	protected static final int Check_Start_Times = 3;
	protected static final int Show_Reputation_Times = 3;
	private int m_ReputationReqTimes = -1;
	private int m_ReputationShowTimes = -1;
	private long m_ReputationShowTime = -1;
	private Dialog reputationDialog = null;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!initMainAct()){
		}
	}
	
	protected boolean initMainAct(){		
		//获取程序的启动数据
		UserApp.curApp().onAppStart();
		UserApp.curApp().setMainAct(this);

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
		// doAppExit runs after super.finish, so closing this screen from the menu or by the
		// default back key goes through it.
		UserApp.curApp().doAppExit();
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		if(item.getItemId() == R.id.menu_close)
        	this.finish();
		else if(item.getItemId() == R.id.menu_update){
			AppUpdateHelper.checkUpdate(this,true,2);
		}else if(item.getItemId() == R.id.menu_share){
			BaseActivityHelper.shareApp(this);
		}else if(item.getItemId() == R.id.menu_feedback){
			BaseActivityHelper.showFeedback(this);
		}else if(item.getItemId() == R.id.menu_preferences){
			BaseActivityHelper.showPreferences(this);
		}else{
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}
	
	
	private void checkAppStart(){
		if(bCheckAppStart){
			if(m_ReputationReqTimes < 0){
				// Counters load lazily with "0" as the default; a stored value that is not a
				// number makes parseInt throw.
				m_ReputationReqTimes = Integer.parseInt(UserApp.curApp().getSharePrefParamValue("reputation_req_times","0"));
				
			}
			// Each start increments and saves this counter. Starts 1 and 2 do nothing. On start 3
			// the count reaches Check_Start_Times. If fewer than 3 prompts were shown,
			// done_comment is not "1" and more than 86,400,000 ms have passed since the last
			// prompt, the dialog shows and the count resets to 0. The next chance then comes three
			// starts later.
			m_ReputationReqTimes++;
			UserApp.curApp().setSharePrefParamValue("reputation_req_times",TypeUtil.ObjectToString(m_ReputationReqTimes));
			if(m_ReputationReqTimes >= Check_Start_Times){
				if(m_ReputationShowTimes < 0){
					m_ReputationShowTimes = Integer.parseInt(UserApp.curApp().getSharePrefParamValue("reputation_times","0"));
					
				}			
				if(m_ReputationShowTimes < Show_Reputation_Times && !"1".equals(UserApp.curApp().getSharePrefParamValue("done_comment","0"))){//没超过显示次数
					if(m_ReputationShowTime < 0) {
						// With no stored time the value is 0, so the first eligible start always
						// passes the time check.
						m_ReputationShowTime = Long.parseLong(UserApp.curApp().getSharePrefParamValue("reputation_time","0"));
					}
					long now = (new Date()).getTime();
					if(now > (m_ReputationShowTime + (24*60*60*1000))){ //超过24小时才显示
						// The dialog is built once and reused; it is not cancelable, so it closes
						// only through the dismiss calls in clickReputation.
						if(reputationDialog == null){
					    	AlertDialog.Builder bd = new AlertDialog.Builder(this);
					    	View viewDialog = View.inflate(this, R.layout.dialog_reputation, null);
					    	bd.setIcon(android.R.drawable.ic_dialog_info)
					    	.setView(viewDialog)
					    	.setCancelable(false);
					    	reputationDialog = bd.create();
						}
						reputationDialog.show();
						m_ReputationShowTime = now;
						UserApp.curApp().setSharePrefParamValue("reputation_time",TypeUtil.ObjectToString(m_ReputationShowTime));
						m_ReputationShowTimes++;
						UserApp.curApp().setSharePrefParamValue("reputation_times",TypeUtil.ObjectToString(m_ReputationShowTimes));
						m_ReputationReqTimes = 0;
						UserApp.curApp().setSharePrefParamValue("reputation_req_times",TypeUtil.ObjectToString(m_ReputationReqTimes));
					}					
				}
			}		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for the comment request code sets done_comment, whatever resultCode is, which
		// blocks all later prompts.
		if((bCheckAppStart) && (Constant.COMMENT_RQCODE == requestCode))//评论结束
			UserApp.curApp().setSharePrefParamValue("done_comment","1");
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Takes a View so it can serve as the dialog buttons' click handler. The yes button dismisses
	 * and opens the comment screen for a result; any other view only dismisses.
	 */
	public void clickReputation(View view){		
		if(view.getId() == R.id.btn_reputation_yes){
			reputationDialog.dismiss();
			BaseActivityHelper.showCommentForResult(this);
		}else{
			reputationDialog.dismiss();
		}
		
	}

}
