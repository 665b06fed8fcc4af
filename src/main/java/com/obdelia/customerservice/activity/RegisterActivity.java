/*
 * Runs the account sign-up screen: init binds the form views and draws a first captcha, and the
 * confirm button checks the input locally before posting it in a background task. The captcha
 * answer is kept in sBuilder and is redrawn on a tap or after a wrong entry. parserJson runs on
 * the worker thread and writes the outcome into isRegisterSuccess and errorMsg, which
 * onPostExecute then reads on the UI thread to either open LoginActivity with the new user name or
 * report the failure.
 */
package com.obdelia.customerservice.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.util.InputDataValidation;
import com.obdelia.customerservice.util.Utils;
import com.obdelia.customerservice.view.ValidateCodeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private Context context;

	private EditText et_register_name; // 用户账号
	private EditText et_register_first_password; // 密码
	private EditText et_register_second_password; // 确认密码
	private EditText et_register_realname;// 真实姓名
	private EditText et_register_mail_addr; // 邮箱
	private EditText et_register_note;// 备注
	private EditText et_register_validate_code; // 验证码
	private Button bt_register_confirm; // 注册按钮
	private Button bt_register_cancel; // 注册取消按钮
	private TextView tv_title;// 标题
	private TextView tv_about;// 关于
	private ValidateCodeView validate_code; // 验证码图片
	private SharedPreferences sp;
	private ImageView iv_return;
	private LinearLayout ll_return_container;


	/**
	 * Holds the text of the current captcha, built by changeValidateCode and compared
	 * case-insensitively with what the user typed.
	 */
	private StringBuilder sBuilder;
	private int isRegisterSuccess = -1;// 服务器返回的errorCode，0为注册成功
	/**
	 * Server-supplied error number read only when errorCode is 1; a value of 1 makes onPostExecute
	 * report that the account exists. Reset to -1 at the start of each submission.
	 */
	private int errorMsg = -1;
	
	private String[] res = new String[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		setContentView(R.layout.activity_register);
		init();
	}

	private void init() {

		context = this;
		sBuilder = new StringBuilder();
		ll_return_container = (LinearLayout) findViewById(R.id.ll_return_container);
		iv_return = (ImageView) findViewById(R.id.iv_return);

		tv_title = (TextView) findViewById(R.id.tv_title);
		MyApplication.getInstance().setTopTitleText(tv_title, "注册");
		tv_about = (TextView) findViewById(R.id.tv_about);
		tv_about.setText("");
		et_register_name = (EditText) findViewById(R.id.register_name);
		et_register_first_password = (EditText) findViewById(R.id.register_first_password);
		et_register_second_password = (EditText) findViewById(R.id.register_second_password);
		et_register_realname = (EditText) findViewById(R.id.register_realname);
		et_register_mail_addr = (EditText) findViewById(R.id.register_mail_addr);
		et_register_note = (EditText) findViewById(R.id.register_note);
		et_register_validate_code = (EditText) findViewById(R.id.register_validate_code);

		validate_code = (ValidateCodeView) findViewById(R.id.validateCode);
		bt_register_confirm = (Button) findViewById(R.id.register_confirm);
		bt_register_cancel = (Button) findViewById(R.id.register_cancel);
		setListener();

		changeValidateCode();

	}

	// 改变验证码和验证码文本内容
	private void changeValidateCode() {
		// Clears the old typed answer so the user must type the answer for the new image.
		et_register_validate_code.setText("");
		res = validate_code.getValidataAndSetImage();
		// Deletes as many leading characters as there are pieces, then appends each piece in
		// order; with four one-character pieces A, 7, k, 2 the old four-character answer is
		// removed and sBuilder becomes A7k2.
		sBuilder.delete(0, res.length);
		for (int i = 0; i < res.length; i++) {
			sBuilder = sBuilder.append(res[i]);
		}
	}

	private void setListener() {
		tv_about.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// 关于
				Intent intent = new Intent(context, AboutActivity.class);
				startActivity(intent);
			}
		});

		iv_return.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// 返回
				
				returnLogin();
			}
		});



		// 点击验证码，刷新
		validate_code.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				changeValidateCode();
			}
		});

		bt_register_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 取消
				finish();
			}
		});

		bt_register_confirm.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ShowToast")
			public void onClick(View v) {
				// Only the user name and captcha are trimmed; passwords, real name, e-mail and
				// note are sent exactly as typed.
				String register_name = et_register_name.getText()
						.toString().trim();
				String register_password = et_register_first_password.getText()
						.toString();
				String register_confirm_password = et_register_second_password
						.getText().toString();
				String register_realname = et_register_realname.getText().toString();
				String register_email = et_register_mail_addr.getText()
						.toString();
				String register_note = et_register_note.getText().toString();
				String register_validate_code = et_register_validate_code
						.getText().toString().trim();

				// The first empty required field stops the checks with one toast; real name,
				// e-mail and note may be empty.
				if (TextUtils.isEmpty(register_name)) {
					Toast.makeText(context, "用户名不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(register_password)) {
					Toast.makeText(context, "密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(register_confirm_password)) {
					Toast.makeText(context, "确认密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					// A mismatch clears only the confirmation field so the user can retype it; the
					// guard further down then keeps the request from being sent.
					if (!(register_confirm_password.equals(register_password))) {
						Toast.makeText(context, "确认密码和密码不一致",
								Toast.LENGTH_SHORT).show();
						et_register_second_password.setText("");
					} else {

						if (!InputDataValidation.isUserName(register_name)) {
							Toast.makeText(
									context,
									"用户名只能以字母开头,6到16位字母、数字和下划线",
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (!InputDataValidation.isPassword(register_password)) {
							Toast.makeText(context, "密码为字母加数字的6到20位字符",
									Toast.LENGTH_SHORT).show();
							return;
						}

						// A wrong captcha draws a new one without returning; the combined guard
						// below compares the typed code again, now against the new answer.
						if (!sBuilder.toString().equalsIgnoreCase(
								register_validate_code)) {
							Toast.makeText(context, "验证码错误",
									Toast.LENGTH_SHORT).show();
							changeValidateCode();
						}

					}

					// Repeats the earlier checks in one condition because the mismatch and captcha
					// branches above do not return; only input that passes all of them goes on to
					// the network check.
					if (!TextUtils.isEmpty(register_name)
							&& !TextUtils.isEmpty(register_password)
							&& !TextUtils.isEmpty(register_confirm_password)
							&& register_confirm_password.equals(register_password)
							&& sBuilder.toString().equalsIgnoreCase(
									register_validate_code)) {
						if (Utils.checkNetInfo(context)) {
							new AsyncTask<Void, Void, String>() {
								ProgressDialog dialog = new ProgressDialog(
										context);

								@SuppressWarnings("deprecation")
								@Override
								protected void onPreExecute() {
									MyApplication.getInstance().hideInputMethod(
											RegisterActivity.this);
									dialog.setMessage("正在提交数据");
									
									//设置点击对话框外部不可取消
									dialog.setCanceledOnTouchOutside(false);
									dialog.show();
									// The back key can still cancel the dialog: it finishes this
									// screen and cancels the task, which leads to onCancelled
									// rather than onPostExecute.
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog) {
											finish();
											cancel(true);
										}
									});
								}

								@Override
								protected void onCancelled(String result) {
									// Drops any userId that parserJson may already have stored for
									// this cancelled attempt.
									Constant.userId = "";
									super.onCancelled();
								}
								
								@SuppressLint("ShowToast")
								@Override
								protected String doInBackground(Void... params) {

									String result = null;
									errorMsg = -1; // 上次注册的错误不再提示
									try {

										// Form fields for the register call; the password goes
										// through Utils.MD5Encrypt and is never posted as typed,
										// and the real name is sent as nickName.
										Map<String, String> textParams = new HashMap<String, String>();
										textParams.put("method", "register");
										textParams.put("username", register_name);
										textParams.put("nickName", register_realname); // 真实姓名即昵称
										textParams.put("password",
												Utils.MD5Encrypt(register_password));
										textParams.put("email", register_email);
										textParams.put("note", register_note);

										String post = HttpUtil.httpPost(
												Constant.BASE_URL, textParams);
										// An empty or null reply counts as failure; any reply text
										// is handed to parserJson, which sets the fields
										// onPostExecute reads.
										if (!TextUtils.isEmpty(post)) {
											parserJson(post);

										} else {
											// Toast只能在主线程显示
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(context, "注册失败",
															Toast.LENGTH_SHORT).show();
												}
											});
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									return result;
								}

								@Override
								protected void onPostExecute(String result) {
									dialog.dismiss();
									// Success is taken from the errorCode field, not from result,
									// which doInBackground always returns as null.
									if (isRegisterSuccess == 0) {
										Toast.makeText(context,
												"注册成功，请登录", Toast.LENGTH_SHORT)
												.show();

										// 把头像缓存清理一下
										SharedPreferences.Editor editor = sp.edit();
										editor.putString("touxiang", "");
										editor.commit();

										Intent intent = new Intent(context,
												LoginActivity.class);
										// Passes the new user name so the login screen can receive
										// it; finish then removes this screen.
										intent.putExtra("username", register_name);
										startActivity(intent);
										finish();

									} else if (errorMsg == 1) {
										// For any outcome other than errorCode 0 or errorMsg 1,
										// this method shows no message.
										Toast.makeText(context, "账号已存在",
												Toast.LENGTH_SHORT).show();
									}
								}

							}.execute();
						} else {
							Toast.makeText(context, "网络连接错误，请检查网络设置",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}
	

	
	/**
	 * Hides the keyboard, opens LoginActivity and finishes this screen, so the registration page
	 * does not stay on the back stack.
	 */
	private void returnLogin(){
		MyApplication.getInstance().hideInputMethod(RegisterActivity.this);
		Intent intent = new Intent(context, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Parses a reply shaped as state with errorCode and errorMsg plus result with userId:
	 * errorCode 0 stores result.userId in Constant.userId, 1 stores state.errorMsg, other codes
	 * store nothing more. Runs on the worker thread, so its toast goes through runOnUiThread.
	 */
	private void parserJson(String str) {
		try {
			JSONObject jsonObject = new JSONObject(str);
			JSONObject state = jsonObject.getJSONObject("state");
			isRegisterSuccess = state.getInt("errorCode");
			if (isRegisterSuccess == 0) {
				JSONObject resultObj = jsonObject.getJSONObject("result");
				Constant.userId = resultObj.getString("userId");

			} else if (isRegisterSuccess == 1) {
				errorMsg = state.getInt("errorMsg");
			}

		} catch (Exception e) {
			e.printStackTrace();
			// If errorCode 0 was already read but a later step failed, such as a missing userId,
			// no failure toast is shown and onPostExecute still reports success.
			if (isRegisterSuccess != 0) { // 应答无法解析：注册没有成功
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "注册失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes this screen directly instead of opening LoginActivity as the
		// return icon does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
