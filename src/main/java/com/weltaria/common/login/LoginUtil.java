/*
 * Chooses and runs a login path and reports its outcome to a LoginDelegate. One lazily created
 * shared instance holds the UserInfo passed to saveUserInfo, which the app login path hands back
 * later. gameStartLogin reads an integer mode from AdsContantReader, with default 0, and
 * dispatches to the tourist, third-party SDK or app path. The ShareSDK path is called separately
 * with a Platform.
 */
package com.weltaria.common.login;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.weltaria.ad.AdsContantReader;
import com.weltaria.ad.PayManagerTemplate;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeUtil;

import java.util.HashMap;

public class LoginUtil {

	public final static String TAG = "Login Utils";
	
	private UserInfo userInfo = null;
	
	private static LoginUtil instance = null;
	
	private LoginUtil(){
		
	}
	
	public static LoginUtil getInstance()
	{
		// Double-checked creation: the unlocked check skips the lock once an instance exists, and
		// the check inside the lock stops two racing threads from each creating one.
		if(instance==null)
		{
			synchronized (LoginUtil.class) {
				if(instance==null){
					instance = new LoginUtil();
				}
			}
		}
		return instance;
	}
	
	/** 
	 * 取得游戏登入方式
	 * @param ctx
	 * @return
	 */
	public static int getGameLoginType(Context ctx)
	{
		return AdsContantReader.getAdsContantValueInt("GameLoginType",0);
	}
	/**
	 * 取得app登入方式
	 * @param ctx
	 * @return
	 */
	public static int getAppLoginType(Context ctx)
	{
		return AdsContantReader.getAdsContantValueInt("AppLoginType",0);
	}
	
	public void gameStartLogin(Context ctx, final LoginDelegate delegate){
		int loginType = getGameLoginType(ctx);
		UserApp.LogD(TAG, String.format("登入方式:%d", loginType));
		// Mode 1 is tourist, 2 third-party SDK and 3 app; 0 and any other value do nothing, so the
		// delegate is never called.
		switch(loginType)
		{
		case 0:
			break;
		case 1:
			LoginFormTourist(delegate);
			break;
		case 2:
			LoginFormThridSDK(delegate);
			break;
		case 3:
			LoginFormApp(ctx,delegate);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 游客登入.
	 */
	public void LoginFormTourist(final LoginDelegate delegate)
	{
		// Succeeds at once on the calling thread; only type and userId are set, and every other
		// field keeps its UserInfo default.
		UserInfo userInfo = new UserInfo();
		userInfo.type = UserInfo.UserType.TOURIST;
		userInfo.userId = UserApp.getAndroidId();
		delegate.onLoginSuccess(userInfo);
		
	}
	
	/**
	 * shareSdk第三方登入
	 */
	public void LoginFormShareSDK(final Platform platform,final LoginDelegate delegate){
		// The listener is set before showUser so that the result of that request reaches these
		// callbacks.
		platform.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform plat, int action, Throwable t) {
				// The action code is passed on as the error code.
				delegate.onLoginFailed(action, String.format("%s登入失败:%s",plat.getName(),t.getMessage()));
			}
			
			@Override
			public void onComplete(Platform plat, int action,HashMap<String, Object> res) {
				// 8: user info action
				if(action==Platform.ACTION_USER_INFOR)
				{
					UserInfo userInfo = new UserInfo();
					// Platforms are told apart by comparing ids with fresh instances of the
					// ShareSDK platform classes. Only the QQ branch copies profile fields from
					// res, using TypeUtil with 0 or 0.0 as the numeric fallback. The Wechat and
					// SinaWeibo branches set only type, and an unmatched platform keeps the
					// default type QQ.
					if(plat.getId()==new QQ().getId()){
						userInfo.type = UserInfo.UserType.QQ;
						userInfo.userId = TypeUtil.ObjectToString(res.get("openid"));
						userInfo.icon = TypeUtil.ObjectToString(res.get("icon"));
						userInfo.userName = TypeUtil.ObjectToString(res.get("userName"));
						userInfo.nickName = TypeUtil.ObjectToString(res.get("nickName"));
						userInfo.gender = TypeUtil.ObjectToIntDef(res.get("gender"),0);
						userInfo.age = TypeUtil.ObjectToIntDef(res.get("age"),0);
						userInfo.openId = TypeUtil.ObjectToString(res.get("openid"));
						userInfo.unionId = TypeUtil.ObjectToString(res.get("unionid"));
						userInfo.country = TypeUtil.ObjectToString(res.get("country"));
						userInfo.province = TypeUtil.ObjectToString(res.get("province"));
						userInfo.city = TypeUtil.ObjectToString(res.get("city"));
						userInfo.lat = TypeUtil.ObjectToDoubleDef(res.get("lat"),0.0);
						userInfo.lon = TypeUtil.ObjectToDoubleDef(res.get("lon"),0.0);
						userInfo.qq_vipLevel = TypeUtil.ObjectToIntDef(res.get("qq_vipLevel"), 0);
						userInfo.qq_yellowVipLevel = TypeUtil.ObjectToIntDef(res.get("qq_yellowVipLevel"), 0);
					}else if(plat.getId()==new Wechat().getId()){	
						userInfo.type = UserInfo.UserType.WECHAT;
					}else if(plat.getId()==new SinaWeibo().getId()){	
						userInfo.type = UserInfo.UserType.SINA;
					}
					delegate.onLoginSuccess(userInfo);
				}
			}
			
			@Override
			public void onCancel(Platform plat, int action) {
				// Cancellation always reports error code -1.
				delegate.onLoginFailed(-1, String.format("取消%s登入", platform.getName()));
			}
		});
		platform.showUser(null);
	}
	
	/**
	 * 第三方 SDK 登入
	 */
	public void LoginFormThridSDK(final LoginDelegate delegate)
	{
		// When and whether the delegate is called is left entirely to PayManagerTemplate's
		// thirdUserLogin.
		PayManagerTemplate.getInstance().thirdUserLogin(delegate);
	}
	
	/**
	 * 应用本身登入.
	 */
	public void LoginFormApp(Context ctx,final LoginDelegate delegate){
		// Succeeds only after saveUserInfo has stored a non-null UserInfo on this instance;
		// otherwise it fails with code 0.
		if(userInfo!=null){
			delegate.onLoginSuccess(userInfo);
		}
		else{
			delegate.onLoginFailed(0, "app not login, only play console game");
		}
		
	}
	
	/**
	 * Stores the reference itself, so later changes to the caller's object show through; passing
	 * null makes LoginFormApp fail again.
	 */
	public void saveUserInfo(Context ctx,final UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}
	
}
