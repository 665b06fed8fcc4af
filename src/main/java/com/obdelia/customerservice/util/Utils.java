/*
 * Static helpers for network state, MD5 hex digests, date formatting and a double-click guard. The
 * three network checks all go through getActiveNetwork, which gives null when there is no
 * ConnectivityManager or no active network. lastClickTime is the one piece of state, and every
 * caller of isFastDoubleClick shares it.
 */
package com.obdelia.customerservice.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	private static long lastClickTime = 0;

	/**
	 * 当前是否有可用网络
	 */
	public static boolean checkNetInfo(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络的类型名，无网络时为空串
	 */
	public static String getNetInfo(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? "" : info.getTypeName();
	}

	/**
	 * 当前是否为2G移动网络
	 */
	public static boolean is2GNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only mobile networks count, so Wi-Fi or no network returns false.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * MD5加密，返回32位小写十六进制串
	 */
	public static String MD5Encrypt(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking maps each byte to 0-255 so it prints as two digits: byte -1 becomes ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields an empty string rather than an exception.
			return "";
		}
	}

	/**
	 * 格式化时间，格式为空时用 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(Date date, String format) {
		if (format == null || format.equals("")) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 防止按钮连续点击，500毫秒内的第二次点击返回true
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// The first call compares against 0 and returns false. Every call updates the time, so
		// clicks at 1000 and 1300 ms make the second one return true.
		long interval = time - lastClickTime;
		lastClickTime = time;
		return interval > 0 && interval < 500;
	}
}
