/*
 * Runs a foreground service that, while mRunFlag is set, sends a JSON heartbeat over mSocket every
 * 120 seconds on its own thread. It holds a partial wake lock from onCreate to onDestroy.
 * Subclasses set mSocket and mHeartBeatMsg in onStartCommand before calling up, and override
 * doHandle to pick the live socket and react to failures. They also override onReceiveHandle,
 * which the registered connectivity receiver calls on each network broadcast. mNetInfoType is
 * shared between that receiver and the heartbeat thread.
 */
package com.obdelia.customerservice.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.obdelia.customerservice.util.Utils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatBaseService extends Service {
	protected Context context = null;
	protected Intent mIntent = null;
	protected PowerManager.WakeLock wakeLock = null;
	protected int ONGOING_NOTIFICATION = 32913;
	protected Thread mHeartBeatThread = null;
	protected boolean mRunFlag = true;
	protected String mHeartBeatMsg = "";
	/**
	 * 120 * 1000 ms: the thread sleeps two minutes before every attempt, so clearing mRunFlag
	 * takes effect only after the current sleep ends.
	 */
	protected int mWaitTime = 120 * 1000;
	protected Socket mSocket;
	protected ConnectChangeReceiver mConnectChangeReceiver;
	protected String mNetInfoType;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;
		acquireWakeLock();

		// Unregistering first keeps a repeated onCreate from registering the same receiver twice.
		// On a first create the receiver is still null and nothing is done.
		unRegisterReceiver();
		registerReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mRunFlag = false;
		unRegisterReceiver();

		stopForeground(true);

		releaseWakeLock();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A call starts the heartbeat thread unless it is already running; it stops once
		// mRunFlag is false.
		mRunFlag = true;
		mIntent = intent;

		if (mHeartBeatThread == null || !mHeartBeatThread.isAlive()) {
			mHeartBeatThread = new Thread(heartBeatRunnable);
			mHeartBeatThread.start();
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it; a new
		// start call is needed.
		startForeground(ONGOING_NOTIFICATION, new Notification());

		return Service.START_NOT_STICKY;
	}

	private void acquireWakeLock() {
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, getClass()
					.getCanonicalName());

			if (null != wakeLock) {
				wakeLock.acquire();
			}
		}
	}

	// 释放设备电源锁
	private void releaseWakeLock() {
		if (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	// 心跳处理线程
	private Runnable heartBeatRunnable = new Runnable() {

		@Override
		public void run() {
			while (mRunFlag) {
				try {
					// Sleeping first means no heartbeat goes out until a full interval after the
					// thread starts.
					Thread.sleep(mWaitTime);

					// 保护措施1，网络不通或者为登陆，则不进行心跳发送
					if (!(Utils.checkNetInfo(context) && mSocket != null)) {
						// Blanking the type makes the next connectivity broadcast with any active
						// network look like a change to the subclasses' onReceiveHandle.
						mNetInfoType = "";
						continue;
					}

					// 进行心跳处理
					doHandle(
							mSocket,
							mHeartBeatMsg
									+ new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss")
											.format(new Date()));

				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 具体处理函数
	 * 
	 * @param s
	 *            处理socket
	 * @param strSend
	 *            发送的字符串
	 * @throws JSONException
	 * @throws IOException
	 */
	protected void doHandle(Socket s, String strSend) throws JSONException,
			IOException {
		if (s == null || !s.isConnected()) {
			return;
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("dohandle", "chatHeartBeat");
		jsonObject.put("from", strSend);
		System.out.println(strSend);
		// A new ObjectOutputStream per call writes a fresh stream header before the string, so
		// each heartbeat stands alone. It is flushed but not closed, since closing it would close
		// the socket's output.
		ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
		oos.writeObject(jsonObject.toString());
		oos.flush();
	}

	// 注册网络变化广播接收
	protected void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

		// Seeds the stored type so the receiver compares later broadcasts against the network that
		// was active when the service started.
		mNetInfoType = Utils.getNetInfo(context);

		if (null == mConnectChangeReceiver) {
			mConnectChangeReceiver = new ConnectChangeReceiver();
		}
		registerReceiver(mConnectChangeReceiver, intentFilter);
	}

	// 注销网络变化接收
	protected void unRegisterReceiver() {
		if (null != mConnectChangeReceiver) {
			unregisterReceiver(mConnectChangeReceiver);
		}
	}

	// 网络变化广播接收
	class ConnectChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			onReceiveHandle(context, intent);
		}

	}

	// 网络变化接收处理，具体处理有子类实现
	protected void onReceiveHandle(Context context, Intent intent) {

	}
}
