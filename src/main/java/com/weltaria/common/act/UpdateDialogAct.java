/*
 * Shows an update prompt whose text and package path come from the launching intent's extras, and
 * counts in shared preferences how many times the prompt has appeared. Each display increments
 * that counter and sends an analytics event through BaseActivityHelper.onEvent. Confirming sends a
 * second event naming the display count at which the user agreed, resets the counter, and asks the
 * system to install the package file. Cancelling only closes the screen.
 */
package com.weltaria.common.act;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeUtil;

import java.io.File;

public class UpdateDialogAct extends BaseAct implements View.OnClickListener {

	private static final String UMENG_EVENT = "update_info";
	/**
	 * The counter is stored as a string under this key and parsed back to an int, so it persists
	 * across launches until a confirmation resets it.
	 */
	private static final String KEY_UPDATA_DIALOG_COUNT = "update_dialog_count";

	private String updateInfo = null;
	private int verCode = 0;
	private String appUrl = null;
	private int count = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The counter only advances when the view was set up; with a stored "0" (or no stored
		// value) the first display records 1.
		if (initView()) {
			count = TypeUtil.ObjectToInt(UserApp.getSharePrefParamValue(this,
					KEY_UPDATA_DIALOG_COUNT, "0"));
			
			count++;
			UserApp.setSharePrefParamValue(this, KEY_UPDATA_DIALOG_COUNT,
					String.valueOf(count));
			BaseActivityHelper.onEvent(this, UMENG_EVENT, "ShowDailog");
		}
	}

	protected boolean initView() {

		// The launching intent must carry extras; getExtras() returns null otherwise and the reads
		// below would fail.
		Bundle extras = getIntent().getExtras();
		updateInfo = extras.getString("updateInfo");
		// Falls back to 100 when the intent has no "verCode" extra.
		verCode = extras.getInt("verCode", 100);
		appUrl = extras.getString("appUrl");

		setContentView(R.layout.dbt_update_dialog);
		TextView umeng_update_content = (TextView) findViewById(R.id.umeng_update_content);
		Button umeng_update_id_ok = (Button) findViewById(R.id.umeng_update_id_ok);
		Button umeng_update_id_cancel = (Button) findViewById(R.id.umeng_update_id_cancel);

		umeng_update_content.setText(updateInfo);
		umeng_update_id_ok.setOnClickListener(this);
		umeng_update_id_cancel.setOnClickListener(this);
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.umeng_update_id_ok == id) {
			String CountDesc;
			// Counts 1 to 5 are reported individually, for example a count of 3 gives "confirm_3",
			// while 6 or more all collapse into one bucket.
			if (count <= 5) {
				CountDesc = String.format("confirm_%d", count);
			} else {
				CountDesc = "confirm_morethen5";
			}

			BaseActivityHelper.onEvent(this, UMENG_EVENT, CountDesc);
			// Resetting to "0" makes the next sequence of prompts start counting again from 1.
			UserApp.setSharePrefParamValue(this, KEY_UPDATA_DIALOG_COUNT, "0");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// appUrl is used as a local file path rather than a web address, and the MIME type
			// marks it as an Android package so the installer handles it.
			intent.setDataAndType(Uri.fromFile(new File(appUrl)),
					"application/vnd.android.package-archive");
			startActivity(intent);

			finish();
		} else if (R.id.umeng_update_id_cancel == id) {
			finish();
		}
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
	}
}
