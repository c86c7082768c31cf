/*
 * Bottom-anchored, full-width dialog offering two gender choices. The constructor builds it and
 * show() displays it. A tap on either option reports that gender's name and code to the listener,
 * if one is set, then dismisses the dialog.
 */
package com.weltaria.app.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.weltaria.app.common.constant.GenderType;
import com.weltaria.app.common.listener.GenderSelectListener;
import com.weltaria.game.R;

import java.lang.ref.WeakReference;

/**
 * 性别选择dialog
 *
 */
public class GenderSelecteDialog implements View.OnClickListener {

	/**
	 * 性别选择监听器
	 */
	private GenderSelectListener genderSelectListener;

	/**
	 * The referenced context must still be alive when the constructor runs, since initParam uses
	 * it directly to build the dialog and fetch the window service.
	 */
	private WeakReference<Context> weakReference;

	private Dialog dialog = null;

	/**
	 *男性选择容器
	 */
	private View manLL;

	/**
	 *女性选择容器
	 */
	private View womanLL;


	public GenderSelecteDialog(WeakReference<Context> weakReference) {
		this.weakReference = weakReference;
		this.initParam();
	}

	/**
	 *初始化参数
	 * @Title: initParam
	 */
	private void initParam() {
		dialog = new Dialog(this.weakReference.get(), R.style.dialog);		
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_gender_select);
		Window window = dialog.getWindow(); 
		window.setGravity(Gravity.BOTTOM);//底部显示
		WindowManager manager = (WindowManager) weakReference.get().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics(); 
		manager.getDefaultDisplay().getMetrics(dm);  
		WindowManager.LayoutParams lp = window.getAttributes(); 
		// Stretching the window to the screen width in pixels makes the bottom-aligned dialog span
		// the whole screen.
		lp.width = dm.widthPixels; 
		window.setAttributes(lp); 
		
		manLL = dialog.findViewById(R.id.ll_man);
		manLL.setOnClickListener(this);
		
		womanLL = dialog.findViewById(R.id.ll_woman);
		womanLL.setOnClickListener(this);
	}

	public final void show() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Matches by view identity against the two stored containers; taps on any other view are
		// ignored and leave the dialog open.
		if(v == manLL ){
			if(genderSelectListener != null){
				genderSelectListener.genderResult(GenderType.MAN.getName(), GenderType.MAN.getType());
			}
			dialog.dismiss();
		}else if(v == womanLL){
			if(genderSelectListener != null){
				genderSelectListener.genderResult(GenderType.WOMAN.getName(), GenderType.WOMAN.getType());
			}
			dialog.dismiss();
		}
	}

	/**
	 *设置性别选择监听器
	 * @Title: setGenderSelectListener
	 * @param genderSelectListener
	 */
	public void setGenderSelectListener(GenderSelectListener genderSelectListener) {
		// The listener is read at click time, so it may be set before or after show().
		this.genderSelectListener = genderSelectListener;
	}

}
