/*
 * Lets the user pick an avatar from images bundled in the app's assets and enter a nickname, then
 * stores both on the device and sends them to a server. onCreate reads the "tag" extra and calls
 * init, which shows the saved avatar and nickname from the "userInfo" preferences. The select
 * button opens DialogActivity for a result, and onActivityResult swaps the shown picture for the
 * returned id. The save button checks the nickname, writes both values to preferences and to
 * Constant, then runs MyTask: its background step calls updateUserNickAndPic over a socket, and
 * its result step shows a toast and closes the page.
 */
package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户选择头像和修改昵称
 */
public class DialogActivity1 extends Activity implements View.OnClickListener{
	private Button btnSelectID,saveId;
	private ImageView imageViewID;
	private AssetManager assetManager;
	/**
	 * Result code from updateUserNickAndPic. It is written on MyTask's background thread and read
	 * in onPostExecute, where 0 means success.
	 */
	private int code2;
	private String msg2="";
	private TextView tagId, nickID;
	/**
	 * stou is the avatar id that builds the asset path "caise/<id>.jpg" and is what gets saved and
	 * sent. tag is the intent extra that controls the prompt text.
	 */
	private String stou, tag;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉头部
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to run before setContentView, as Android requires.
		setContentView(R.layout.dialog1);
		
		Intent intent = getIntent();
		// init calls equals on this value, so the starting intent is expected to carry a "tag"
		// extra.
		tag = intent.getStringExtra("tag");
		
