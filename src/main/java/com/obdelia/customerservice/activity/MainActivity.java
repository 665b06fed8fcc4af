/*
 * Hosts the four main screens as tabs in a TabActivity, each tab running its own activity from the
 * classes array. Tabs can be switched from elsewhere by broadcasting one of four custom actions,
 * which MainBroadcast maps to tab indexes 0 to 3. MainActivityService is started in onCreate, and
 * onDestroy stops it and unregisters the receiver. The current tab index and several static
 * Constant values are saved with the instance state and restored in onCreate.
 */
package com.obdelia.customerservice.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.service.MainActivityService;

public class MainActivity extends TabActivity {
	private TabHost tabHost;
	protected Intent intent;
	private MainBroadcast mainBroadcast;
	/**
	 * tabText and classes are matched by index, and the loop in onCreate runs over tabText.length,
	 * so both arrays must keep the same length.
	 */
	private String tabText[] = { "最新动态", "股东大汇", "自动问答", "人工客服" };
	private Class<?> classes[] = { LatestDynamicActivity.class, MasterStationActivity.class,OnlineCustomerActivity.class,OtherQuestionActivity.class };
	private LayoutInflater mInflater;
	private ImageView btn;
	
	/**
	 * Set only in onCreate and by MainBroadcast; this is the value onSaveInstanceState stores.
	 */
	private int mIndex = 0; /* 当前活动页卡标号 */
	private Context context;// 上下文环境

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		
		tabHost = getTabHost();
		mInflater = LayoutInflater.from(this);
		for (int i = 0; i < tabText.length; i++) {
			View v = mInflater.inflate(R.layout.tab_indicator, null);
			TextView tv = (TextView) v.findViewById(R.id.text);
			tv.setText(tabText[i]);

			// The indicator image is hidden on every tab; only tab 1's carries the tag 1.
			btn = (ImageView) v.findViewById(R.id.btnIndicator);
			if (i == 1) {
				btn.setTag(Integer.valueOf(1));
				btn.setVisibility(View.GONE);
			}else{
				btn.setVisibility(View.GONE);
			}

			// Tab tags by index: 0 Latest, 1 Master, 2 Online, 3 Other.
			String strName = "Other";
			switch (i) {
			case 0:
				strName = "Latest";
				break;
			case 1:
				strName = "Master";
				break;
			case 2:
				strName = "Online";
				break;
			case 3:
				strName = "Other";
				break;
			}
			tabHost.addTab(tabHost.newTabSpec(strName).setIndicator(v)
					.setContent(new Intent(this, classes[i])));
		}
		
		// Restoring here puts back the Constant statics, which start over when the process is
		// recreated; without saved state the app opens on tab 3.
		if (savedInstanceState != null) {
			mIndex = savedInstanceState.getInt("tabIndex");

			Constant.userName = savedInstanceState.getString("userName");
			Constant.ToUserName = savedInstanceState.getString("toUserName");
			Constant.DisplayHistoryFlag = savedInstanceState.getInt("displayHistoryFlag");
		} else {
			mIndex = 3;
		}
		tabHost.setCurrentTab(mIndex);

		registerBroadcast();

		// 启动后台服务
		intent = new Intent(context,
				MainActivityService.class);
		// The same intent is kept in the field so onDestroy can stop the service.
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		// 注销广播并停止后台服务
		try {
			unregisterBroadcast();
			if (intent != null) {
				stopService(intent);
			}

			System.out.println(this.getLocalClassName() + " onDestroy");
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class MainBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action maps to one tab index; any other action is ignored.
			if (intent.getAction().equals("android.intent.action.latestdynamic")) {
				mIndex = 0;
				tabHost.setCurrentTab(mIndex);
			} else if (intent.getAction().equals("android.intent.action.marsterstation")) {
				mIndex = 1;
				tabHost.setCurrentTab(mIndex);
			} else if (intent.getAction().equals("android.intent.action.onlineservice")) {
				mIndex = 2;
				tabHost.setCurrentTab(mIndex);
			} else if (intent.getAction().equals("android.intent.action.otherquestion")) {
				mIndex = 3;
				tabHost.setCurrentTab(mIndex);
			}
		}
	}

	/**
	 * Unregistering first keeps repeated calls from registering the receiver twice; the receiver
	 * object is created once and reused.
	 */
	public void registerBroadcast() {
		// 注销广播
		unregisterBroadcast();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.latestdynamic");
		filter.addAction("android.intent.action.marsterstation");
		filter.addAction("android.intent.action.onlineservice");
		filter.addAction("android.intent.action.otherquestion");
	
		if (mainBroadcast == null) {
			mainBroadcast = new MainBroadcast();
		}
		registerReceiver(mainBroadcast, filter);
	}

	public void unregisterBroadcast() {
		// 注销广播
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; the catch keeps that from failing the caller.
			if (mainBroadcast != null) {
				unregisterReceiver(mainBroadcast);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putInt("tabIndex", mIndex);//当前活动页卡标号
		outState.putString("userName", Constant.userName);
		outState.putString("toUserName", Constant.ToUserName);
		outState.putInt("displayHistoryFlag", Constant.DisplayHistoryFlag);
		// 必须要调用该方法，否则任何Activitity中的任何View状态都不会被保存下来
		super.onSaveInstanceState(outState);
		System.out.println("MainActivity call onSaveInstanceState");
	}
}
