/*
 * Lists users the server returns for the user name passed in the "username" extra, and lets the
 * user send one of them a friend request. onCreate binds the views and starts MyTask, which sends
 * "findnotfriend" and either creates the adapter or appends to it; footer refreshes can run MyTask
 * again. Tapping a row records that user's name and real name. MyQurenAddTask then shows a
 * progress dialog and opens the confirmation dialog, and confirming starts SendMsgTask, which
 * sends "addfriend" and closes the page once the server answers. The search button instead passes
 * the typed keyword to ContactsPeopleActivity.
 */
package com.obdelia.customerservice.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.FindContactsPeopleAdapter;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.bean.ContactsPeople;
import com.obdelia.customerservice.view.RefreshListView;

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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询好友信息
 */
public class FindContactsPeopleActivity extends MessageActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, RefreshListView.OnRefreshFooterListener {

	protected EditText editNeiRongId;
	private LinearLayout fincontactId;
	private TextView tv_about;
	private Button btnSelectId;
	private LinearLayout ll_return_container;
	/**
	 * Static, so it is shared by every instance of this page. Each MyTask result replaces it with
	 * a new list built from the server reply.
	 */
	public static List<ContactsPeople> listCPeoples = new ArrayList<ContactsPeople>();
	private RefreshListView listView;
	private FindContactsPeopleAdapter adapter;
	/**
	 * User name of the tapped row. SendMsgTask receives it when the user confirms, and cancelling
	 * resets it to "".
	 */
	private String newUseId = "";
	private String username = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findcontactspeople);

		Constant.contActivity = this;
		MyApplication.getInstance().addActivity(this);
		
		//获取传入的username
		username = getIntent().getStringExtra("username");

		init();

		// The first load runs while state is still true, so it shows a progress dialog.
		new MyTask().execute();
	}

	private void init() {
		context = this;
		editNeiRongId = (EditText) findViewById(R.id.editNeiRongId);
		fincontactId = (LinearLayout) findViewById(R.id.fincontactId);
		tv_about = (TextView) findViewById(R.id.tv_about);
		btnSelectId = (Button) findViewById(R.id.btnSelectId);
		ll_return_container = (LinearLayout) findViewById(R.id.ll_return_container);
		listView = (RefreshListView) findViewById(R.id.findListviewId);
		
		ll_return_container.setOnClickListener(this);
		btnSelectId.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshFooterListener(this);
	}

	/**
	 * totalCount is compared with the adapter's item count in onRefreshFooter to decide whether
	 * more loading is needed.
	 */
	private int totalCount = 0;
	/**
	 * state stays true only until the first footer refresh; after that, MyTask loads without a
	 * progress dialog.
	 */
	private boolean state = true;
	/**
	 * state_add makes the "all data loaded" toast appear only once.
	 */
	private boolean state_add = true;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.findListviewId:
			//记录点击的用户名和昵称
			newUseId = adapter.getItem(position).getUserName();
			newUserName = adapter.getItem(position).getRealName();
			
			//交友
			new MyQurenAddTask().execute();
			break;

		default:
			break;
		}
	}

	/**
	 * 打开只接受字符串对象的输入流
	 */
	private static ObjectInputStream openStringInput(InputStream in) throws IOException {
		// Same String-only stream as in the other activities. Any non-String class or proxy in the
		// reply raises InvalidClassException, which the callers catch as an IOException.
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
	 * Hides the keyboard twice: first for whichever view currently has focus, if any, then for the
	 * edit field's window. This covers the case where focus has already left the field.
	 */
	private void HideKeyboard() {
		// 清除EditText的焦点
		editNeiRongId.clearFocus();
		// 得到一个InputMethod的输入管理器
		InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

		// 隐藏当前焦点所在窗口的键盘
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// 播入的flag为0，表示不强制隐藏键盘
		manager.hideSoftInputFromWindow(editNeiRongId.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return_container:
			//结束这个activity
			finish();
			break;
		// 底部菜单
		case R.id.tv_about://about
			Intent intent2 = new Intent(context, AboutActivity.class);
			startActivity(intent2);
			break;
		//点击查询
		case R.id.btnSelectId:
			// Only empty text gets the toast. Text made only of spaces passes and is sent as the
			// keyword.
			String keyString = editNeiRongId.getText().toString();
			if(keyString.equals("")){
				Toast.makeText(this, "请输入查找昵称", Toast.LENGTH_LONG).show();
			}else{
				//隐藏键盘
				HideKeyboard();
				Intent intent3 = new Intent(context, ContactsPeopleActivity.class);
				//将关键字传到下一个页面
				intent3.putExtra("keyString", keyString);
				startActivity(intent3);
			}
			
			break;
		
		default:
			break;
		}
	}

	/**
	 * 确认交友对话框
	 * @param message
	 */
	protected void dialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);

		builder.setTitle("提示");

		// newUseId is read at the moment of confirming and passed to the task. Cancelling clears
		// both the user name and the display name.
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//发起请求
				new SendMsgTask(newUseId).execute();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				newUseId = "";
				newUserName = "";
			}
		});

		builder.create().show();
	}

	@Override
	public void onRefreshFooter(RefreshListView listView) {
		// Any footer refresh turns off the progress dialog for all later MyTask runs.
		state = false;
		// If the adapter already holds at least totalCount items, the footer is hidden and the
		// toast is shown once. Otherwise another MyTask appends more rows.
		if (adapter.getCount() >= totalCount) {
			listView.setFooterViewVisibility(false);
			if (state_add) {
				state_add = false;
				Toast.makeText(this, "数据加载完毕", Toast.LENGTH_LONG).show();
			}
		} else {
			new MyTask().execute();
			listView.setFooterViewVisibility(true);
		}
	}

	/**
	 * 得到推荐好友列表,并且到集合中赋值显示
	 * @Title: MyTask
	 */
	class MyTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog progressDialog = null;
		private String friends = "";

		/**
		 * Sends dohandle "findnotfriend" with the given user name and returns the server's String
		 * reply unparsed. It returns "" on a connect timeout or on any caught exception.
		 */
		public String findNotFriend(String src_username) {
			Socket s = null;
			ObjectOutputStream oos = null;
			ObjectInputStream ois = null;
			String ret = "";

			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();

				jsonObject.put("dohandle", "findnotfriend");
				jsonObject.put("src_username", src_username);

				s = new Socket();
				try {
					SocketAddress remoteAddress = new InetSocketAddress(Constant.STATION_ADDRESS,
							Constant.STATION_PORT);

					s.connect(remoteAddress, Constant.TIMEOUT);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					try {
						//关闭连接
						s.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// On a timeout the socket is closed and "" is returned at once, skipping the
					// request entirely.
					return ret;
				}

				oos = new ObjectOutputStream(s.getOutputStream());
				oos.writeObject(jsonObject.toString());

				ois = openStringInput(s.getInputStream());
				ret = (String) ois.readObject();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			
			// Reached after a successful read and after every caught failure alike, so the socket
			// is closed on both paths.
			try {
				//关闭连接
				s.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			return ret;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is created only while state is true, which matches the check in
			// onPostExecute.
			if (state) {
				// 初始化进度条显示
				progressDialog = new ProgressDialog(FindContactsPeopleActivity.this);
				// 标题和信息
				progressDialog.setTitle("提示");
				progressDialog.setMessage("正在加载数据....");
				// 设置点击对话框外部不消失
				progressDialog.setCanceledOnTouchOutside(false);
				// 显示对话框
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// friends stays "" when the request throws; onPostExecute says so and builds an
				// empty list from it.
				friends = findNotFriend(username);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (state) {
				if (progressDialog != null || progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			fincontactId.setVisibility(View.VISIBLE);
			// An empty reply only adds a toast. Execution continues, and the list is still built
			// from the empty string.
			if (TextUtils.isEmpty(friends)) { // 没有收到服务器的应答
				Toast.makeText(FindContactsPeopleActivity.this, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
			}
			
			//将得到的推荐好友列表转成集合
			listCPeoples = createFriendList(friends);

			// The first result creates the adapter and shows the loading footer. Later results are
			// added with addList instead of replacing the rows.
			if (adapter == null) {
				adapter = new FindContactsPeopleAdapter(FindContactsPeopleActivity.this, listCPeoples);
				listView.setAdapter(adapter);
				// 显示列表底部加载视图
				listView.setFooterViewVisibility(true);
			} else {
				adapter.addList(listCPeoples);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Real name of the tapped row, shown in the confirmation prompt. Cancelling the dialog resets
	 * it to "".
	 */
	private String newUserName = "";

	/**
	 * 交友请求
	 * @Title: SendMsgTask
	 */
	class SendMsgTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog = null;
		/**
		 * Set in doInBackground to whether the server sent a non-empty reply. That same value is
		 * returned to onPostExecute.
		 */
		private Boolean state;
		private String newUserID;

		/**
		 * Takes the target user name when the task is created, so later changes to newUseId do not
		 * affect this request.
		 */
		public SendMsgTask(String newUserID) {
			this.newUserID = newUserID;
		}

		/**
		 * Sends dohandle "addfriend" with the sender and target user names and returns the reply
		 * String. It returns "" if the connection times out or any caught exception occurs.
		 */
		public String addFriend(String src_username, String dst_username) {
			Socket s = null;
			ObjectOutputStream oos = null;
			ObjectInputStream ois = null;
			String ret = "";

			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();

				jsonObject.put("dohandle", "addfriend");
				jsonObject.put("src_username", src_username);
				jsonObject.put("dst_username", dst_username);

				s = new Socket();
				try {
					SocketAddress remoteAddress = new InetSocketAddress(Constant.STATION_ADDRESS,
							Constant.STATION_PORT);

					s.connect(remoteAddress, Constant.TIMEOUT);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					try {
						//关闭连接
						s.close();
					} catch (Exception e1) {
						return ret;
					}
					return ret;
				}

				oos = new ObjectOutputStream(s.getOutputStream());
				oos.writeObject(jsonObject.toString());

				ois = openStringInput(s.getInputStream());
				ret = (String) ois.readObject();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			
			try {
				//关闭连接
				s.close();
			} catch (Exception e1) {
			}

			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// 初始化进度条显示
			progressDialog = new ProgressDialog(FindContactsPeopleActivity.this);
			// 标题和信息
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在发送请求....");
			// 设置点击对话框外部不消失
			progressDialog.setCanceledOnTouchOutside(false);
			// 显示对话框
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String reply = "";
			try {
				reply = addFriend(Constant.userName, newUserID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only a request the server answered closes the page; addFriend gives "" otherwise.
			state = !TextUtils.isEmpty(reply);

			return state;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null || progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// True means the server answered and the page closes; false shows a network error
			// toast and keeps the page open.
			if (result) {
				FindContactsPeopleActivity.this.finish();
			} else {
				Toast.makeText(FindContactsPeopleActivity.this, "请求发送失败，请检查网络", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * 请求交友
	 * @Title: MyQurenAddTask
	 */
	class MyQurenAddTask extends AsyncTask<Void, Void, String>
	{
		private ProgressDialog progressDialog = null;
		@Override
		protected void onPreExecute() {
			// 初始化进度条
			progressDialog = new ProgressDialog(FindContactsPeopleActivity.this);
			// 标题和信息
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在添加好友....");
			// 设置点击对话框外部不消失
			progressDialog.setCanceledOnTouchOutside(false);
			// 显示对话框
			progressDialog.show();
			super.onPreExecute();
		}


		@Override
		protected String doInBackground(Void... arg0) {
			
			// No background work happens here, so onPostExecute follows right after the progress
			// dialog is shown.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(progressDialog != null || progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			//发起交友请求前的确认对话框
			FindContactsPeopleActivity.this.dialog("确认添加【" + newUserName + "】为好友吗？？");
			
			super.onPostExecute(result);
		}
		
	}

}
