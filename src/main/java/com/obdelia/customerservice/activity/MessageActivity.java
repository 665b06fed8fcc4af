/*
 * Base screen for the messaging activities. A timer checks network state every five seconds and
 * hands the result to the timeHandle hook. isSpeci recognises system messages and stores their
 * split body and the two user IDs; systemMsg then picks dialog 1 (friend request) or dialog 2
 * (reply). The request dialog's buttons send the answer through background HTTP tasks that read
 * those stored IDs, so isSpeci must succeed before any dialog is shown. The remaining helpers
 * build and filter contact lists, download a file over a socket while tracking progress, and
 * display or save images.
 */
package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.bean.ContactsPeople;
import com.obdelia.customerservice.util.FileUtils;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.util.ImageUtil;
import com.obdelia.customerservice.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity {

	/**
	 * 描述：
	 * 
	 * 定义全局上下文
	 * 
	 * */

	protected Context context;
	/**
	 * Set by subclasses before showImage is called; showImage draws into it and resizes it.
	 */
	protected ImageView imageView;
	/**
	 * Colon-split body of the last system message accepted by isSpeci, e.g. "@$*$@:1:Tom:@$*$@"
	 * becomes {"@$*$@","1","Tom","@$*$@"}; the dialogs and reply methods index into it.
	 */
	private String[] msgBodys;
	private String ruuid = "";  // receive的用户UUID
	private String suuid = "";  // send的用户UUID
	// 传输进度条
	protected int mProgressCount = 0;
	// 定义新的Bitmap数据
	protected Bitmap newBitmap = null;

	/**
	 * Created in onCreate and cancelled in onDestroy, so checks stop once the activity is gone.
	 */
	private Timer mTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 定义超时处理
		mTimer = new Timer();
		// Runs on the Timer's own thread rather than the UI thread, so timeHandle overrides must
		// post any view or toast work, for example through toastOnUiThread.
		TimerTask task = new TimerTask() {
			public void run() {
				try {
					// 每隔5秒去检测一次网络状态
					if (context != null) {
						// 判断网络状态
						timeHandle(Utils.checkNetInfo(context));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// First check after one second, then every five seconds.
		mTimer.schedule(task, 1000, 5000);

		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		super.onDestroy();
	}

	/**
	 * 用来处理超时的情况
	 * */
	protected void timeHandle(boolean isNetWork) {

	}

	/**
	 * 描述：
	 * 
	 * 系统消息处理
	 * 
	 * */

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than 1 and 2 fall through to this plain builder, which yields an empty dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		switch (id) {
		case 1:
			// Request dialog: shows the requester from msgBodys[1], but the replies it sends carry
			// msgBodys[2].
			dialog = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage(msgBodys[1] + "请求加您为好友")
					.setPositiveButton("同意",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SendAccept();
								}
							})
					.setNegativeButton("拒绝",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									SendRefuse();
								}
							});
			break;
		case 2:
			// For a reply built by SendAccept, msgBodys[1] is "1"; SendRefuse sends "0", which
			// takes the else branch.
			if (msgBodys[1].equals("1")) {
				dialog = new AlertDialog.Builder(this).setTitle("提示")
						.setMessage(msgBodys[2] + "已成为您的好友")
						.setPositiveButton("确定", null);
			} else {
				dialog = new AlertDialog.Builder(this).setTitle("提示")
						.setMessage(msgBodys[2] + "好友请求被拒绝")
						.setPositiveButton("确定", null);
			}
			break;

		default:
			break;
		}
		return dialog.create();
	}

	/**
	 * 描述
	 * 
	 * 发送同意请求
	 * 
	 * */

	protected void SendAccept() {

		// Builds "@$*$@:1:<name>:@$*$@", which splits into exactly four parts, so the receiving
		// side's isSpeci accepts it and its systemMsg shows dialog 2.
		String acceptContent = "@$*$@:1:" + msgBodys[2] + ":@$*$@";
		new SendSystemMsgTask(acceptContent, ruuid).execute();
		// Accepting also records the friendship on the server; refusing only sends the message.
		new MyAddTask().execute();

	}

	/**
	 * 描述
	 * 
	 * 发送拒绝请求
	 * 
	 * */

	protected void SendRefuse() {

		String refuseContent = "@$*$@:0:" + msgBodys[2] + ":@$*$@";
		new SendSystemMsgTask(refuseContent, ruuid).execute();
	}

	/**
	 * 描述
	 * 
	 * 处理系统消息
	 * 
	 * */
	protected void decodeMsg(final String readMessage) {

		// systemMsg runs only after isSpeci has refreshed msgBodys and the IDs, so the dialogs
		// never read the fields of an earlier message.
		if (isSpeci(readMessage)) {

			systemMsg();
		}
	}

	protected void sendFlag(String from, String packetId) {

	}

	/**
	 * 描述
	 * 
	 * 处理系统消息
	 * 
	 * */
	protected void systemMsg() {
		// A body whose first part ends with "$@*@$" selects the request dialog. A reply's first
		// part is "@$*$@", so it selects dialog 2.
		if (msgBodys[0].endsWith("$@*@$")) {
			// removeDialog discards the cached dialog so that onCreateDialog rebuilds it with the
			// current msgBodys text.
			removeDialog(1); // 每条推送显示自己的名字
			showDialog(1);
		} else {
			removeDialog(2); // 每条推送显示自己的名字
			showDialog(2);
		}

	}

	/**
	 * 描述
	 * 
	 * 判断是否有系统消息
	 * 
	 * */
	protected boolean isSpeci(String readMessage) {

		boolean result = false;
		try {

			JSONObject jsonObject = new JSONObject(readMessage);
			String contentString = jsonObject.getString("msg");
			// Both markers must follow a colon, and the body must split into exactly four parts;
			// otherwise the message is ignored and the fields keep their old values.
			if (contentString.endsWith(":$@*@$") || contentString.endsWith(":@$*$@")) {

				if (contentString.split(":").length == 4) {

					// Only a system message sets the IDs that its dialog's reply tasks use.
					ruuid = jsonObject.getString("ruuid"); // 接受者UUID
					suuid = jsonObject.getString("suuid"); // 发送者UUID
					msgBodys = contentString.split(":");
					result = true;
				}
			}

		} catch (JSONException e) {

			// Malformed JSON or a missing key returns false. If "ruuid" was read before the
			// failure, it has already been overwritten.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 描述<br>
	 * 
	 * 将字符串转化为List集合联系人<br>
	 * 
	 * 
	 * */
	protected List<ContactsPeople> createFriendList(String jsonData) {

		List<ContactsPeople> listCPeoples = new ArrayList<ContactsPeople>();

		// An empty string returns an empty list without parsing.
		if (!jsonData.equals("")) {

			JSONArray jsonArray;
			try {

				jsonArray = new JSONArray(jsonData);
				List<ContactsPeople> listYK = new ArrayList<ContactsPeople>();
				List<ContactsPeople> liston = new ArrayList<ContactsPeople>();
				List<ContactsPeople> listDown = new ArrayList<ContactsPeople>();

				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObj = jsonArray.getJSONObject(i);
					ContactsPeople contactsPeople = new ContactsPeople();

					// The cast expects a string "username"; any other type throws
					// ClassCastException, which the JSONException handler does not catch.
					String strName = (String) jsonObj.get("username");

					// 用户名
					contactsPeople.setUserName(strName);
					// 用户真实姓名
					contactsPeople.setRealName(jsonObj.getString("usernick"));
					// 用户的图像
					contactsPeople.setCoding(jsonObj.getString("userpic"));
					// 用户是否在线
					contactsPeople.setStateOnLine("1");
					// 用户未读消息条数
					contactsPeople.setNoReadMsgCount("0");

					// Contacts whose real name contains "艺控" always go to the head of the result.
					// Each one is inserted at index 0 here and again below, so the two reversals
					// cancel out. They end up in their input order, followed by offline contacts
					// and then online ones.
					if (contactsPeople.getRealName().contains("艺控")) {
						listYK.add(0, contactsPeople);
					} else if (contactsPeople.getStateOnLine().equals("0")) {
						listDown.add(contactsPeople);
					} else {
						liston.add(contactsPeople);
					}
				}

				// Results are appended only after the loop, so a JSON error on any element returns
				// an empty list.
				for (ContactsPeople contactsPeople : listDown) {

					listCPeoples.add(contactsPeople);
				}

				for (ContactsPeople contactsPeople : liston) {

					listCPeoples.add(contactsPeople);
				}

				for (ContactsPeople contactsPeople : listYK) {

					listCPeoples.add(0, contactsPeople);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		return listCPeoples;
	}

	/**
	 * 1.描述<br>
	 * 
	 * 创建文件夹
	 * 
	 * */
	protected void createDir(String dirPath) {

		// Does nothing when external storage is not mounted; mkdirs also creates missing parents.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	/**
	 * 1.描述<br>
	 * 
	 * 根据联系人的RealName来过滤返回好友联系人列表<br>
	 * 
	 * key - 要过滤的关键字<br>
	 * 
	 * listContactsPeoples-原始好友联系人列表<br>
	 * 
	 * 
	 * @return 返回过滤后的联系人列表<br>
	 * 
	 * */
	protected List<ContactsPeople> filterFriendFromNick(String key,
			List<ContactsPeople> listContactsPeoples) {

		List<ContactsPeople> listFriend = new ArrayList<ContactsPeople>();

		try {

			// An empty key returns the same list object that was passed in, not a copy.
			if (key.equals("")) {
				listFriend = listContactsPeoples;
			} else {
				for (ContactsPeople contactsPeople : listContactsPeoples) {
					// The match is case-insensitive: key "LI" matches "Li Ming". An exception such
					// as a null real name is caught and returns the matches found so far.
					if (contactsPeople.getRealName().toLowerCase()
							.contains(key.toLowerCase())) {
						listFriend.add(contactsPeople);
					}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return listFriend;
	}

	/** Toast只能在主线程显示：后台任务用它提示 */
	protected void toastOnUiThread(final String text) {
		// Safe to call from background tasks; the toast itself is built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MessageActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void saveImageToPhoto(Context context, Bitmap bmp) {

		// 首先保存图片
		ContentResolver cr = context.getContentResolver();

		// The current time in milliseconds serves as the image title.
		String photoName = String.valueOf(System.currentTimeMillis());
		MediaStore.Images.Media.insertImage(cr, bmp, photoName, "");

		// 最后通知图库更新（MEDIA_MOUNTED 只有系统能发）
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + Environment.getExternalStorageDirectory())));
	}

	// 按下按键
	protected boolean keyDownHandle(int keyCode, KeyEvent event) {

		PackageManager pm = getPackageManager();
		// Resolves the current home-screen activity; it is used only for the back key.
		ResolveInfo homeInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back opens the home activity in a new task and returns true to consume the key;
			// every other key goes to the default handling.
			ActivityInfo ai = homeInfo.activityInfo;
			Intent startIntent = new Intent(Intent.ACTION_MAIN);
			startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
			startActivitySafely(startIntent);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 描述
	 * 
	 * 通过Socket下载文件
	 * 
	 * */
	protected int downloadFile(String fileName, String dirPath) {

		// Returns 0 on success or when the file already exists locally, and -1 otherwise.
		int result = -1;
		Socket socket = null;
		File file = null;
		FileOutputStream os = null;
		try {
			socket = new Socket();
			SocketAddress socketAddress = new InetSocketAddress(
					Constant.STATION_ADDRESS, Constant.STATION_PORT);
			try {
				socket.connect(socketAddress, Constant.TIMEOUT);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				result = -1;
			} catch (IOException e) {
				result = -1;
				e.printStackTrace();
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("dohandle", "downfile");
			jsonObject.put("filename", fileName);

			String send = jsonObject.toString();

			// The request is one serialized String; the reply is a String header followed by
			// byte-array chunks.
			ObjectOutputStream oos = new ObjectOutputStream(socket
					.getOutputStream());
			oos.writeObject(send);
			oos.flush();

			ObjectInputStream ois = openObjectInput(socket
					.getInputStream());
			String strBuffer = (String) ois.readObject();

			JSONObject jsonObject2 = new JSONObject(strBuffer);
			// The header's "errcode" and "filesize" are read as strings; any other errcode leaves
			// the result at -1.
			if (((String) jsonObject2.get("errcode")).equals("0")) {
				// 没有错误信息
				file = new File(dirPath, new File(fileName).getName()); // 只写在本目录下
				int count = Integer.parseInt((String) jsonObject2
						.get("filesize"));

				createDir(dirPath);

				if (!file.exists()) {

					// 需要去下载
					file.createNewFile();
					byte[] buffer = null;
					os = new FileOutputStream(file);
					int curCount = 0;
					// Reads chunks until their total reaches filesize. A filesize of 0 skips the
					// loop, so the division below never sees zero.
					while (curCount < count) {
						buffer = (byte[]) ois.readObject();
						if (buffer.length > 0) {
							os.write(buffer, 0, buffer.length);
						}
						curCount += buffer.length;
						// The long multiply keeps curCount*100 from overflowing int on files over
						// about 21 MB; 1000 of 2500 bytes gives 40.
						mProgressCount = (int) (curCount * 100L / count);
					}
					os.flush();
					os.close();
					ois.close();
					result = 0;
				} else {
					// 如果文件就在本地存在，直接读取文件
					result = 0;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			if (os != null && result != 0) { // 下载中断：删掉不完整的文件，下次重新下载
				FileUtils.closeQuietly(os);
				file.delete();
			}
		}

		try {

			// The socket is closed on every path, including success, a found local file and
			// failure.
			socket.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 描述
	 * 
	 * 创建只接受字符串和字节数组的对象输入流
	 * 
	 * */
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		// Only String and byte[] ("[B") may be deserialized; any other class or proxy in the
		// stream ends the read with InvalidClassException.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!"[B".equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in stream");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in stream");
			}
		};
	}

	protected void startActivitySafely(Intent intent) {
		// NEW_TASK lets the intent start outside the current task. A missing target or denied
		// permission is only logged.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 描述
	 * 
	 * 在视图上显示大图
	 * 
	 * */
	protected void showImage(String filePath) {

		try {
			// 获取屏幕宽度
			int dw = getWindowManager().getDefaultDisplay().getWidth();

			// 获取屏幕的高度
			int dh = getWindowManager().getDefaultDisplay().getHeight();

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first read is meant to fill only opts.outWidth and outHeight; the scale ratios
			// below come from them.
			opts.inJustDecodeBounds = true;

			Bitmap bitmap = null;
			bitmap = ImageUtil.readBitmapAutoSize(filePath, opts);

			// 计算缩放比例
			int wRatio = (int) Math.ceil(opts.outWidth / (float) dw);
			// Example: a 3000x4000 image on a 1080x1920 screen gives wRatio 3 and hRatio 3, so
			// inSampleSize is 3. When both ratios are 1 or less, the sample size keeps its
			// default.
			int hRatio = (int) Math.ceil(opts.outHeight / (float) dh);

			// 如果宽度或者高度的缩放比大于1，那么则采用较大的缩放比例
			if (wRatio > 1 || hRatio > 1) {
				if (hRatio > wRatio) {
					opts.inSampleSize = hRatio;
				} else {
					opts.inSampleSize = wRatio;
				}
			}

			opts.inJustDecodeBounds = false;

			/**
			 * 描述： 每次在加载图片前先进行图片的旋转度的测试调整
			 * 
			 * */

			int rotateDegree = ImageUtil.getRotateImage(filePath);

			bitmap = ImageUtil.readBitmapAutoSize(filePath, opts);

			// 如果图片的宽度大于高度，那么将需要旋转90度
			if (bitmap.getWidth() > bitmap.getHeight()) {
				rotateDegree = 90;
			}

			newBitmap = ImageUtil.rotateBitmapByDegree(bitmap, rotateDegree);
			imageView.setImageBitmap(newBitmap);

			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			// The view takes the screen size less 4 pixels, and CENTER_INSIDE fits the bitmap
			// within it.
			params.width = dw - 4;
			params.height = dh - 4;

			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Records the friendship on the server, with suuid as userId and ruuid as newUseId, behind a
	 * modal progress dialog. The progress dialog is shown in onPreExecute and dismissed in
	 * onPostExecute, both on the UI thread.
	 */
	class MyAddTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MessageActivity.this);
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在添加好友....");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			try {

				Map<String, String> tParams = new HashMap<String, String>();
				tParams.put("method", "getAddAndDelectFriend");
				tParams.put("userId", suuid);
				tParams.put("newUseId", ruuid);
				tParams.put("type", "ADDFriend");

				HttpUtil.httpPost(Constant.BASE_URL, tParams);

			} catch (Exception e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null || progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Posts the reply message, with ruuid as userId and suuid as ruserId. It reads the activity's
	 * fields when doInBackground runs, so a later isSpeci call can change them.
	 */
	class SendSystemMsgTask extends AsyncTask<Void, Void, Void> {

		private String msgContent;
		private String userId;

		public SendSystemMsgTask(String msgContent, String userId) {
			super();
			this.msgContent = msgContent;
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				Map<String, String> textParams = new HashMap<String, String>();

				textParams.put("method", "sendIMMSg");
				textParams.put("userId", ruuid);
				textParams.put("message", msgContent);
				textParams.put("ruserId", suuid);

				HttpUtil.httpPost(Constant.BASE_URL, textParams);

			} catch (Exception e) {
				e.printStackTrace();

			}
			return null;
		}
	}
}
