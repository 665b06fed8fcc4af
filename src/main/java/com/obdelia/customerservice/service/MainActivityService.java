package com.obdelia.customerservice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.bean.HeartBeatReceiver;

/**
 * 主页面的后台服务：定时（与心跳服务同为120秒）触发HeartBeatReceiver发送心跳
 */
public class MainActivityService extends Service {

	private static final long INTERVAL = 120 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Constant.pi = PendingIntent.getBroadcast(this, 0, new Intent(this, HeartBeatReceiver.class), 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL,
				INTERVAL, Constant.pi);
	}

	@Override
	public void onDestroy() {
		if (Constant.pi != null) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(Constant.pi);
		}
		super.onDestroy();
	}
}
