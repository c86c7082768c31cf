package com.weltaria.common.act;

import android.app.Activity;

/**
 * 引导页
 */
public class GuideAct extends Activity {
}
