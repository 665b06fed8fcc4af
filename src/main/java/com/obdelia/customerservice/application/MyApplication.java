package com.obdelia.customerservice.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obdelia.customerservice.db.DaoFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序类：保存打开的页面，退出时全部关闭
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	private List<Activity> activityList = new LinkedList<Activity>();

	// 当前登录的用户名
	private String userName = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 创建数据库和各个Dao
		DaoFactory.buildFactory(this);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有页面（连同承载它们的TabActivity），退出应用
	 */
	public void exit() {
		for (Activity activity : activityList) {
			if (activity.getParent() != null) {
				activity.getParent().finish();
			}
			activity.finish();
		}
		activityList.clear();
	}

	public void hideInputMethod(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void setTopTitleText(TextView textView, String title) {
		textView.setText(title);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
