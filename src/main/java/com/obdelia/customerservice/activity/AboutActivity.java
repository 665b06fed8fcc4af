/*
 * Shows the About screen with four tab buttons, an avatar entry, an exit action and a version
 * check. onCreate lays out the views, registers the activity with MyApplication and reads the
 * installed versionName. The version check runs LoginTask, which posts a "method=update" request
 * with the current version in the background. parserJson stores the reply's errorCode and, for
 * code 70, the server version, download URL and update text in fields. onPostExecute then reads
 * those fields on the UI thread to choose between an update dialog and a toast.
 */
package com.obdelia.customerservice.activity;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.util.UpdateManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AboutActivity extends MessageActivity implements View.OnClickListener {
	private ImageView iv_return;
	private TextView tv_title;
	private TextView tv_about;
	private TextView bt_1, bt_2, bt_3, bt_4;
	private TextView touxiangID;
	private TextView checkVersion;
	private TextView tv_exit;

	private ProgressDialog dialog = null;

	/**
	 * Holds the errorCode from the last reply; -1 means no code was parsed, either because the
	 * request failed, the reply was empty or the JSON had no readable state.
	 */
	private int isLoginSuccess = -1;

	private String version = "0.0"; // 当前APP版本号
	private String url = "";// 下载地址
	private String updateMessage = ""; // 版本更新内容
	/**
	 * Both default to "0.0" so Double.parseDouble never gets an empty string; newVersion is only
	 * overwritten on errorCode 70 and keeps that value for later checks in the same activity.
	 */
	private String newVersion = "0.0"; // 新版本

	private UpdateManager mUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		MyApplication.getInstance().addActivity(this);
		init();
		// Must run before any version check, because LoginTask sends this version to the server
		// and compares against it.
		initVersion(); // 获取当前app版本号：
	}

	/**
	 * 从App中获取版本号信息
	 * */
	private void initVersion() {
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version = pi.versionName;
	}

	private void init() {

		touxiangID = (TextView) findViewById(R.id.touxiangID);
		checkVersion = (TextView) findViewById(R.id.jianceID);
		tv_exit = (TextView) findViewById(R.id.tv_exit);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		iv_return.setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.tv_title);
		MyApplication.getInstance().setTopTitleText(tv_title, "关于");
		tv_about = (TextView) findViewById(R.id.tv_about);
		tv_about.setVisibility(View.INVISIBLE);

		bt_1 = (TextView) findViewById(R.id.bt_1);
		bt_2 = (TextView) findViewById(R.id.bt_2);
		bt_3 = (TextView) findViewById(R.id.bt_3);
		bt_4 = (TextView) findViewById(R.id.bt_4);

		bt_1.setOnClickListener(this);
		bt_2.setOnClickListener(this);
		bt_3.setOnClickListener(this);
		bt_4.setOnClickListener(this);
		touxiangID.setOnClickListener(this);
		checkVersion.setOnClickListener(this);
		tv_exit.setOnClickListener(this);

	}

	/**
	 * Finishes this screen after broadcasting, so the receiver of the action is expected to open
	 * the matching tab.
	 */
	private void sendCast(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.touxiangID:
			Intent intent = new Intent(AboutActivity.this,
					DialogActivity1.class);
			intent.putExtra("tag", "111");
			startActivity(intent);
			break;
		case R.id.tv_exit:
			if (Constant.pi != null) {
				// Cancelling the stored alarm first stops it from firing after MyApplication.exit
				// closes the activities.
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.cancel(Constant.pi);
			}
			MyApplication.getInstance().exit();
			break;
		case R.id.jianceID:
			// Each click starts a new task; an AsyncTask instance can only be executed once.
			new LoginTask().execute();
			break;
		case R.id.bt_1:
			bt_1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tab_pressed));
			sendCast("android.intent.action.latestdynamic");
			break;
		case R.id.bt_2:
			bt_2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tab_pressed));
			sendCast("android.intent.action.marsterstation");
			break;
		case R.id.bt_3:
			bt_3.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tab_pressed));
			sendCast("android.intent.action.onlineservice");
			break;
		case R.id.bt_4:
			bt_4.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.tab_pressed));
			sendCast("android.intent.action.otherquestion");
			break;
		}

	}

	class LoginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Back cancels the dialog, which closes this screen and asks the task to cancel, so
			// onCancelled runs instead of onPostExecute.
			dialog = new ProgressDialog(AboutActivity.this);
			dialog.setMessage("正在检测新版本");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					AboutActivity.this.finish();
					LoginTask.this.cancel(true);
				}
			});
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Reset so a reply left over from an earlier check cannot be mistaken for this one.
			isLoginSuccess = -1;
			try {

				Map<String, String> textParams = new HashMap<String, String>();
				textParams.put("method", "update");
				textParams.put("version", version);
				// 发起网络请求，返回json数据
				String post = HttpUtil.httpPost(Constant.BASE_URL, textParams);
				// An empty or null reply skips parsing and leaves the code at -1, which
				// onPostExecute reports as a failed check.
				if (!TextUtils.isEmpty(post))
					parserJson(post);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is unused; the outcome is passed through the activity's fields instead.
			return null;
		}

		@Override
		protected void onCancelled(String result) {
			// Cancelling also clears the stored password and user ID in Constant.
			Constant.password = "";
			Constant.userId = "";
			dialog.dismiss();
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null || dialog.isShowing()) {
				dialog.dismiss();
			}
			if (isLoginSuccess == -1) { // 请求或解析失败，不能说已是最新版本
				Toast.makeText(getApplicationContext(), "检测新版本失败", Toast.LENGTH_LONG).show();
				return;
			}
			// 检测新版本
				if (Double.parseDouble(newVersion) > Double
						.parseDouble(version)) {
					if (isLoginSuccess == 70) {
						// 新版本号大于当前版本，把检测到的内容跳出提示框
						mUpdateManager = new UpdateManager(AboutActivity.this,
								updateMessage, url);
						mUpdateManager.checkUpdateInfo();
					}
					if (isLoginSuccess == 71) {
						Toast.makeText(getApplicationContext(),
								"已经是最新版本", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"该版本号：" + version + "已经是最新版本",
							Toast.LENGTH_LONG).show();
				}
		}
	}

	/**
	 * 解析json数据
	 * */
	private void parserJson(String content) {
		try {
			JSONObject jsonObject = new JSONObject(content);
			JSONObject object = jsonObject.getJSONObject("state");
			// If getInt throws, the catch below leaves isLoginSuccess at -1; a code of 0 copies
			// the returned userId into Constant.
			isLoginSuccess = object.getInt("errorCode");
			if (isLoginSuccess == 0) {
				JSONObject result = jsonObject.getJSONObject("result");
				Constant.userId = result.getString("userId");
			} else if (isLoginSuccess == 70) { // 发现新版本
				// These three keys are read only for code 70; a missing key throws, leaving the
				// fields read so far updated and the rest unchanged.
				JSONObject result = jsonObject.getJSONObject("result");
				newVersion = result.getString("serverVersion");
				url = result.getString("updateUrl");
				updateMessage = result.getString("updateMessge");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
