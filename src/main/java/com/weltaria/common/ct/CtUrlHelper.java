package com.weltaria.common.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.weltaria.common.Constant;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.login.CtAutoLoginHelper;
import com.weltaria.common.ct.login.CtLogoutHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.AppRuntimeCancelException;
import com.weltaria.common.utils.ArrayMap;
import com.weltaria.common.utils.TypeUtil;

import java.util.Iterator;
import java.util.Map;

//URL功能函数库
public class CtUrlHelper {
	
    public static void registerActParser(String actAlias, String actName) {
    	UserApp.curApp().getActParsers().put(actAlias, actName);
    }
    /**
     * The contains check keeps one entry per parser as judged by equals. gotoURL and isUrl consult
     * these parsers only for URLs they do not handle themselves.
     */
    public static void registerParser(CtUrlParser psr) {
    	if (!UserApp.curApp().getUrlParsers().contains(psr)) {
    		UserApp.curApp().getUrlParsers().add(psr);
    	}
    }
    
    /**
     * Filled lazily by initRes. Until then ress is null and pkgName is empty, so resource lookups
     * return 0.
     */
    private static Resources ress = null;
    private static String pkgName = "";
    /**
     * -1 means the id has not been looked up yet. A failed lookup stores 0, which is cached and
     * not retried.
     */
    private static int histTagId = -1;
    private static int histLayoutId = -1;
    private static int histContentId = -1;
    
    /**
     * Does nothing while UserApp.curApp() is null, so callers that test ress afterwards simply get
     * no result and may retry on a later call.
     */
    public static void initRes()
    {
    	if (ress==null && UserApp.curApp() != null) {
    		ress = UserApp.curApp().getResources();
    		pkgName = UserApp.curApp().getPackageName();
    	}
    }
    
    //解析 res://id/the_res_name 得到应用程序中的资源ID
    //示例：res://string/exampleName 或者 res://id/exampleName 或者 res://drawable/exampleName
    public static int getAndroidResourceIdOfURL(String theResUrl)
    {
    	int result = 0;
    	if (theResUrl != null  && theResUrl.length() != 0) {
    		String resUrl = theResUrl.trim();
    		if (resUrl != null  && resUrl.length() != 0) {
    			
    			if (ress==null) initRes();
    	    	if (ress != null && resUrl.startsWith("res://")) {
    	    		
    	    		resUrl = resUrl.substring(6);
    	    		int po = resUrl.indexOf(':');
    	    		String pkg = pkgName;
    	    		if (po > 0) {
    	    			pkg = resUrl.substring(0, po);
    	    			resUrl = resUrl.substring(po + 1);
    	    		}
    	    		
    	    		String tp = null;
    	    		// Without a slash, tp stays null and the whole remainder is passed to
    	    		// getIdentifier as the name.
    	    		po = resUrl.indexOf('/');
    	    		if (po > 0) {
    	    			tp = resUrl.substring(0, po);
    	    			resUrl = resUrl.substring(po + 1);
    	    		}
    	    		result = ress.getIdentifier(resUrl, tp, pkg);
    	    	}
    		}
    	}
    	
    	return result;
    }

