/*
 * Drives the sign-in screen: it points the shared server URLs at a saved IP, fills the form from
 * remembered credentials, and uses one AsyncTask type, LoginTask, for both a version check and the
 * login itself. The updateState field chooses which request a task posts. It starts false, so the
 * task started in onCreate only sends the app version, and onPostExecute sets it true once no
 * forced update is pending. A login click made before that runs the version check first and then
 * chains a login task. A reply with errorCode 0 saves the user data and opens MainActivity.
 */
package com.obdelia.customerservice.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.util.InputDataValidation;
import com.obdelia.customerservice.util.UpdateManager;
import com.obdelia.customerservice.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	// 是否登陆成功
	private int isLoginSuccess = -1;
	// 是否登陆错误失败
	private int errorMsg = -1;
	// 用户名和密码
	private String username, password, name = "";
	// 控件
	private EditText et_username;
	private EditText et_password;
	private Button bt_login, bt_register;
	private SharedPreferences sp;
	private CheckBox rember_pwd;
	private Context context;
	private LoginTask task;
	private MyApplication application;
	/**
	 * Both default to "0.0" so the Double.parseDouble comparison in onPostExecute has a number
	 * when no version was read or received.
	 */
	private String version = "0.0";
	private String newVersion = "0.0";
	private UpdateManager mUpdateManager;
	/**
	 * Device id from TelephonyManager, sent as the imei parameter of each login request.
	 */
	private String Imeis = "";
	private ProgressDialog dialog = null;
	/**
	 * False until a version check accepts this build; while false, LoginTask posts method=update
	 * instead of method=login and shows no progress dialog.
	 */
	private Boolean updateState = false;
	/**
	 * Update link and message taken from an errorCode 70 reply and passed to UpdateManager.
	 */
	private String url = "";
	private String updateMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE); // 获得SharedPreferences
		// 服务器设置页保存的IP
		String ip = sp.getString("IP", "");
		// An empty string means no IP was saved, so the Constant defaults are kept; otherwise the
		// root and the cell.action endpoint are rebuilt on port 8080 before any request reads
		// Constant.BASE_URL.
		if (!ip.equals("")) {
			Constant.BASE_ROOT = "http://" + ip + ":8080/aerial/";
			Constant.BASE_URL = Constant.BASE_ROOT + "cell.action";
			Constant.STATION_ADDRESS = ip;
		}
		setContentView(R.layout.login);

		context = this;
		application = MyApplication.getInstance();
		MyApplication.getInstance().addActivity(this);
		// 获取IMEI
		initIMEI();

		init();
		// 获取版本
		initVersion();

		// Only a version check runs here: updateState is still false, and the task is not stored
		// in task, so its this == task test in onPostExecute fails and it never chains a login.
		if (Utils.checkNetInfo(context)) {
			new LoginTask().execute();
		}

	}

	private void initIMEI() {
		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		Imeis = TelephonyMgr.getDeviceId();
	}

	/**
	 * Returns the id stored under "identity" in the default preferences; the first call stores
	 * szImei, or a random UUID when szImei is null or empty, and later calls return that stored
	 * value whatever is passed.
	 */
	public String getIdentity(String szImei) {
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(context);
		String identity = preference.getString("identity", null);
		if (identity == null) {
			// 第一次运行
			if (szImei != null && !szImei.equals("")) {
				identity = szImei;
			} else {
				identity = UUID.randomUUID().toString();
			}
			preference.edit().putString("identity", identity).commit();
		}
		return identity;
	}

	/**
	 * 获取当前应用版本号
	 */
	private void initVersion() {
		PackageManager pm = getPackageManager();
		try {
			// versionName is posted by the update request and compared with the server's
			// serverVersion; on failure the "0.0" default stays.
			version = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点击除edittext控件之外的区域，回收输入法键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches not consumed by a child view reach here; returning false leaves the event
		// unhandled after the keyboard is hidden.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			et_username.clearFocus();// 清除焦点
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
		}

		return false;
	}

	private void init() {
		Intent intent = this.getIntent();

		et_username = (EditText) this.findViewById(R.id.login_input_name);
		et_password = (EditText) this.findViewById(R.id.login_input_password);
		bt_login = (Button) this.findViewById(R.id.login_comfirm_button);
		bt_register = (Button) this.findViewById(R.id.register_button);
		rember_pwd = (CheckBox) this.findViewById(R.id.cb_remenber_pwd);
		bt_login.setOnClickListener(this);
		bt_register.setOnClickListener(this);

		// 回显已经记住的用户名和密码
		loadUserData();

		// 注册成功后，这里应该重新加载用户名密码（不加载也可以）
		name = intent.getStringExtra("username");
		// A username extra, as sent after registration, replaces the remembered values loaded just
		// above and clears the saved credentials, so the password must be typed.
		if (!TextUtils.isEmpty(name)) {
			et_username.setText(name);
			et_password.setText("");
			rember_pwd.setChecked(false);

			// 取消保存
			SharedPreferences.Editor editor = sp.edit(); // 获得Editor
			// 用户是否记住密码
			editor.putBoolean("isRemenber", false);
			editor.putString("username", "");
			editor.putString("password", "");
			editor.commit(); // 提交保存数据
		}
	}

	/**
	 * Shows a modal message whose single button only dismisses it.
	 */
	protected void dialog(String string) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(string);
		builder.setTitle("用户提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.register_button:
			Intent intent = new Intent(context, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.login_comfirm_button:
			// The username is trimmed but the password is taken as typed.
			username = et_username.getText().toString().trim();
			password = et_password.getText().toString();
			// The new task is stored even when validation below fails; replacing task makes any
			// earlier task's this == task test in onPostExecute false, so only the latest click
			// can chain a login.
			task = new LoginTask();
			if (TextUtils.isEmpty(username)) {
				Toast.makeText(context, "用户名不能为空", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(context, "密码不能为空", Toast.LENGTH_LONG).show();
			} else {
				// 验证用户名密码的合法性
				if (!InputDataValidation.isUserName(username)) {
					Toast.makeText(context, "用户名只能以字母开头,6到16位字母、数字和下划线",
							Toast.LENGTH_LONG).show();
					et_username.setText("");
				} else if (!isRememberedPwd(password) && !InputDataValidation.isPassword(password)) {
					Toast.makeText(context, "密码为字母加数字的6到20位字符",
							Toast.LENGTH_LONG).show();
					et_password.setText("");
				} else {
					if (Utils.checkNetInfo(context)) {
						// If updateState is still false this run is a version check, and its
						// onPostExecute then starts the login.
						task.execute();
						// 隐藏键盘
						MyApplication.getInstance().hideInputMethod(
								LoginActivity.this);
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								et_username.getWindowToken(), 0);
						imm.hideSoftInputFromWindow(
								et_password.getWindowToken(), 0);
					} else {
						Toast.makeText(context, "网络连接错误，请检查网络设置", Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			break;
		default:
			break;
		}
	}

	/*
	 * ------------------------------回显已记住的用户名密码------------------------
	 */
	private void loadUserData() {
		// The form is filled only when isRemenber is set and at least one stored value is
		// non-empty; the password shown is the stored hash.
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		if (sp.getBoolean("isRemenber", false)) {
			String user = sp.getString("username", "");
			String pwd = sp.getString("password", "");
			if (!"".equals(user) || !"".equals(pwd)) {
				et_username.setText(user);
				et_password.setText(pwd);
				rember_pwd.setChecked(true);
			}
		}
	}

	/*
	 * ------------------------------保存要记住的用户名密码------------------------
	 */
	private void saveUsetData() {

		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE); // 获得SharedPreferences
		SharedPreferences.Editor editor = sp.edit(); // 获得Editor
		String user = et_username.getText().toString();
		String pwd = et_password.getText().toString();
		// 用户是否记住密码
		if (rember_pwd.isChecked() && isLoginSuccess == 0) {
			editor.putBoolean("isRemenber", true);
			editor.putString("username", user);
			// A field that still holds the remembered hash is stored unchanged, so the hash is not
			// hashed again on each login.
			editor.putString("password", isRememberedPwd(pwd) ? pwd : Utils.MD5Encrypt(pwd));
		} else {
			editor.putBoolean("isRemenber", false);
			editor.putString("username", "");
			editor.putString("password", "");
		}
		editor.commit(); // 提交保存数据
	}

	/**
	 * 记住的是密码的MD5（32位），不保存明文；回显的就是这个MD5
	 */
	private boolean isRememberedPwd(String pwd) {
		// True only when pwd is 32 characters long and equals the saved password entry, which
		// tells a remembered hash apart from a typed password.
		return pwd.length() == 32 && pwd.equals(sp.getString("password", ""));
	}

	/**
	 * 解析json数据
	 */
	private void parserJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject state = jsonObject.getJSONObject("state");
			// Fields are read in order, so an exception below stops the rest but keeps whatever
			// was already set; the outer catch only prints it.
			this.isLoginSuccess = state.getInt("errorCode");
			if (this.isLoginSuccess == 0) {
				JSONObject result = jsonObject.getJSONObject("result");
				try {
					// A missing field in a success reply is swallowed by the inner catch, so
					// userId may be set while the avatar code and real name are not saved.
					Constant.userId = result.getString("userId");
					String coding = result.getString("coding");
					String realName = result.getString("realName");
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("touxiang", coding);
					editor.putString("realName", realName);
					editor.commit();
				} catch (JSONException e) {}
			} else if (this.isLoginSuccess == 1) {// 用户名或密码不正确
				this.errorMsg = state.getInt("errorMsg");
			} else if (this.isLoginSuccess == 70) {// 不是最新版本
				// 获取更新地址
				JSONObject result = jsonObject.getJSONObject("result");
				// Read only for errorCode 70; these feed the version comparison and UpdateManager
				// in onPostExecute.
				newVersion = result.getString("serverVersion");
				url = result.getString("updateUrl");
				updateMessage = result.getString("updateMessge");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An AsyncTask can be executed only once, so onPostExecute creates a fresh task when it chains
	 * a login.
	 */
	class LoginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LoginActivity.this);
			// The dialog is created for every run but shown only for a login request; cancelling
			// it closes the activity and cancels the task.
			if (updateState) {
				dialog.setMessage("正在登录");
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						finish();
						LoginTask.this.cancel(true);
					}
				});
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Reset before each request so a result from an earlier run cannot trigger a toast or
			// navigation now.
			isLoginSuccess = -1; // 上次登录的结果不再提示
			errorMsg = -1;
			try {
				if (updateState) {
					Map<String, String> tParams = new HashMap<String, String>();
					tParams.put("method", "login");
					tParams.put("username", username);
					tParams.put("imei", Imeis);
					// The server receives the MD5 of the typed password; a remembered value is
					// already that hash and is sent as is.
					tParams.put("password", isRememberedPwd(password) ? password : Utils.MD5Encrypt(password));
					String post = HttpUtil
							.httpPost(Constant.BASE_URL, tParams);
					if (!TextUtils.isEmpty(post)) {
						parserJson(post);
					}
				} else {
					// Version check: posts the installed versionName; the reply's errorCode and,
					// for 70, the server version drive onPostExecute.
					Map<String, String> textParams = new HashMap<String, String>();
					textParams.put("method", "update");
					textParams.put("version", version);
					String post = HttpUtil
							.httpPost(Constant.BASE_URL, textParams);
					if (!TextUtils.isEmpty(post)) {
						parserJson(post);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		// 当在doBackground已经取消的时候
		@Override
		protected void onCancelled(String result) {
			// Clears the static user data when the progress dialog was cancelled.
			Constant.password = "";
			Constant.userId = "";
			dialog.dismiss();
		}

		@SuppressLint("ShowToast")
		@Override
		protected void onPostExecute(String result) {
			// Captured before updateState may change below, so it records whether this run was a
			// version check.
			boolean checkedVersion = !updateState; // 本次只检测了版本
			if (dialog != null || dialog.isShowing()) {
				dialog.dismiss();
			}
			// Checked first, so success wins over any errorMsg; errorMsg stays -1 after every
			// reply whose errorCode is not 1.
			if (isLoginSuccess == 0) {
				Constant.userName = username;
				application.setUserName(username);
				saveUsetData();
				Intent intent = new Intent(context, MainActivity.class);
				startActivity(intent);
				finish();
			} else if (errorMsg == 1) {
				Toast.makeText(context, "账号不存在", Toast.LENGTH_LONG).show();
			} else if (errorMsg == 2) {
				Toast.makeText(context, "密码错误", Toast.LENGTH_LONG).show();
			} else if (updateState && isLoginSuccess == -1) { // 没有收到可用的应答
				Toast.makeText(context, "登录失败，请检查网络", Toast.LENGTH_LONG).show();
			}

			// Example: installed 1.0 and server 1.1 with errorCode 70 opens the update dialog and
			// sets updateState; with no newer server version, such as the 0.0 default, updateState
			// is set whatever the code. A newer version with a code other than 70 or 71 leaves
			// updateState false.
			if (Double.parseDouble(newVersion) > Double.parseDouble(version)) {
				if (isLoginSuccess == 70) {
					updateState = true;
					// 弹出升级界面
					mUpdateManager = new UpdateManager(LoginActivity.this,
							updateMessage, url);
					mUpdateManager.checkUpdateInfo();
				}
				if (isLoginSuccess == 71) {
					updateState = true;
				}
			} else {
				updateState = true;
			}
			// 启动时没能检测版本，点登录时先检测：不需升级就接着登录
			if (checkedVersion && updateState && isLoginSuccess != 70 && this == task) {
				task = new LoginTask();
				task.execute();
			}
		}
	}
}
