/*
 * Runs the splash progress animation as a Runnable that reposts itself every 200 ms on a Handler,
 * and decides when the welcome screen is done. On the first tick it calls initAppTask on the
 * activity and copies a default file into private storage. It finishes once showMinTime ticks have
 * passed with the activity ready, or after showMaxTime ticks regardless, so the defaults give
 * roughly 1.2 s minimum and 8 s maximum. init must run before startProgressAnim, because each tick
 * dereferences theAct.
 */
package com.weltaria.common.act;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.weltaria.common.Constant;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WelcomeActHelper {
	public WelcomeAct theAct;
	/**
	 * Both limits are counted in 200 ms ticks, not seconds.
	 */
	int showMinTime = 6;// 最少进度条增长次数
	int showMaxTime = 40;// 最大显示时间
	private Handler mHandler = new Handler();
	private boolean mAniRunning = true;
	public ImageView[] imgAniPP = null;
	private int imgAniCounter = 0; // 进度条动画的最高点
	/**
	 * Never reset by startProgressAnim, so ticks accumulate across pause and resume and the
	 * first-tick work runs only once per helper.
	 */
	private int totalAniCounter = 0;

	public int getShowMinTime() {
		return showMinTime;
	}

	public void setShowMinTime(int showMinTime) {
		this.showMinTime = showMinTime;
	}

	public int getShowMaxTime() {
		return showMaxTime;
	}

	public void setShowMaxTime(int showMaxTime) {
		this.showMaxTime = showMaxTime;
	}

	public void init(WelcomeAct act) {
		theAct = act;
	}

	public void startProgressAnim() {
		mAniRunning = true;
		// Starting at -1 makes the first tick highlight images 0 and 1.
		imgAniCounter = -1;
		mHandler.postDelayed(mAniTask, 200);
	}

	public void stopProgressAnim() {
		mAniRunning = false;
		mHandler.removeCallbacks(mAniTask);
	}

	private Runnable mAniTask = new Runnable() {
		@Override
		public void run() {
			imgAniCounter++;
			totalAniCounter++;
			// 只执行一次
			if (totalAniCounter == 1) {
				theAct.initAppTask();
				initFile();
			}
			// 如果是最后一次，就调用完成。
			if ((totalAniCounter >= showMinTime && theAct.bIsInitReady != 0)
					|| totalAniCounter >= showMaxTime) {
				// With the activity ready from tick 1, this branch is reached at tick 6; if it
				// never becomes ready, initFail runs at tick 40. No repost happens here, which
				// ends the loop.
				if (theAct.bIsInitReady == 1) {
					theAct.initSuccess();
				} else {
					theAct.initFail();
				}
			} else {
				// Wrapping at 7 keeps the highlighted pair between (0,1) and (6,7); the array must
				// hold at least eight entries when set, and null entries are skipped.
				if (imgAniCounter == 7) {
					imgAniCounter = 0;
				}
				if (imgAniPP != null) {
					for (int i = 0; i < 8; i++) {
						if (imgAniPP[i] != null) {
							if (i == imgAniCounter || i == (imgAniCounter + 1)) {
								imgAniPP[i].setSelected(true);
							} else {
								imgAniPP[i].setSelected(false);
							}
						}
					}
				}

				// stopProgressAnim clears this flag so that a tick already running does not
				// schedule another one.
				if (mAniRunning)
					mHandler.postDelayed(this, 200);
			}
		}
	};

	/**
	 * Copies the asset named by Constant.APP_SHOW_FILENAME into private files on the first start
	 * of a version or whenever the file is missing. If that copy throws, the app icon is written
	 * under the same name as a PNG instead.
	 */
	protected void initFile() {
		try {
			// 初始化默认应用信息
			String fileName = Constant.APP_SHOW_FILENAME;
			File destFile = new File(theAct.getFilesDir(), fileName);

			if (UserApp.isFirstStartVer(theAct)
					|| destFile.exists() == false) {
				try {
					InputStream fosfrom = theAct.getAssets().open(fileName);// 打开属性目录，复制要复制的文件
					FileOutputStream fosto = theAct.openFileOutput(fileName,
							Context.MODE_PRIVATE);
					byte bt[] = new byte[1024];
					int c;
					while ((c = fosfrom.read(bt)) > 0) {// 开始复制
						fosto.write(bt, 0, c); // 将内容写到新文件当中
					}
					fosfrom.close();
					fosto.close();
				} catch (Exception ex) {
					Bitmap pic = decodeResource(theAct.getResources(),
							R.drawable.app_icon);
					FileOutputStream fosto = theAct.openFileOutput(fileName,
							Context.MODE_PRIVATE);
					pic.compress(Bitmap.CompressFormat.PNG, 100, fosto);
					fosto.flush();
					fosto.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Decodes at high density first and retries at the resource's own density from TypedValue only
	 * when that returns null.
	 */
	private Bitmap decodeResource(Resources resources, int id) {
        TypedValue value = new TypedValue();
        resources.getValue(id, value, true);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id, opts);
        if (bitmap == null) {
            opts.inTargetDensity = value.density;
            bitmap = BitmapFactory.decodeResource(resources, id, opts);
        }
        return bitmap;
    }

}
