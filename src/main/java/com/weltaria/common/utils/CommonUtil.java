/*
 * Gathers static helpers: decimal rounding, density-based dip and pixel conversion, screen size
 * lookup, regex checks on strings, turning exception chains into a short message, full-width to
 * half-width conversion, UUIDs and the device's current IP address. The exception helpers share
 * one pattern: walk getCause() down to the innermost throwable, then trim its message, and
 * getExceptionMsg hands off to getOraExceptionMessage or getSqlErrorMsg according to that
 * throwable's type. The IP lookup gets the application context from UserApp.curApp() and picks
 * either the Wi-Fi address or a scan of network interfaces, depending on the active network type.
 */
package com.weltaria.common.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.weltaria.common.PubInterface;
import com.weltaria.common.UserApp;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公共工具类
 */
public class CommonUtil implements PubInterface {
	/**
	 * 实现指定精度的四舍五入
	 * 
	 * @param v
	 *            double
	 * @param scale
	 *            int
	 * @return
	 */
	public static double round(double v, int scale) {
		// A scale of zero is allowed and rounds to a whole number.
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}

		// Going through Double.toString rounds the decimal text rather than the binary value, so
		// round(2.675, 2) yields 2.68; dividing by one only applies the scale with HALF_UP.
		BigDecimal b = new BigDecimal(Double.toString(v));
		BigDecimal one = BigDecimal.ONE;
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * dip 转像素
	 * 
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel, e.g. 3 dip at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 像素转dip
	 * 
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example: 5 px at density 1.5 gives 3.33 + 0.5, which truncates to 3.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 获取手机宽度
	 * 
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context ctx) {
		// ctx must be an Activity, otherwise this cast throws ClassCastException.
		WindowManager windowManager = (WindowManager) ((Activity) ctx).getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dmetrics = new DisplayMetrics();
		int width = dmetrics.widthPixels;
		// Below API 17 the deprecated getWidth gives the display width; from API 17 getRealMetrics
		// fills in the full physical resolution.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			width = display.getWidth();
		} else {// API17以上版本才有这个属性
			display.getRealMetrics(dmetrics);
			width = dmetrics.widthPixels;
		}
		return width;
	}

	/**
	 * 获取手机高度
	 * 
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context ctx) {
		// Same version split as getScreenWidth; ctx must be an Activity here as well.
		WindowManager windowManager = (WindowManager) ((Activity) ctx).getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dmetrics = new DisplayMetrics();
		int height = dmetrics.heightPixels;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			height = display.getHeight();
		} else {// API17以上版本才有这个属性
			display.getRealMetrics(dmetrics);
			height = dmetrics.heightPixels; // 屏幕真实的分辨率
		}
		return height;
	}

	/**
	 * 判断字符串是否全部为字母
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isAlph(String str) {
		// The + quantifier means an empty string returns false, and every call compiles its
		// pattern again.
		String rgEx = "^[a-zA-Z]+$";
		Pattern rgPt = Pattern.compile(rgEx);
		Matcher rgMc = rgPt.matcher(str);
		return rgMc.matches();
	}

	/**
	 * 判断字符串是否全部为数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNum(String str) {
		String rgEx = "^[0-9]+$";
		Pattern rgPt = Pattern.compile(rgEx);
		Matcher rgMc = rgPt.matcher(str);
		return rgMc.matches();
	}

	/**
	 * 判断字符串是否全部为字母和数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumAlph(String str) {
		String rgEx = "^[a-zA-Z0-9]+$";
		Pattern rgPt = Pattern.compile(rgEx);
		Matcher rgMc = rgPt.matcher(str);
		return rgMc.matches();
	}

	/**
	 * 判断字符串是否是手机号码
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isMobile(String str) {
		// Accepts exactly eleven digits that start with 1; for example 12345678901 matches, while
		// a ten-digit string does not.
		String rgEx = "^(1[0-9])\\d{9}$";
		Pattern rgPt = Pattern.compile(rgEx);
		Matcher rgMc = rgPt.matcher(str);
		return rgMc.matches();
	}

	/**
	 * 验证输入邮箱
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmail(String str) {
		// The local part needs at least two characters (one or more groups of alphanumerics, each
		// with an optional separator, then a final alphanumeric), and the last domain label must
		// be two or more letters.
		String strPattern = "^([a-z0-9A-Z]+[-|\\.|_]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern rgPt = Pattern.compile(strPattern);
		Matcher rgMc = rgPt.matcher(str);
		return rgMc.matches();
	}

	/**
	 * 取得异常信息
	 * 
	 * @param error
	 * @return
	 */
	public static String getExceptionMsg(Throwable error) {
		String msg = "";
		// 取得最底层Exception
		for (; (error.getCause() != null) && (error.getCause() != error); error = error.getCause()) {
		}

		// The empty loop above stops at the innermost cause, and its getCause() != error check
		// also stops on a cause that refers to itself.
		msg = error.getMessage();
		// Matching by simple name catches java.sql.SQLException itself, so only subclasses with
		// other names reach the instanceof branch.
		if (error.getClass().getSimpleName().equals("SQLException")) {
			msg = getOraExceptionMessage(error);
		} else if (error instanceof SQLException) {
			msg = getSqlErrorMsg(error);
		}

		return msg;
	}

	/**
	 * 取得oracle错误信息
	 * 
	 * @return
	 */
	public static String getOraExceptionMessage(Throwable e) {
		String sMsg = null;

		Throwable x = e;

		// Unlike the other helpers, this walk stops early at the first throwable whose simple name
		// is SQLException.
		while (x.getCause() != null) {
			// 取得最底层Exception
			if (x.getClass().getSimpleName().equals("SQLException")) {
				break;
			}
			x = x.getCause();
		}

		sMsg = x.getMessage();
		if ((sMsg != null) && (sMsg.indexOf("ORA-") != -1)) {
			int iPos = "ORA-00000:".length();
			// Embedded "PL/SQL: ORA-" codes are renamed for now so they are not taken as the next
			// error code, and the rename is undone after the cut.
			sMsg = sMsg.replaceAll("PL/SQL: ORA-", "PL/SQL: ORA_");
			if (sMsg.indexOf("ORA-", iPos) != -1) {
				sMsg = sMsg.substring(iPos, sMsg.indexOf("ORA-", iPos)).trim();
			} else {
				sMsg = sMsg.substring(iPos).trim();
			}
			sMsg = sMsg.replaceAll("PL/SQL: ORA_", "PL/SQL: ORA-");
		}

		return sMsg;
	}

	/**
	 * Keeps only the first line of the innermost message and drops the text up to the first ": "
	 * but keeps the space after it; with no ": " present, indexOf gives -1 + 1 = 0 and the line
	 * stays whole.
	 */
	public static String getSqlErrorMsg(Throwable error) {

		String msg = "";
		// 取得最底层Exception
		for (; (error.getCause() != null) && (error.getCause() != error); error = error.getCause()) {
		}

		msg = error.getMessage();

		if (error instanceof SQLException) {
			// 只保留第一行
			int lineEnd = msg.indexOf("\n");
			if (lineEnd != -1) {
				msg = msg.substring(0, lineEnd);
			}
			msg = msg.substring(msg.indexOf(": ") + 1);
		}

		return msg;
	}

	/**
	 * 获取异常行数
	 * 
	 * @param e
	 * @return
	 */
	public static int getLineNumber(Exception e) {
		StackTraceElement[] trace = e.getStackTrace();
		if ((trace == null) || (trace.length == 0)) {
			return -1; // just in case there is no stack trace(?)
		}
		// trace[0] is the frame where the exception was created; getLineNumber itself returns a
		// negative value when that line is unknown.
		return trace[0].getLineNumber();
	}

	/**
	 * 全角转半角
	 * 
	 * @param input
	 *            String.
	 * @return 半角字符串.
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ideographic space U+3000 becomes an ASCII space, and the full-width forms U+FF01
			// to U+FF5E move down by 0xFEE0, so full-width A (65313) becomes 65.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}

			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * 生成UUID
	 * 
	 * @return
	 */
	public static String createGUID() {
		return java.util.UUID.randomUUID().toString();
	}

	public static String getLocalIpAddress() {
		String ip = "";
		ConnectivityManager conMann = (ConnectivityManager) UserApp.curApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMann.getActiveNetworkInfo();
		// Returns "" when no network is active or when the active type is neither Wi-Fi nor
		// mobile.
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager) UserApp.curApp().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				ip = intToIp(ipAddress);
				UserApp.LogD("wifi_ip地址为------" + ip);
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) { // 判断移动网络
				ip = getLocalMobileIp();
				UserApp.LogD("本地ip-----" + ip);
			}
		}
		return ip;
	}

	private static String intToIp(int ipInt) {
		StringBuilder sb = new StringBuilder();
		sb.append(ipInt & 0xFF).append(".");
		sb.append((ipInt >> 8) & 0xFF).append(".");
		sb.append((ipInt >> 16) & 0xFF).append(".");
		sb.append((ipInt >> 24) & 0xFF);
		return sb.toString();
	}

	private static String getLocalMobileIp() {
		try {
			// Returns the first address in enumeration order that is neither loopback nor
			// link-local; it may be IPv4 or IPv6, and the result is "" when none is found or
			// enumeration fails.
			ArrayList<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nilist) {
				ArrayList<InetAddress> ialist = Collections.list(ni.getInetAddresses());
				for (InetAddress address : ialist) {
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress())

						return address.getHostAddress();
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "";
	}
}
