/*
 * Shows the about screen. The base class drives setup through setContentView and initControls,
 * which set the shared title bar and a line with the app name, version and build tag.
 * onClick_Event sends taps on the screen's rows to helper actions.
 */
package com.weltaria.common.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.helpers.AppUpdateHelper;

public class AboutAct extends BaseAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		super.setContentView();
		setContentView(R.layout.act_about);
	}

	@Override
	protected void initControls() {
		super.initControls();
		baseHelper.title_view.setText(R.string.about);

		// The label is the app name, two spaces, "v" and the version, then the build tag. A dev
		// build gets 开发版 even if it also counts as debug, because that check runs first.
		String txt = getString(R.string.app_name) + "  v" + UserApp.getVersionName(this);
		if(UserApp.isDevVersion()) {
			txt += "  开发版" ;
		}
		else if(UserApp.isDebugVersion()){
			txt += "  测试版" ;
		}
		else {
			txt += "  正式版" ;
		}
		((TextView)findViewById(R.id.tv_app_name)).setText( txt);
	}

	/**
	 * Dispatches on the tapped view's id. Ids that match none of the branches do nothing.
	 */
	public void onClick_Event(View v) {
		if (v.getId() == R.id.layout_comment) {
			BaseActivityHelper.showComment(this);
		} else if (v.getId() == R.id.layout_feedback) {
			BaseActivityHelper.showFeedback(this);
		} else if (v.getId() == R.id.layout_share) {
			BaseActivityHelper.shareApp(this);
		} else if (v.getId() == R.id.layout_questions) {
			BaseActivityHelper.showHelp(this);
		} else if (v.getId() == R.id.layout_check_version) {
			AppUpdateHelper.checkUpdate(this, true, 2);
		} else if (v.getId() == R.id.tv_policy) {
			BaseActivityHelper.showPoliy(this);
		} else if (v.getId() == R.id.tv_email) {
			BaseActivityHelper.sendEmail(this, getString(R.string.copy_email));
		}
	}

}
