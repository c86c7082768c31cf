/*
 * Shows the help page from the app's assets in the shared web layout, choosing a language-specific
 * file when one exists.
 */
package com.weltaria.common.act;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.FilesUtil;

public class HelpAct extends BaseAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		super.setContentView();
		setContentView(R.layout.act_web);
	}

	@Override
	protected void initControls() {
		super.initControls();
		baseHelper.title_view.setText(R.string.questions);
			
		WebView wv=(WebView)findViewById(R.id.wv_content);
		WebSettings ws = wv.getSettings();  
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		// Any exception thrown by setPluginState is swallowed, so the rest of the setup still
		// runs.
		try{
			ws.setPluginState(WebSettings.PluginState.ON);
		}
		catch(Exception e){
		}
		wv.setBackgroundColor(Color.TRANSPARENT);
		// For language "en", help_en.html is tried first with help.html as the fallback. An empty
		// language goes straight to help.html. If neither file exists, nothing is loaded.
		String lang=UserApp.getAppLanguage(this);
		String fileName="help.html";
		if(lang.length()>0){
			fileName="help_"+lang+".html";
			if(!FilesUtil.assetFileExists(this, fileName))
				fileName="help.html";
		}
		if(FilesUtil.assetFileExists(this, fileName))
			wv.loadUrl("file:///android_asset/"+fileName);
	}
	
}
