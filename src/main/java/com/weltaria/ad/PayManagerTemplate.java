/*
 * Base class for the pay bridge. It holds the current pay status code and context, keeps order
 * state in PaySqliteHelper rows, and offers static wrappers for the game engine. getInstance loads
 * com.weltaria.ad.PayManager by reflection, so every static wrapper runs against that subclass.
 * Outcomes arrive through platSucceed or payFailed, which update the status code and the order row
 * on the UI thread. buySuccessCallBackFormUser then marks the order finished and reports it to the
 * server.
 */
package com.weltaria.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.weltaria.ad.PaySqliteHelper.PayStatus;
import com.weltaria.common.UserApp;
import com.weltaria.common.login.LoginDelegate;
import com.weltaria.game.UserGameHelper;

import java.lang.reflect.Method;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PayManagerTemplate {
	/**
	 * Status codes stored in mPayStatus and returned by getPayStatus; ADR_IAP_BOTTOM is the
	 * starting value.
	 */
	public static final int ADR_IAP_BOTTOM = 0;//支付终结
	public static final int ADR_IAP_START = 1;				// 开始购买,弹出购买界面
	public static final int ADR_IAP_PROCESS = 2;			// 购买中
	public static final int ADR_IAP_SUCCESS = 3;			// 购买成功
	public static final int ADR_IAP_FAIL = 4;				// 购买失败,弹出购买失败
	protected int mPayStatus = ADR_IAP_BOTTOM;					// 支付状态	
	protected Context mContext = null;
	/**
	 * Repeats the reflective lookup on each call. On any exception it prints the trace and returns
	 * null, and a static wrapper would then throw NullPointerException.
	 */
	public static PayManagerTemplate getInstance(){
		PayManagerTemplate ptm = null;
		try {
			Class<?> cls=Class.forName("com.weltaria.ad.PayManager");
			Method method=cls.getMethod("getInstance");
			ptm = (PayManagerTemplate)method.invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ptm;
	}
	public void init(Context ctx){
		mContext = ctx;
	}
	public void init(Context ctx, boolean isLogin){
		mContext = ctx;
	}
	public void initInApplication(Application ctx){}
	public void resume(){}
	public void pause(){}
	public void stop(){}
	/**
	 * Uses the stored mContext; the Context overload here does nothing unless a subclass overrides
	 * it.
	 */
	public void exit(){
		exit(mContext);
	}
	public void exit(Context ctx){}
	public void thirdUserLogin(LoginDelegate ld){}
	/**
	 * Default reports success at once without any payment; PayManager overrides both buyProduct
	 * forms.
	 */
	public String buyProduct(String productID){
		setPayStatus(ADR_IAP_SUCCESS); 
		return "";
	}
	
	public void buyProduct(String productID,String orderID){
		setPayStatus(ADR_IAP_SUCCESS); 
	}
	
	
	public void startRestore(){}
	/**
	 * 把本地订单的支付结果反馈给服务端
	 */
	protected void trackPayResultToServer(String orderID){
		// Only the first row for the order is reported, with its status as a string, statusMsg or
		// "", the platform order number and the current time in milliseconds. If no row exists,
		// nothing is sent.
		List<PayData> payList = PaySqliteHelper.getInstance(mContext).queryAll(orderID);
		if (payList.size() > 0) {
			PayData mTmpPayData = payList.get(0);
			UserGameHelper.trackPayResultToServer(orderID,String.valueOf(mTmpPayData.status)
					,mTmpPayData.statusMsg != null?mTmpPayData.statusMsg:""
					,mTmpPayData.pltOrderNum,System.currentTimeMillis(),"");
		}
	}
	/**
	 * 交易成功之后,跟服务端确认信息
	 */
	public void buySuccessCallBackFormUser(String orderID){
		// Marks the row PAYOVER before tracking, so the server receives the finished status rather
		// than the earlier one.
		PaySqliteHelper.getInstance(mContext).modifyPayStatus(orderID, PayStatus.PAYOVER, "交易完成");
		UserApp.showToastInThread(mContext, String.format("%s购买完成", getOrderName(orderID)), false);
		trackPayResultToServer(orderID);
	}
	/**
	 * 根据订单号获取订单名称
	 */
	public String getOrderName(String orderID){
		List<PayData> payList = PaySqliteHelper.getInstance(mContext).queryAll(orderID);
		if (payList.size() > 0) {
			PayData mTmpPayData = payList.get(0);
			return mTmpPayData.productDesc;
		}
		return "";
	}
	/**
	 * Posts to the UI thread, so mContext must be an Activity; the platform order id is stored
	 * with the success status.
	 */
	public void platSucceed(final String orderID,final String platOrderID){
		UserApp.LogD("payManager doSendSucceed....");
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setPayStatus(ADR_IAP_SUCCESS);
				PaySqliteHelper.getInstance(mContext).modifyPayStatus(orderID, PayStatus.PAYSUCCESS, "服务器支付回调成功",platOrderID);
			}
		});
	}
	public void payFailed(final String orderID,final String msg,final boolean isTrackToServer){
		UserApp.LogD("payManager doSendFile....");
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Passing msg makes setPayStatus show it as a toast when it is non-empty.
				setPayStatus(ADR_IAP_FAIL, msg);
				PaySqliteHelper.getInstance(mContext).modifyPayStatus(orderID, PayStatus.PAYFAIL,msg);
				if (isTrackToServer) {
					trackPayResultToServer(orderID);
				}
			}
		});
	}
	public boolean isNeedResotre(){
		return true;
	}
	public String restoreProduct(String productID){
		// Returns the order number of the first failed order for the product, or "" when there is
		// none.
		List<PayData> payList = PaySqliteHelper.getInstance(mContext).queryFailureOrder(productID);
		return payList.size() > 0?payList.get(0).orderNum:"";
	}
	/**
	 * A value of 1 marks the row successful and 2 marks it failed; any other value changes
	 * nothing. mPayStatus is never touched here.
	 */
	public void queryOrderfromServer(final String orderID,int requestIsSuccess){
		PayStatus status = PayStatus.PAYFAIL;
		switch (requestIsSuccess) {
		case 1://查询成功
			status = PayStatus.PAYSUCCESS;
			PaySqliteHelper.getInstance(mContext).modifyPayStatus(orderID, status, "服务器回调支付成功");
			break;
		case 2://查询失败
			status = PayStatus.PAYFAIL;
			PaySqliteHelper.getInstance(mContext).modifyPayStatus(orderID, status, "服务器回调支付失败");
			break;
		default:
			break;
		}
	}
	/**
	 * 拿去所有还没有完成的订单
	 */
	public String getAllUnFinishOrderID(){
		// Builds "orderNum:productId" pairs joined by commas. For example, two rows give
		// "A1:p1,A2:p2", and no rows give "".
		List<PayData> payList = PaySqliteHelper.getInstance(mContext).queryFailureAllOrder();
		if (payList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < payList.size(); i++) {
				PayData pay = payList.get(i);
				sb.append(pay.orderNum + ":" + pay.productId);
				if(i < payList.size() - 1){
					sb.append(",");
				}
			}
			return sb.toString();
		}
		return "";
	}
	public String getAllFailedOrderID(){
		// Joins only the order numbers, for example "A1,A2", or returns "" when the list is empty.
		List<PayData> payList = PaySqliteHelper.getInstance(mContext).queryFailureAllOrderUseToRestoreServer();
		if (payList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < payList.size(); i++) {
				PayData pay = payList.get(i);
				sb.append(pay.orderNum);
				if(i < payList.size() - 1){
					sb.append(",");
				}
			}
			return sb.toString();
		}
		return "";
	}
	public boolean hasUnFinishOrder(String productID){
		List<PayData> payList = PaySqliteHelper.getInstance(mContext).queryFailureOrder(productID);
		return payList.size() > 0;
	}
	public String getProductName(String productID){
		return "";
	}
	public String getPlatKey(){
		return "";
	}
	public int getPayStatus() {
		return mPayStatus;
	}
	public void setPayStatus(int mPayStatus) {
		// An empty message means no toast is shown, even for ADR_IAP_FAIL.
		this.setPayStatus(mPayStatus,"");
	}
	/**
	 * 设置支付状态
	 */
	public void setPayStatus(int mPayStatus,String msg) {
		// A toast appears only for ADR_IAP_FAIL with a non-empty message; the status is stored in
		// every case.
		if (mPayStatus == ADR_IAP_FAIL) {
			if (msg!= null && msg.length() > 0) {
				UserApp.showToastInThread(mContext, msg, true);
			}
		}
		this.mPayStatus = mPayStatus;
	}
	
	public void gameCenter(){
		UserApp.LogE("PaySqlite", "进入SDK游戏中心");
	}
	public Context getContext() {
		return mContext;
	}
	public void setContext(Context mContext) {
		this.mContext = mContext;
	}
	public static boolean isSupportPayStatic(){
		// Reads a config flag; false when the key is missing.
		return AdsContantReader.getAdsContantValueBool("SupportPay", false);
	}
	public static String buyProductStatic(String productID){
		// Unlike the two-argument form, this does not reset the context first.
		return getInstance().buyProduct(productID);
	}
	public static void buyProductStatic(String productID,String orderID){
		// Points the context at the engine activity before buying, so the later Activity casts
		// apply to it; both getInstance calls return the same PayManager singleton.
		getInstance().setContext(Cocos2dxActivity.getContext());
		getInstance().buyProduct(productID, orderID);
	}
	public static void buySuccessCallBackFormUserStatic(String productID){
		getInstance().setContext(Cocos2dxActivity.getContext());
		getInstance().buySuccessCallBackFormUser(productID);
	}
	public static int getPayStatusStatic(){
		return getInstance().getPayStatus();
	}
	public static void startRestoreStatic(){
		getInstance().startRestore();
	}
	public static boolean isNeedResotreStatic(){
		return getInstance().isNeedResotre();
	}
	public static String restoreProductStatic(String productID) {
		return getInstance().restoreProduct(productID);
	}
	public static void setPayStatusStatic(int status,String msg){
		getInstance().setPayStatus(status,msg);
	}
	public static void queryOrderfromServerStatic(String orderid,int status){
		getInstance().queryOrderfromServer(orderid,status);
	}
	public static String getAllFailedOrderIDStatic() {
		return getInstance().getAllFailedOrderID();
	}
	public static String getAllUnFinishOrderIDStatic(){
		return getInstance().getAllUnFinishOrderID();
	}
	public static boolean hasUnFinishOrderStatic(String productID) {
		return getInstance().hasUnFinishOrder(productID);
	}
	public static String getProductNameStatic(String productID) {
		return getInstance().getProductName(productID);
	}
	public static String getPlatKeyStatic(){
		return getInstance().getPlatKey();
	}
	public static boolean isShowBuyPriceMoreThen30Static(){
		// Unlike the other flags, this one defaults to true.
		return AdsContantReader.getAdsContantValueBool("isShowBuyPriceMoreThen30", true);
	}
	public static boolean supportMsgPayStatic(){
		return AdsContantReader.getAdsContantValueBool("supportMsgPay", false);
	}
	public static void gameCenterStatic(){
		getInstance().gameCenter();
	}
}
