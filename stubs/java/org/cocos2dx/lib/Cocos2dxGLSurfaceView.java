/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView (org.cocos2dx.lib, not part of this
 * tree). Only getInstance().queueEvent(Runnable) is called: the engine runs the event on its GL
 * thread. Here one daemon thread named "GLThread" plays that thread and runs the events in order.
 */
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxGLSurfaceView {
	private static Cocos2dxGLSurfaceView instance;

	private final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GLThread");
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized Cocos2dxGLSurfaceView getInstance() {
		if (instance == null) {
			instance = new Cocos2dxGLSurfaceView();
		}
		return instance;
	}

	public void queueEvent(Runnable event) {
		glThread.execute(event);
	}
}
