/*
 * Connects the shared pay template to the game SDK. init stores the context, registers an event
 * receiver and then starts the SDK. buyProduct(productID, orderID) looks the product up in the
 * parallel PayConstant arrays, writes a local order row, and calls the SDK's pay on the UI thread.
 * The receiver's handlers pass success and failure to the template's platSucceed and payFailed,
 * using the order id saved by the latest buyProduct call. init must get an Activity before buying
 * or exiting, because initContext is cast to Activity.
 */
package com.weltaria.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;
import cn.sharesdk.tencent.qq.QQ;

import com.weltaria.common.UserApp;
import com.weltaria.common.login.LoginDelegate;
import com.weltaria.common.login.LoginUtil;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.game.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PayManager extends PayManagerTemplate{
	/**
	 * Lifecycle codes passed to payActivityChange; only PayExit leads to any work there.
	 */
	private static final int PayPouse = 0;// pause
	private static final int PayResume = 1;// resume
	private static final int PayStop = -1;// stop
	private static final int PayExit = -2;// exit
	/**
	 * Created on the first getInstance call and reused afterwards; the template's reflective
	 * getInstance reaches this same instance.
	 */
	private static PayManager payManager = null;
	/**
	 * Index shared by the parallel PayConstant arrays, where -1 means no match. buyProduct sets
	 * it, and both the UI-thread runnable and newOrderInsertDB read it, so it always refers to the
	 * latest purchase.
	 */
	private int mPayProductIdx = -1;// 商品下标
	private Context initContext;

	/**
	 * Order id of the latest buyProduct call; the pay success and failure handlers report against
	 * this field rather than anything in the callback data.
	 */
	private String orderID;
	
	/**
	 * The receiver is registered before initSdk, so it is in place before the SDK raises its init
	 * events.
	 */
	private void initpay() {
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
		GameParamInfo gameParamInfo = new GameParamInfo();
		int gameID = 0;
		try {
			// If parsing throws, gameID stays 0 and a toast is shown; the value is set on the
			// params either way.
			gameID = Integer.parseInt("000000");
		} catch (Exception e) {
			UserApp.showToast("阿里支付填写ID异常!!!!");
		}
		gameParamInfo.setGameId(gameID);// 设置游戏ID
		gameParamInfo.setOrientation(UCOrientation.PORTRAIT);// 设置横竖屏，竖屏:UCOrientation.PORTRAIT，横屏:UCOrientation.LANDSCAPE，全屏:UCOrientation.FULL

		SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", gameParamInfo);

		try {
			// The cast throws ClassCastException if init was given a non-Activity context;
			// AliLackActivityException is caught and ignored.
			UCGameSdk.defaultSdk().initSdk((Activity)initContext, sdkParams);
		} catch (AliLackActivityException e) {
		}
	}
	
	private SDKEventReceiver receiver = new SDKEventReceiver(){

		@Subscribe(event = 1)
		private void onInitSucc(){
			UserApp.LogD(">> 初始化成功");
		}
		
		@Subscribe(event = 2)
		private void onInitFailed(String data){
			UserApp.LogD("alisdk", "初始化失败:" + data);
		}
		
		// Parses the "response" JSON and takes TRADE_ID as the platform order id, or "" when that
		// key is absent. If the text fails to parse, the ParseException is only printed, and the
		// order is neither marked successful nor given "result".
		@Subscribe(event = 7)
		private void onPaySucc(Bundle data){
			UserApp.LogD("alisdk", "此处为支付成功回调: callback data = "+ data.getString("response"));
			String response = data.getString("response");

			JSONParser parser = new JSONParser();
			Object obj;
			String orderId = "";
			try {
				obj = parser.parse(response);
				JSONObject jsonObject = (JSONObject) obj;
				if(jsonObject.containsKey("TRADE_ID")) {
					orderId = TypeUtil.ObjectToString(jsonObject.get("TRADE_ID"));
				}
				platSucceed(orderID, orderId);
				data.putString("result", "00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		@Subscribe(event = 8)
		private void onPayFail(String data){
			// Reports with isTrackToServer true, so the failed order row is also sent to the
			// server.
			payFailed(orderID, "支付失败", true);
			UserApp.LogD("alisdk", "支付失败:" + data);
		}
		
		@Subscribe(event = 15)
		private void onExit(String desc){
			UserApp.LogD("alisdk", "退出阿里支付");
			((Activity)initContext).finish();
			UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		}
		
		@Subscribe(event = 16)
		private void onExitCanceled(String desc){
			UserApp.LogD(">> 继续游戏");
		}
	};

	@Override
	public void thirdUserLogin(LoginDelegate delegate) {
		LoginUtil.getInstance().LoginFormShareSDK(new QQ(), delegate);
	}

	public static PayManager getInstance(){
		if(payManager == null){
			payManager = new PayManager();
		}
		return payManager;
	}
	@Override
	public void init(Context ctx){
		// Delegates with isLogin true; the two-argument init shown here does not read that flag.
		this.init(ctx, true);
	}
	
	@Override
	public void init(Context ctx,boolean isLogin) {
		// super.init stores mContext, which the template's platSucceed and payFailed later cast to
		// Activity.
		super.init(ctx);
		initContext = ctx;
		UserApp.LogD("payManager init....");
		initpay();
	}
	

	@Override
	public String buyProduct(String productID) {
		setPayStatus(ADR_IAP_START);
		setPayStatus(ADR_IAP_FAIL);
		UserApp.showToastInThread(mContext,"支付方式已弃用，请游戏开发同学换成新的调用方式",false);
		return "";
	}
	@Override
	public void buyProduct(String productID, String orderID) {
		this.orderID = orderID;
		setPayStatus(ADR_IAP_START);
		mPayProductIdx = getProductNo(productID);//获取商品下标
		
		if (mPayProductIdx < 0)//商品未配置
		{
			// Passes false, so nothing is sent to the server, and this runs before any local row
			// has been inserted.
			payFailed(orderID, "警告,购买商品未配置,平台组程序员修改", false);
			return;
		}

		// The row is written before pay starts, so later modifyPayStatus calls from platSucceed or
		// payFailed find an order to update.
		newOrderInsertDB(orderID);
		((Activity) initContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setPayStatus(ADR_IAP_PROCESS);//购买中
				String goodsCode = "";
				String goodsTitle = "";
				String goodsInfo = "";
				String goodsPrice = "";
				try {
					// If a PayConstant array is shorter than the index, the catch shows a toast
					// and returns, and the status stays ADR_IAP_PROCESS.
					goodsCode = PayConstant.PayItemIds[mPayProductIdx];
					goodsTitle = PayConstant.PayItemTitles[mPayProductIdx];
					goodsInfo = PayConstant.PayItemDescs[mPayProductIdx];//计费点描述
					goodsPrice = PayConstant.PayItemPrices[mPayProductIdx];
				} catch (Exception e) {
					UserApp.showToast("警告,购买项配置错误!!!");
					return;
				}
				
				SDKParams sdkParams = new SDKParams();
				sdkParams.put("app_name", initContext.getResources().getString(R.string.app_name));// 游戏名称
				sdkParams.put("product_name",goodsTitle);//代表商品名称
				sdkParams.put("order_amount",goodsPrice);// 代表本次交易的总人民币价格
				//异步通知地址为用户自定义接口，需要开发者将该接口绑定到自己的服务端代码中
				sdkParams.put("notify_url", "http://pay.example/PayServer/pay/callbackAli.do");//用户处理服务端支付结果异步通知接口.
				sdkParams.put("attach_info",goodsInfo);// 代表计费点描述
				sdkParams.put("cp_order_id",orderID);// 标识用户的订单，主要用于游戏应用同支付服务器的对账使用
				sdkParams.put("attach_info",UserApp.getAppSecret(mContext));
				try {
					// Any exception from pay is logged and reported as a failure that is tracked
					// to the server.
					UCGameSdk.defaultSdk().pay((Activity)initContext, sdkParams);
				} catch (Exception e) {
					UserApp.LogE(PayManager.class.getName(), e.getMessage());
					payFailed(orderID, "支付失败", true);
				}
			}
		});
	}

	@Override
	public void resume() {
		super.resume();
		payActivityChange(PayResume);
	}

	@Override
	public void pause() {
		super.pause();
		payActivityChange(PayPouse);
	}

	@Override
	public void stop() {
		super.stop();
		payActivityChange(PayStop);
	}

	@Override
	public void exit(Context ctx) {
		UserApp.LogD("payManager exit....");
		payActivityChange(PayExit);
	}
	/**
	 * Only PayExit acts: it asks the SDK to exit. If that throws, the activity is finished and the
	 * receiver unregistered directly, just as onExit does.
	 */
	private void payActivityChange(int state) {
		switch (state) {
			case PayResume:
				break;
			case PayPouse:
				break;
			case PayStop:
				break;
			case PayExit:
				try {
					UCGameSdk.defaultSdk().exit((Activity)initContext, null);
				} catch (Exception e) {
					((Activity)initContext).finish();
					UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
				}
				break;
		}
	}
	/**
	 * Linear search that returns the first matching index, or -1. For example, ids {"a","b"} with
	 * "b" give 1, and "c" gives -1.
	 */
	public int getProductNo(String productId) {
		int mPayCost_F = -1;
		for (int i = 0; i < PayConstant.PayItemIds.length; i++) {
			if (PayConstant.PayItemIds[i].equals(productId)) {
				mPayCost_F = i;
				break;
			}
		}
		return mPayCost_F;
	}
	@Override
	public String getProductName(String productID) {
		int mPayProductIdx = getProductNo(productID);
		// Bounds are checked against PayItemTitles, because it is a separate array from
		// PayItemIds.
		if (mPayProductIdx >= 0 && mPayProductIdx < PayConstant.PayItemTitles.length) {
			return PayConstant.PayItemTitles[mPayProductIdx];
		}
		return "";
	}
	@Override
	public String getPlatKey(){
		return "";
	}
	/**
	 * 新购买时插入本地购买订单
	 */
	private void newOrderInsertDB(String orderID){
		PayData data = new PayData();
		data.orderNum = orderID;
		data.pltOrderNum = "";
		data.productId = PayConstant.PayItemIds[mPayProductIdx];
		data.productDesc = PayConstant.PayItemTitles[mPayProductIdx];
		// Non-numeric price text falls back to 0; for example "6" becomes 6.0f and "abc" becomes
		// 0.0f.
		data.productPrice = (float)TypeUtil.ObjectToDoubleDef(PayConstant.PayItemPrices[mPayProductIdx], 0);
		PaySqliteHelper.getInstance(mContext).insertPayData(data);
	}
}
