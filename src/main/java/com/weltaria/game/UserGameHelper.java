/*
 * Static bridge between Java and the cocos2d-x native code: each Java method forwards its
 * arguments to a native method and returns its result. Callbacks that must reach the game on its
 * GL thread are queued on Cocos2dxGLSurfaceView instead of being called directly.
 */
package com.weltaria.game;

import com.weltaria.common.UserApp;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * @className：UserGameHelper
 * @describe  提供cocos2dx内容调用android接口
 */
public class UserGameHelper {

	/**
	 * Synchronized on the class, so gold changes made through this method run one at a time on the
	 * Java side; getTotalUserGold is not synchronized.
	 */
	static public synchronized int changeUserGold(int nVal) {
		return nativeChangeUserGold(nVal);
	}
	static public int getTotalUserGold() {
		return nativeGetTotalUserGold();
	}

	
	public static void afterShareApp(int shareId) {
		nativeAfterShareApp(shareId);
	}
	
	public static void afterComment() {
		UserApp.LogD("好评回调了");
		nativeAfterComment();
	}

	//获取视频结果
	static public void afterVideo(final int videoFlag) {	
		//需要在GL线程中回调
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				// Runs later on the GL thread, with videoFlag captured when afterVideo was called.
				nativeAfterVideo(videoFlag);
			}
		});
	}
	
	//设置游戏中的视频按钮是否可见
	public static void setVideoButtonStatus (final int status){
		Cocos2dxGLSurfaceView glSurfaceView = Cocos2dxGLSurfaceView.getInstance();
    	// With no GL surface view yet, the status update is dropped rather than kept for later.
    	if(glSurfaceView!=null){    		
    		glSurfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeSetVideoButtonStatus(status);				
				}
			});
    	}
	}	

	//直接返回Back键，用于退出游戏等
	public static void backKeyBoard() {
		nativeBackKeyBoard();
	}
	
	//和游戏客户端Socket通信
	public static String gameSocket(String msg,String ip,short port){
		// The short port widens to int for the native call; since short stops at 32767, higher
		// port numbers cannot be passed.
		return nativeGameSocket(msg,ip,port);
	}
	
	/*
	 * 回传支付结果
	 */
	static public void trackPayResultToServer(final String ordrID, final String ordrStatus, final String failMsg, 
		final String SDKOrdrID, final long finishDate, final String receipt) {
		
		// All six values go to native code unchanged, on the caller's thread.
		nativeTrackPayResultToServer(ordrID, ordrStatus, failMsg, SDKOrdrID, finishDate, receipt);
	}
	
	//登录远程的帐号中心
	static public void loginCallback(int error, String str){
		nativeLoginCallback(error, str);
	}
	
	//判断是安装版，还是Apk版
	static public boolean isInstallVersion() {
		return nativeIsInstallVersion();
	}
	/*
	 * JNI interface api
	 */
	public static native void nativeAfterShareApp(int shareId);

	public static native void nativeAfterComment();
	public static native void nativeAfterVideo(int videoFlag);
	public static native void nativeSetVideoButtonStatus(int videoButtonStatus);
	public static native void nativeBackKeyBoard();
	public static native void nativeTrackPayResultToServer(String ordrID, String ordrStatus, String failMsg, 
			String SDKOrdrID, long finishDate, String receipt);
	public static native void nativeLoginCallback(int error, String str);
	
	public static native int nativeGetTotalUserGold();
	public static native int nativeChangeUserGold(int nVal);

	
	//Socket通信方法
	public static native String nativeGameSocket(String msg,String ip,int port);
	public static native String nativeGameStaticSocket(String msg,String ip,int port);
	public static native boolean nativeGameDisconnectStaticSocket(String ip,int port);
	
	
	//判断是是否是安装版
	public static native boolean nativeIsInstallVersion(); 
}
