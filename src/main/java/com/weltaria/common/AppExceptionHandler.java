/*
 * Installs itself as the process's default uncaught-exception handler, writes each crash's thread
 * name and stack trace to the error log through BaseActivityHelper.reportError, then passes the
 * exception to the handler that was in place when init ran.
 */
package com.weltaria.common;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：记录错误（BaseActivityHelper.reportError）后交给原来的处理器
 */
public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static AppExceptionHandler instance;

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private AppExceptionHandler() {
	}

	public static synchronized AppExceptionHandler getInstance() {
		if (instance == null) {
			instance = new AppExceptionHandler();
		}
		return instance;
	}

	public void init(Context ctx) {
		mContext = ctx;
		Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
		// A repeated init only refreshes the context; it never records itself as the previous
		// handler, which would make uncaughtException call itself.
		if (cur != this) {
			mDefaultHandler = cur;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			BaseActivityHelper.reportError(mContext, "线程 " + thread.getName() + " 未捕获异常:\n" + sw);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// With no earlier handler, the exception ends here after being logged.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