    //开始一个界面
    private static boolean startActivity(Context ctx, String theActUrl) {
    	boolean result = false;
    	String actUrl = theActUrl;
    	if (actUrl != null && actUrl.length() != 0 && ctx != null) {
        	if (ress==null) initRes();
        	if (actUrl.startsWith("act://"))
        	{
        		actUrl = actUrl.substring(6);
        		
        		int po, sp;
        		// A colon counts as the package separator only when it comes before the first
        		// slash. "com.x.y:.Main/?a=1" takes package com.x.y, but in "Main/?Uri=tel:123"
        		// the colon belongs to a parameter and is ignored.
        		po = actUrl.indexOf(':');
        		sp = actUrl.indexOf('/');
        		if (sp > 0 && po > 0 && po > sp) po = -1;
        		// This local variable shadows the static field, so a package given in the URL
        		// applies only to this call.
        		String pkgName = CtUrlHelper.pkgName;
        		if (po > 0)
        		{
        			pkgName = actUrl.substring(0, po);
        			actUrl = actUrl.substring(po + 1);
        		}
        		
        		// Parameters are parsed from the URL after the package prefix is removed.
        		// IntentType and Uri feed the Intent itself, and every other parameter becomes a
        		// string extra.
        		Map<String, Object> paras = getUrlParamMap(actUrl);
        		
        		// The activity name is the path segment before the first slash. A leading dot
        		// makes it relative, so ".Main" with package com.x.y becomes com.x.y.Main.
        		String actName = actUrl;
        		po = actName.indexOf('/');
        		if (po > 0) actName = actName.substring(0, po);
        		if (actUrl.charAt(0)=='.') {
        			actName = pkgName + actName;
        		}
        		
        		// ACTION_VIEW is the default action. If the name is "view" or one of the standard
        		// VIEW, DIAL, CALL, SENDTO or SEND action strings, it becomes the action instead
        		// and actName is cleared, leaving an implicit Intent with no class set.
        		String act = Intent.ACTION_VIEW;
        		if (actName.equals(Intent.ACTION_VIEW) || actName.equals("view"))
        		{
        			act = Intent.ACTION_VIEW;
        			actName = null;
        		}
        		else 
        			if (actName.equals(Intent.ACTION_DIAL))
        				{
        			act = actName;
        			actName = null;
        				}
    		else 
    			if (actName.equals(Intent.ACTION_CALL))
    			{
    				act = actName;
    				actName = null;
    			}
    		else 
    			if (actName.equals(Intent.ACTION_SENDTO))
    			{
    				act = actName;
    				actName = null;
    			}
    		else 
    			if (actName.equals(Intent.ACTION_SEND))
    			{
    				act = actName;
    				actName = null;
    			}
        		
        		String inType = (String)paras.get("IntentType");
        		String uriStr = (String)paras.get("Uri");
        		Uri uri = null;
        		if (uriStr != null && uriStr.length() > 0) uri = Uri.parse(uriStr);
        		Intent intent;
        		if (uri != null) {
        			intent = new Intent(act, uri);
        		} else {
        			intent = new Intent(act);
        		}
        		if (inType != null && inType.length() > 0) intent.setType(inType);

        		// Alias translation happens first, then the "cv" and "cvt" shorthands map to the
        		// two built-in activity classes. A class name is set only if one remains after
        		// these steps.
        		if (UserApp.curApp().getActParsers().get(actName) != null) {
        			actName = UserApp.curApp().getActParsers().get(actName);
        		}
        		if ("cv".equals(actName)) {
        			actName = "com.weltaria.common.ct.CvActivity";
        		}
        		if ("cvt".equals(actName)) {
        			actName = "com.weltaria.common.ct.CvtActivity";
        		}
        		if (actName != null) {
        			intent.setClassName(pkgName, actName);
        		}
        		
        		String k;
        		for (Iterator<String> it = paras.keySet().iterator();it.hasNext();) {
        			k = it.next();
        			if (k.equals("IntentType") || k.equals("Uri")) continue;
        			intent.putExtra(k, TypeUtil.ObjectToString(paras.get(k)));
        		}
        		
        		// When no activity resolves the Intent, the method shows a non-cancelable dialog
        		// whose only button finishes the app, and returns false without trying to start
        		// anything.
        		if (ctx.getPackageManager().resolveActivity(intent, 0) == null) {
        			Builder builder = new Builder(ctx);
        			String title = "错误";
        			String message = "应用未正常关闭或者启动，点击'关闭'按钮关闭后，请重新启动。";
        			builder.setTitle(title);
        			builder.setMessage(message);
        			String posBtnLbl = "关闭";
        			builder.setPositiveButton(posBtnLbl, new OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							UserApp.curApp().finishApp();
						}
        			});
        			builder.setCancelable(false);
        			builder.show();
        			return result;
        		}
        		
        		// Any throwable from startActivity is printed and swallowed, so the caller only
        		// sees false.
        		try {
					ctx.startActivity(intent);
					result = true;
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
        	}
    	}
    	return result;
    }
    
    //根据URL执行其操作
    //参数：ctx-当前环境
    //参数：view-Tag的实际来源View（当URL为cmd命令时使用，如果不使用则可以为null）
    //参数：url-执行的URL，对于非自定义的URL，请先进行环境变量替换处理（比如示例 act://app.a.b/cls1/?F={{F3}}+{{F4}} 里的F3和F4）
    //返回：是否成功处理
    //示例：比如 URL: act://app.a.b/cls1/?Name=[[张[[[A]]]三]]&F1=abc&F2=asdf&checkLogin=1
    public static boolean gotoURL(final Context ctx, final View view, final String url)
    {
    	boolean result = false;
    	if (url != null  && url.length() != 0) {
    		// Placeholders are expanded before anything else, so checkLogin, cv_confirm, cv_tip
    		// and the scheme test all see the substituted text.
    		final String expandedUrl = CtEnvHelper.checkSpecValueEx(ctx, url, null, null, true);
    		final String checkLogin = getUrlParamValue(expandedUrl, "checkLogin");
    		// When a non-empty checkLogin is present and the user is not logged in, control goes
    		// to showLoginForm and the URL counts as handled. The target action does not run now;
    		// it may run later through the dialog buttons.
    		if (checkLogin != null && checkLogin.length() > 0 && !NetUserApp.curApp_2().isLoggedIn())
    		{
    			showLoginForm(ctx, expandedUrl, checkLogin);
    			result = true;
    		}
    		else
    		{
    			// The confirm dialog re-enters gotoURL with only cv_confirm removed, which
    			// prevents a loop. A URL that carries both parameters therefore shows the confirm
    			// dialog and then the tip dialog. Cancel runs nothing, yet the method still
    			// returns true.
    			final String confirmMsg = getUrlParamValue(expandedUrl, "cv_confirm");
    			if (confirmMsg != null && confirmMsg.length() > 0)
    			{
    				//递归执行，重新执行此url的操作
    				final String nurl = removeOneUrlParam(expandedUrl, "cv_confirm");
    				
    				Builder builder = new Builder(ctx);
    				builder.setMessage(confirmMsg);
    				String posBtnLbl = "确定";
    				builder.setPositiveButton(posBtnLbl, new OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							//递归执行，重新执行此url的操作
							gotoURL(ctx, view, nurl);
						}
    				});
    				String negBtnLbl = "取消";
    				builder.setNegativeButton(negBtnLbl, null);
    				builder.show();
    				result = true;
    			}
    			else
    			{
        			// Like cv_confirm, but with a single OK button that continues with the URL
        			// minus cv_tip.
        			final String tipMsg = getUrlParamValue(expandedUrl, "cv_tip");
        			if (tipMsg != null && tipMsg.length() > 0)
        			{
        				//递归执行，重新执行此url的操作
        				final String nurl = removeOneUrlParam(expandedUrl, "cv_tip");
        				
        				Builder builder = new Builder(ctx);
        				builder.setMessage(tipMsg);
        				String posBtnLbl = "确定";
        				builder.setPositiveButton(posBtnLbl, new OnClickListener(){
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							//递归执行，重新执行此url的操作
    							gotoURL(ctx, view, nurl);
    						}
        				});
        				builder.show();
        				result = true;
        			}
        			else
        			{
    	    			// This scheme dispatch is reached only when none of the three gates fired.
    	    			if (expandedUrl.startsWith("act://"))
    	    			{
    	    				//开始一个界面
    	    				result = startActivity(ctx, expandedUrl);
    	    			}
    	    			else if (expandedUrl.startsWith("cmd://"))
    	    			{
    	    				//执行特定的本机命令
    	    				result = executeCmdUrl(ctx, view, expandedUrl);
    	    			}
    	    			else if (expandedUrl.startsWith("nop://"))
    	    			{
    	    				result = true;
    	    			}
    	    			else if (expandedUrl.startsWith("http://") || expandedUrl.startsWith("https://") || expandedUrl.startsWith("ftp://") || expandedUrl.startsWith("market://"))
    	    			{
    	    				Intent intent = new Intent(Intent.ACTION_VIEW
    	   						 , Uri.parse(expandedUrl));
    	    				ctx.startActivity(intent);
    	    				result = true;
    	    			}
    	    			else
    	    			{
    	    				// The first parser whose gotoUrl returns true handles the URL and
    	    				// stops the loop.
    	    				for (Iterator<CtUrlParser> it = UserApp.curApp().getUrlParsers().iterator(); it.hasNext();) {
    	    					CtUrlParser psr = it.next();
    	    					if (psr.gotoUrl(ctx, expandedUrl)) {
    	    						result = true;
    	    						break;
    	    					}
    	    				}
    	    				if (!result) {
        	    				// The toast shows the URL as passed in, before placeholder
        	    				// expansion.
        	    				UserApp.showToast(ctx, "不支持的URL：" + url);
    	    			    }
    	    			}
        			}
    			}
    		}
    	}
    	
    	return result;
    }
    
    //判断返回消息msg是否是“未登录”或者“登录过期”或者登录失败消息，如果是则弹出提示框并转到登录界面
    //返回：是否成功处理了此msg
    public static boolean showLoginError(final Context ctx, String msg)
    {
    	// Same as showLoginErrorEx without refreshing the previous screen after login.
    	return showLoginErrorEx(ctx, msg, false);
    }
    
	public static boolean showLoginErrorEx(final Context ctx, String msg, final boolean loginRefresh) {
		boolean result = false;
		if(msg.indexOf("请重新登录") >= 0 ){
			CtLogoutHelper.callLogout(ctx, true, null);
			String password = NetUserApp.curApp_2().getSharePrefParamValue(
					Constant.PRARAM_LASTPASSWORD, "");
			if (msg.indexOf("登录超时") >= 0 && password != null
					&& password.length() > 0) {
				//尝试自动重新登录

				NetUserApp.curApp_2().initDefUserProps();
				NetUserApp.curApp_2().saveUserInfo();
				autoRelogin(ctx,loginRefresh);

			} else {

				NetUserApp.curApp_2().initDefUserProps();
				NetUserApp.curApp_2().saveUserInfo();
				Builder builder = new Builder(ctx);
				String title = "错误";
				builder.setTitle(title);
				builder.setMessage(msg);
				String posBtnLbl = "登录";
				builder.setPositiveButton(posBtnLbl,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								//打开登录界面
								String loginUrl = "app://login/";
								// returnurl=refresh asks the login screen to refresh the previous
								// screen rather than jump to a stored URL.
								if (loginRefresh)
									loginUrl = setUrlParamValue(loginUrl,
											"returnurl", "refresh");
								CtUrlHelper.gotoURL(ctx, null, loginUrl);
							}
						});
				String negBtnLbl = "取消";
				builder.setNegativeButton(negBtnLbl, null);
				builder.show();
			}
			result = true;
		}
		return result;
	}
	
	//loginRefresh: 当登陆成功后，是否刷新上一个界面
    public static void autoRelogin(final Context ctx, final boolean loginRefresh)
    {
    	// Without a stored last password there is nothing to log in with, so the method returns
    	// and nothing happens.
    	String password = NetUserApp.curApp_2().getSharePrefParamValue(Constant.PRARAM_LASTPASSWORD, "");
    	if (password == null || password.length() == 0) return;
    	CtAutoLoginHelper.callAutoLogin(new CtAutoLoginHelper.OnCtAutoLoginListener(){
			@Override
			public void onCtAutoLogin(boolean isOk, int loginErrorReason) {
				// A failed auto-login falls back to the login screen. A successful one reloads
				// data only when a refresh was requested and the context is a CvActivity.
				if (!isOk) {
					//自动登录失败时打开登录界面
					String loginUrl = "app://login/";
					if (loginRefresh)
						loginUrl = setUrlParamValue(loginUrl, "returnurl", "refresh");
					CtUrlHelper.gotoURL(ctx, null, loginUrl);
				} else if (loginRefresh && ctx instanceof CvActivity) {
					((CvActivity) ctx).loadData(true);
				}
		    }
    	}, ctx, "正在重新登录..");
    }
    
    //应提示先登录的url操作，转去登录界面，详细说明：
    //1、如果是 app://url?checkLogin=1 则提示”此功能需要登录后才能使用，请先执行登录操作”
    //显示一个 登录 取消 对话框，如果登录的话进入登录并在登录完成后跳转到此url，如果取消的话不执行任何操作
    //2、如果是 app://url?checkLogin=2 则提示”此功能需要登录后才能使用”
    //3、如果是 app://url?checkLogin=3 则提示”此功能需要登录后才能完全使用，未登录状态下只能完成部分操作”
    //显示一个 {立即登录} {暂不登录} 取消 对话框，如果{立即登录}的话进入登录并在登录完成后跳转到此url，
    //如果{暂不登录}继续执行原网址（去掉 checkLogin 参数以免再次提示转去登录界面），如果取消的话不执行任何操作
    //4、如果是 app://url?checkLogin=4&redirect=1 则提示”此功能需要登录后才能使用，请先执行登录操作”
    //显示一个 登录 取消 对话框，如果登录的话进入登录并在登录完成后跳转到原网址（跳转时去掉 checkLogin 和 redirect 参数），如果取消的话不执行任何操作
    public static void showLoginForm(final Context ctx, final String theUrl, String tp)
    {
    	// Cases 1 and 3 pass the whole URL as returnurl, still including checkLogin.
    	// setUrlParamValue URL-encodes it, so the full URL travels as a single parameter value.
    	if ("1".equals(tp))
    	{
    		Builder builder = new Builder(ctx);
    		String title = "尚未登录";
    		String message = "此功能需要登录后才能使用，请先执行登录操作";
    		builder.setTitle(title);
    		builder.setMessage(message);
    		String posBtnLbl = "登录";
    		builder.setPositiveButton(posBtnLbl, new OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//打开登录界面
					String loginUrl = "app://login/";
					if (theUrl != null && theUrl.length() > 0) {
						loginUrl = setUrlParamValue(loginUrl, "returnurl", theUrl);
					}
					CtUrlHelper.gotoURL(ctx, null, loginUrl);
				}
    		});
    		String negBtnLbl = "取消";
    		builder.setNegativeButton(negBtnLbl, null);
    		builder.show();
    		
    	}
    	else if ("4".equals(tp))
    	{
    		Builder builder = new Builder(ctx);
    		String title = "尚未登录";
    		String message = "此功能需要登录后才能使用，请先执行登录操作";
    		builder.setTitle(title);
    		builder.setMessage(message);
    		String posBtnLbl = "登录";
    		builder.setPositiveButton(posBtnLbl, new OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//打开登录界面
					String loginUrl = "app://login/";
					// The original URL is passed back as returnurl only when redirect=1, after
					// both checkLogin and redirect are stripped. Otherwise the login screen opens
					// with no return target. Any other tp value shows nothing.
					String s = getUrlParamValue(theUrl, "redirect");
					if (s != null && s.equals("1")) {
						s = removeOneUrlParam(removeOneUrlParam(theUrl, "checkLogin"), "redirect");
						loginUrl = setUrlParamValue(loginUrl, "returnurl", s);
					}
					CtUrlHelper.gotoURL(ctx, null, loginUrl);
				}
    		});
    		String negBtnLbl = "取消";
    		builder.setNegativeButton(negBtnLbl, null);
    		builder.show();
    	}
    	else if ("2".equals(tp))
    		UserApp.showMessage(ctx, "尚未登录", "此功能需要登录后才能使用");
    	else if ("3".equals(tp))
    	{
    		
    		Builder builder = new Builder(ctx);
    		String title = "尚未登录";
    		String message = "此功能需要登录后才能完全使用，未登录状态下只能完成部分操作";
    		builder.setTitle(title);
    		builder.setMessage(message);
    		String posBtnLbl = "立即登录";
    		builder.setPositiveButton(posBtnLbl, new OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//打开登录界面
					String loginUrl = "app://login/";
					if (theUrl != null && theUrl.length() > 0) {
						loginUrl = setUrlParamValue(loginUrl, "returnurl", theUrl);
					}
					CtUrlHelper.gotoURL(ctx, null, loginUrl);
				}
    		});
    		String neuBtnLbl = "暂不登录";
    		builder.setNeutralButton(neuBtnLbl, new OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// "Not now" re-runs the URL without checkLogin, so gotoURL does not prompt
					// again for the same URL.
					if (theUrl != null && theUrl.length() > 0) {
						String nUrl = removeOneUrlParam(theUrl, "checkLogin");
						CtUrlHelper.gotoURL(ctx, null, nUrl);
					}
				}
    		});
    		String negBtnLbl = "取消";
    		builder.setNegativeButton(negBtnLbl, null);
    		builder.show();
    		
    	}
    }
    
    //根据URL执行其操作
    //参数：ctx-当前环境
    //参数：view-Tag的实际来源View（当URL为cmd命令时使用，如果不使用则可以为null）
    //参数：url-执行的URL，对于非自定义的URL，请先进行环境变量替换处理（比如示例 act://app.a.b/cls1/?F={{F3}}+{{F4}} 里的F3和F4）
    //返回：是否成功处理
    public static boolean executeCmdUrl(Context ctx, View view, String url)
    {
		boolean result = false;
		if (url != null  && url.length() != 0) {
			if (url.equals("cmd://activity/finish")) {
				if (ctx instanceof Activity) {
					Activity act = (Activity)ctx;
					act.finish();
				}
				result = true;
			} else
				if (url.startsWith("cmd://alert/")) {
	        		String msg = getUrlParamValue(url, "msg");
	        		if (msg != null && msg.length() > 0) {
	        			// The literal text 0x0D,0x0A inside a message is turned into a newline
	        			// before display.
	        			UserApp.showToast(msg.replaceAll("0x0D,0x0A", "\n"));
	        		}
					result = true;
				} else
					if (url.startsWith("cmd://dialing/")) {
						//拨号命令不做处理
						result = false;
					} else
						if (url.startsWith("cmd://sendsms/")) {
			        		String to = getUrlParamValue(url, "to");
			        		String msg = getUrlParamValue(url, "msg");
			        		// A missing "to" gives a bare "smsto:" URI. A missing msg puts a null
			        		// sms_body extra.
			        		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + (to==null?"":to)));
			        		intent.putExtra("sms_body", msg);
			        		ctx.startActivity(intent);
			        		result = true;
						}
						// This if and the chain after it are not else branches of the chain above,
						// so they are tested even after an earlier command matched. The prefixes
						// do not overlap, so at most one branch acts.
						if (url.startsWith("cmd://abort_if/")) {
			        		String tst = getUrlParamValue(url, "test");
			        		// A true test expression throws AppRuntimeCancelException to cancel
			        		// the action in progress. A false or missing test falls through and
			        		// leaves the result false.
			        		if (tst != null && CtExprHelper.evalExpr(CtEnvHelper.trimExprVal(tst))) {
			        			//使得当前动作中断
			        			throw new AppRuntimeCancelException("ABORT");
			        		}
						} 
						if (url.startsWith("cmd://hint/")) {
			        		String msg = getUrlParamValue(url, "msg");
			        		if (msg != null && msg.length() > 0) {
			        			msg = msg.replaceAll("0x0D,0x0A", "\n");
			        			UserApp.showToast(ctx, msg);
			        		}
							result = true;
						}
						else if (url.startsWith("cmd://toast/")) {
							String msg = getUrlParamValue(url, "msg");
							if (msg != null && msg.length() > 0) {
								msg = msg.replaceAll("0x0D,0x0A", "\n");
								UserApp.showToast(msg);
							}
							result = true;
						}
						else if (url.startsWith("cmd://settingdialog/")) {
							final String stype = getUrlParamValue(url, "type");
							String msg = getUrlParamValue(url, "msg");
							if (msg != null) msg = msg.replaceAll("0x0D,0x0A", "\n");
							String title = getUrlParamValue(url, "title");
							final String clickTargetUrl = getUrlParamValue(url, "target");
							// The dialog appears only for type gps with a non-empty message while
							// the GPS provider is off. In every other case the method goes
							// straight to the target URL. In both cases ctx must be an Activity
							// for the casts to work.
							if (msg != null && msg.length() > 0 && "gps".equalsIgnoreCase(stype)
									&& !isCheckGpsOpen((Activity)ctx)) {
								showSettingDialogMessage(stype,title, msg, clickTargetUrl, (Activity)ctx);
							}
							else {
								gotoURL(ctx, view ,clickTargetUrl);
							}
							result = true;
							} else 
				if (url.startsWith("cmd://finish/")) {
					finishAct((Activity)ctx);
					result = true;
				} else
					if (url.startsWith("cmd://showview/")) {
						// With an id, all=1 applies the change to every matching view and
						// otherwise only to the first subview found. Without an id, the tag is
						// searched under view instead. Only value "0" hides; any other value,
						// including a missing one, shows.
						String id = getUrlParamValue(url, "id");
						String val = getUrlParamValue(url, "value");
						if (id != null && id.length() > 0) {
							String all = getUrlParamValue(url, "all");
							if (all != null && "1".equals(all)) {
								CtEnvHelper.ShowOrHideViewById((Activity)ctx, view, id, 1);
							} else {
								View tgv = CtEnvHelper.
										findActSubviewOfCtName((Activity)ctx, view, id);
								if (tgv != null) {
									if ("0".equals(val)) {
										tgv.setVisibility(View.GONE);
									} else {
										tgv.setVisibility(View.VISIBLE);
									}
								}
							}
						} else {
							String tag = getUrlParamValue(url, "tag");
							if (tag != null && tag.length() > 0) {
								View tgv = CtEnvHelper.findViewByTag(view, tag);
								if (tgv != null) {
									if ("0".equals(val)) {
										tgv.setVisibility(View.GONE);
									} else {
										tgv.setVisibility(View.VISIBLE);
									}
								}
							}
						}
						result = true;
					} else 
				if (url.startsWith("cmd://hideview/")) {
					// Same lookup as showview, but the matching views are always hidden.
					String id = getUrlParamValue(url, "id");
					if (id != null && id.length() > 0) {
						String all = getUrlParamValue(url, "all");
						if (all != null && "1".equals(all)) {
							CtEnvHelper.ShowOrHideViewById((Activity)ctx, view, id, 0);
						} else {
							View tgv = CtEnvHelper.
									findActSubviewOfCtName((Activity)ctx, view, id);
							if (tgv != null) tgv.setVisibility(View.GONE);
						}
					} else {
						String tag = getUrlParamValue(url, "tag");
						if (tag != null && tag.length() > 0) {
							View tgv = CtEnvHelper.findViewByTag(view, tag);
							if (tgv != null) tgv.setVisibility(View.GONE);
						}
					}
					result = true;
				}
			}
		return result;
	}
    
    /**
     * Key of the global parameter that holds the target URL while the GPS settings screen is open.
     * returnTo reads it back.
     */
    public static final String CLICK_TARGET_URL = "Click_Target_Url";
    //finish当前页面
    private static void finishAct(Activity act){
    	act.finish();
    	
    }
    /**
     * OK stores the target URL and opens the location settings, deferring the target until
     * returnTo. Cancel goes to the target immediately. The title is set only when non-empty.
     */
    private static void showSettingDialogMessage(final String stype ,String title, String msg,final String clickTargetUrl,final Activity act) {
    	Builder builder = new Builder(act);
		if (title != null && title.length() >0)
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if("gps".equalsIgnoreCase(stype)) {
					UserApp.curApp().setGParamValue(CLICK_TARGET_URL, clickTargetUrl);
					showGpsOptions(act);
				}
			}
		});
		builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				gotoURL(act, null ,clickTargetUrl);
			}
		});
		builder.show();
    }
    /**
     * True when the GPS location provider is enabled, false otherwise.
     */
    private static boolean isCheckGpsOpen(Activity act) {
    	boolean GPS_status;
    	LocationManager manager = (LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
    	if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))  
    	{
    			GPS_status = true;
    			return GPS_status;
		   }
		else  GPS_status = false;
    	return GPS_status;
    }
   //打开GPS设置界面
    private static void showGpsOptions(Activity act)
    {
        Intent gpsOptionsIntent = new Intent(
        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 100 is the value returnTo matches, so the two must stay in step.
        act.startActivityForResult(gpsOptionsIntent, 100);
    }
    /**
     * Meant to be forwarded from an Activity's result callback. For request code 100 it runs the
     * stored target URL whatever the resultCode is and whether or not GPS was turned on. Other
     * request codes are ignored.
     */
    public static void returnTo(int requestCode, int resultCode, Intent data, Activity act) {
    	
		switch (requestCode) {
		case 100:
			gotoURL(act, null, UserApp.curApp().getGParamValue(CLICK_TARGET_URL));
			break;
		
			
		}
		
	}
    
    //判断url是不是一个特殊URL，考虑到还会在应用程序中扩展其他自定义协议，请调用此函数判断此url是否是一个特殊URL，
    //并在调用gotoURL函数进行支持
    //参数：url-要判断的URL
    //返回：如果是一个特殊URL，则返回true
    public static boolean isUrl(String url)
    {
		if (url == null || url.length() == 0) return false;
		if (url.startsWith("act://")) return true;
		
		for (Iterator<CtUrlParser> it = UserApp.curApp().getUrlParsers().iterator(); it.hasNext();) {
			CtUrlParser psr = it.next();
			if (psr.isMyUrl(url)) return true;
		}
		return false;
    }
    
    //在act://url?a=1 类似的URL里面的增加、修改、删除一个URL参数
    //示例：setUrlParamValue("?Name=&F1=abc&F2=asdf", "F1", "A") 返回 ?Name=&F1=A&F2=asdf
    //示例：setUrlParamValue("?Name=&F1=abc&F2=asdf", "F3", "3") 返回 ?Name=&F1=abc&F2=asdf&F3=3
    public static String setUrlParamValue(String url, String parName, String parValue)
    {
    	// The value is URL-encoded before insertion. A null value removes the parameter, and a URL
    	// with no matching parameter is returned unchanged.
    	String result = url;
    	if (url == null) return result;
    	if (parValue != null) {
    		parValue = NetUtil.urlEncode(parValue);
    	}
    	int qPos = result.indexOf('?');
    	
    	boolean isFirst = true;
    	// The four forms are tried in order: ?name=[[, ?name=, &name=[[, &name=. isFirst records
    	// whether the match sits right after '?', so that a removal can promote the next parameter
    	// into that position.
    	String vKeyName = "?" + parName + "=[[";
    	String vEndKey = "]]&";
    	int keyPos = result.indexOf(vKeyName);
    	if (keyPos < 0) {
        	vKeyName = "?" + parName + "=";
        	vEndKey = "&";
        	keyPos = result.indexOf(vKeyName);
    	}
    	if (keyPos < 0) {
        	vKeyName = "&" + parName + "=[[";
        	vEndKey = "]]&";
        	keyPos = result.indexOf(vKeyName);
        	
        	isFirst = false;
    	}
    	if (keyPos < 0) {
        	vKeyName = "&" + parName + "=";
        	vEndKey = "&";
        	keyPos = result.indexOf(vKeyName);
        	
        	isFirst = false;
    	}
    	
    	if (keyPos < 0) {
    		if (parValue != null) {
        		if (qPos >= 0) result = result + "&" + parName + "=" + parValue;
        		else result = result + "?" + parName + "=" + parValue;
    		}
    	} else {
    		String res1 = result.substring(0, keyPos);
    		String res2 = "";
    		// res2 keeps the tail from the '&' after the old value. In "?Name=&F1=abc&F2=asdf"
    		// with F1, the key is found at 6, the end '&' at 13, and res2 is "&F2=asdf". When no
    		// end is found, the parameter was last and the tail is empty.
    		int endPos = result.indexOf(vEndKey, keyPos + vKeyName.length());
    		if (endPos > 0) {
    			res2 = result.substring(endPos + vEndKey.length() - 1);
    		} else if ("]]&".equals(vEndKey) && result.endsWith("]]")){
    			res2 = "";
    		}
    		
    		if (parValue==null) {
    			// Removing the first parameter replaces the leading '&' of the tail with '?'.
    			// Removing Name from "?Name=&F1=abc" gives res1 "" and res2 "&F1=abc", so the
    			// result is "?F1=abc".
    			if (isFirst && res2.length() > 0) result = res1 + "?" + res2.substring(1);
    			else result = res1 + res2;
    		} else {
        		if (!isFirst) result = res1 + "&" + parName + "=" + parValue + res2;
        		else result = res1 + "?" + parName + "=" + parValue + res2;
    		}
    	}
    	
    	return result;
    }
    //删除一个URL参数
    public static String removeOneUrlParam(String url, String parName)
    {
    	// Removal is setUrlParamValue with a null value.
    	return setUrlParamValue(url, parName, null);
    }
    
    //在act://url?a=1 类似的URL里面取到指定的参数值，如果取不到则返回 null （而不是空串 ""）
    //url-要判断的URL，示例：act://app.a.b/cls1/?Name=&F1=abc&F2=asdf
    //parName-参数名，示例：F2
    //返回：参数的值，示例：asdf
    public static String getUrlParamValue(String url, String parName)
    {
    	if (url == null) return null;
    	// The block form name=[[...]] is tried first. Appending '&' lets a block at the end of the
    	// URL terminate too, so "?Name=[[a&b]]&F1=x" yields "a&b".
    	String vKeyName = "?" + parName + "=[[";
    	int keyPos = url.indexOf(vKeyName);
    	
    	if (keyPos < 0) {
        	vKeyName = "&" + parName + "=[[";
        	keyPos = url.indexOf(vKeyName);
    	}
    	if (keyPos >= 0) {
    		String res = url.substring(keyPos + vKeyName.length()) + "&";
    		int endPos = res.indexOf("]]&");
    		if (endPos >= 0) return NetUtil.urlDecode(res.substring(0, endPos));
    	}
    	
    	vKeyName = "?" + parName + "=";
    	keyPos = url.indexOf(vKeyName);
    	
    	if (keyPos < 0) {
        	vKeyName = "&" + parName + "=";
        	keyPos = url.indexOf(vKeyName);
    	}
    	// Otherwise the plain value runs up to the next '&' or the end of the string. "name=" with
    	// nothing after it gives an empty string, which differs from the null returned for an
    	// absent name.
    	if (keyPos < 0) return null;
    	String res = url.substring(keyPos + vKeyName.length());
    	int endPos = res.indexOf('&');
    	if (endPos >= 0) {
    		res = res.substring(0, endPos);
    	}
    	return NetUtil.urlDecode(res);
    }
    
    //在act://url?a=1 类似的URL里面取到全部参数组成的字典表
    //url-要判断的URL，示例：act://app.a.b/cls1/?Name=&F1=abc&F2=asdf
    //返回：Map<String, Object>，示例：{"Name"=>""，"F1"=>"abc", "F2"=>"asdf"}
    public static Map<String, Object> getUrlParamMap(String url)
    {
    	Map<String, Object> result = new ArrayMap<String, Object>();
    	int pos = url.indexOf("?");
    	if (pos >= 0) {
    		boolean finished = false;
    		// Wrapping the query in '&' on both sides lets every parameter be found the same way.
    		// For "a/?F1=abc&F2=[[x&y]]" the result is F1=abc and F2=x&y.
    		String parStr = "&" + url.substring(pos+1) + "&";
    		while (parStr.length() > 0 && !finished) {
    			int eqPos, ampPos;
    			pos = parStr.indexOf('&');
    			if (pos < 0) {
    				finished = true;
    				break;
    			}
				parStr = parStr.substring(pos + 1);
    			String sNam, sVal = "";
				boolean isBlock = false;
				pos = eqPos = parStr.indexOf('=');
				if (pos < 0) {
					finished = true;
					break;
				}
				ampPos = parStr.indexOf('&');
				// A segment without '=' before the next '&', such as the flag in "flag&F1=1", is
				// skipped rather than taken as a name.
				if (eqPos > ampPos) {
					parStr = parStr.substring(ampPos);
					continue;
				}
				sNam = parStr.substring(0, eqPos);
				parStr = parStr.substring(eqPos+1);
				// A value starting with [[ extends to the first "]]&" and may contain '&'. If no
				// such end exists, it is read as a plain value.
				if (parStr.startsWith("[[")) {
					pos = parStr.indexOf("]]&");
		    		if (pos >= 0) {
		    			sVal = parStr.substring(2, pos);
		    			parStr = parStr.substring(pos + 2);
		    			isBlock = true;
		    		}
				}
				if (!isBlock) {
	    			pos = parStr.indexOf("&");
	    			if (pos < 0) {
	    				finished = true;
	    				break;
	    			}
					sVal = parStr.substring(0, pos);
					parStr = parStr.substring(pos);
				}
				// Blank names are dropped. Names are trimmed, and values are URL-decoded and then
				// trimmed, so padding spaces never reach the map.
				if (sNam == null || sNam.trim()==null || sNam.trim().equals("") || sNam.trim().length() <= 0) continue;
				sVal = NetUtil.urlDecode(sVal);
    			result.put(sNam.trim(), sVal.trim());
    		}
    	}
    	return result;
    }
    
    public static int getHistoryTagId() {
    	if (histTagId == -1) histTagId = getAndroidResourceIdOfURL("res://id/history_tag");
    	return histTagId;
    }
    public static int getHistoryLayoutId() {
    	if (histLayoutId == -1) histLayoutId = getAndroidResourceIdOfURL("res://id/history_layout");
    	return histLayoutId;
    }
    public static int getHistoryContentId() {
    	if (histContentId == -1) histContentId = getAndroidResourceIdOfURL("res://id/history_content");
    	return histContentId;
    }
    
    /**
     * Falls back to the application's resources when ctx is null. Returns an empty string, never
     * null, when the string resource does not exist.
     */
    public static String getAndroidResourceString(Context ctx, String strName) {
    	String resurl = "res://string/" + strName;
    	String val = null;
    	int resid = getAndroidResourceIdOfURL(resurl);
    	if (resid > 0) {
    		val = (ctx==null ? UserApp.curApp() : ctx).getResources().getString(resid);
    	}
    	if (val==null) val = "";
    	return val;
    }
}