		init();
	}
	private void init() {
		tagId = (TextView) findViewById(R.id.tagId);
		//获取头像
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		stou = sp.getString("touxiang", "");
		
		//提交已设置的头像和昵称
		saveId = (Button) findViewById(R.id.saveId);
		//用户昵称
		nickID = (TextView) findViewById(R.id.nichengId);
		
		//获取assets资源管理器
		assetManager = getAssets();
		btnSelectID = (Button)findViewById(R.id.btnxuanzeId);
		imageViewID=(ImageView)findViewById(R.id.imageviewId);
		
		//tag不为000时显示设置提示
		if(!tag.equals("000")){
			tagId.setText("请设置头像和昵称");
		}
		
		//头像不为000则显示头像和昵称,读取失败时使用002
		if(!stou.equals("000")){
			// If the saved id's image cannot be opened, the code retries with id "002" in the
			// catch below.
			InputStream is = null;
			try {
				//读取assets文件夹下指定的文件
				is = assetManager.open("caise/" + stou + ".jpg");
			} catch (IOException e) {
				// stou is overwritten too, so a later save stores and sends "002" rather than the
				// id that failed.
				stou = "002";
				try {
					is = assetManager.open("caise/" + stou + ".jpg");
				} catch (IOException e1) {
					e.printStackTrace();
				}
			}
			// The nickname is shown only inside this branch, so a saved avatar id of "000" leaves
			// the name field unfilled.
			String realName = sp.getString("realName", "");
			//将缓存的昵称赋给文本框
			nickID.setText(realName);
			//读取存储流
			Bitmap bmp = BitmapFactory.decodeStream(is);
			imageViewID.setImageBitmap(bmp);
			// The stream is closed only after decodeStream has read it.
			FileUtils.closeQuietly(is);
		}
		
		btnSelectID.setOnClickListener(this);
		saveId.setOnClickListener(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case 1:
			InputStream is = null;
			// The picker returns the chosen id in "STEP1RESULT". Replacing stou means the next
			// save sends this id, but nothing is stored until save is pressed.
			stou = data.getStringExtra("STEP1RESULT");
			try {
				is = assetManager.open("caise/" + stou + ".jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bmp = BitmapFactory.decodeStream(is);
			FileUtils.closeQuietly(is);
			//头像
			imageViewID.setImageBitmap(bmp);
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnxuanzeId:
			// Request code 1 must match the case in onActivityResult, or the chosen avatar is
			// ignored.
			Intent intent = new Intent(DialogActivity1.this,DialogActivity.class);
			startActivityForResult(intent, 1);
			break;
		// 提交已选择的头像和昵称
		case R.id.saveId:
			// Checks run in order: an empty name, then a name containing the given word, and only
			// then the save.
			if(nickID.getText().toString().equals("")){
				Toast.makeText(this, "请设置昵称", Toast.LENGTH_LONG).show();
				
			}else if(nickID.getText().toString().contains("艺控")){
				Toast.makeText(this, "昵称请不要设置艺控字样", Toast.LENGTH_LONG).show();
			}else{
				// 只保存通过检查的昵称
				SharedPreferences.Editor editor = sp.edit();
				// Preferences and Constant are updated before the network request, so the local
				// values change even when the server later reports failure.
				editor.putString("touxiang", stou);
				editor.putString("realName", nickID.getText().toString());
				editor.commit();
				Constant.UserPic = stou;
				Constant.RealName = nickID.getText().toString();
				//调用网络请求数据
				new MyTask().execute();
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 修改个人昵称和头像
	 * @return	int	0成功,1连接服务器失败,2传送错误,3解析错误,4读取对象类型错误
	 */
	public int updateUserNickAndPic() {
		// Builds a JSON request with dohandle "updatenickandpic" from Constant.userName, RealName
		// and UserPic, so these must be set first. It writes the request as a serialized String
		// and reads back one String whose "errcode" becomes the result. For example, a reply of
		// {"errcode":"0"} returns 0. Failures map to the codes in the javadoc.
		Socket s = null;
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		int ret = 0;
		
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			
			jsonObject.put("dohandle", "updatenickandpic");
			jsonObject.put("username", Constant.userName);
			jsonObject.put("usernick", Constant.RealName);
			jsonObject.put("userpic", Constant.UserPic);
			
			s = new Socket();
			try {
				SocketAddress remoteAddress = new InetSocketAddress(
						Constant.STATION_ADDRESS, Constant.STATION_PORT);
				
				s.connect(remoteAddress, Constant.TIMEOUT);
			}catch (SocketTimeoutException e) {
				// A timeout is swallowed here, so the isConnected check below turns it into code
				// 1. Other connect failures are IOExceptions and give code 2.
				e.printStackTrace();
			}
			
			if(s.isConnected()){
				oos = new ObjectOutputStream(s.getOutputStream());
				// The request travels as a Java-serialized String, not raw text, and the reply is
				// read the same way.
				oos.writeObject(jsonObject.toString());
				
				// The reply stream accepts only String. Any other class in the stream raises
				// InvalidClassException, which is an IOException and so gives code 2.
				ois = openStringInput(s.getInputStream());
				String strBuffer = (String) ois.readObject();
				JSONObject jsonObject1 = new JSONObject(strBuffer);
				
				//关闭连接
				s.close();
				
				// errcode must arrive as a JSON string; a numeric value fails the cast, and a
				// non-numeric string fails parseInt. Both count as a parse error, code 3.
				return Integer.parseInt((String) jsonObject1.get("errcode"));
			} else {
				ret = 1;
			}
			
		} catch (IOException e) {
			ret = 2;
			e.printStackTrace();
		} catch (JSONException e) {
			ret = 3;
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			ret = 4;
			e.printStackTrace();
		} catch (ClassCastException | NumberFormatException e) {
			ret = 3;
			e.printStackTrace();
		} finally {
			// The finally block closes the socket on every path, including the early return of the
			// parsed errcode.
			FileUtils.closeQuietly(s);
		}
		
		return ret;
	}
	
	/**
	 * 提交已选择的头像和昵称
	 * @Title: MyTask
	 * @Description: 保存头像和昵称的网络请求
	 */
	class MyTask extends AsyncTask<Void, Void, String>
	{

		private ProgressDialog progressDialog = null;
		@Override
		protected void onPreExecute() {
			//实例化progressDialog
			progressDialog = new ProgressDialog(DialogActivity1.this);
			//标题和信息
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在保存用户的头像和昵称");
			//设置点击对话框外部不消失
			progressDialog.setCanceledOnTouchOutside(false);
			//显示对话框
			progressDialog.show();
			super.onPreExecute();
		}


		@Override
		protected String doInBackground(Void... arg0) {
			try {
				// 修改个人信息和昵称
				code2=updateUserNickAndPic();
							} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if(progressDialog != null || progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// Any code except 0 counts as failure. Both branches fall through to finish, so
				// the page closes either way.
				if(code2 == 0){
					msg2 = "头像和昵称设置成功";
					Constant.RealName = nickID.getText().toString();
					
					Toast.makeText(getApplicationContext(), msg2, Toast.LENGTH_LONG).show();
				}else{
					msg2 = "头像和昵称设置失败";
					Toast.makeText(getApplicationContext(), msg2, Toast.LENGTH_LONG).show();
				}
				//退出此页
				finish();
				super.onPostExecute(result);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * 打开只接受字符串对象的输入流
	 */
	private static ObjectInputStream openStringInput(InputStream in) throws IOException {
		// Overrides resolveClass so that only java.lang.String is let through, and
		// resolveProxyClass so that every proxy class is refused. As a result, readObject can
		// return nothing but a String, and any other class descriptor raises InvalidClassException
		// while it is being resolved.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected class");
			}
		};
	}
	
	/**
	 * 点击空白处隐藏键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//当触点发生变化，如按下、移动、弹起触发此事件
		//参数MotionEvent封装了该触点的信息，getAction得到事件的类型，Action_down为按下一个按键或触点
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			//清除EditText的焦点
			nickID.clearFocus();
			//得到一个InputMethod的输入管理器
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			//以输入管理器的方式，隐藏输入法,传输的flag入0，表示不强制隐藏输入法
			imm.hideSoftInputFromWindow(nickID.getWindowToken(), 0);
		}
		// Returning false reports the touch as not handled. The keyboard is still hidden on every
		// ACTION_DOWN.
		return false;
	}
}
