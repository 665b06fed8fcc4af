package com.obdelia.customerservice.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听Home键：短按和长按（最近任务）
 */
public class HomeWatcher {

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private Context mContext;
	private OnHomePressedListener mListener;
	private InnerReceiver mReceiver = new InnerReceiver();
	private boolean mWatching = false;

	public HomeWatcher(Context context) {
		mContext = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		if (!mWatching) {
			mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			mWatching = true;
		}
	}

	public void stopWatch() {
		if (mWatching) {
			mContext.unregisterReceiver(mReceiver);
			mWatching = false;
		}
	}

	class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			if (mListener == null || reason == null) {
				return;
			}
			if (reason.equals("homekey")) {
				mListener.onHomePressed();
			} else if (reason.equals("recentapps")) {
				mListener.onHomeLongPressed();
			}
		}
	}
}
