package com.obdelia.customerservice.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.ContactPeopleAdapter;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.bean.ContactsPeople;
import com.obdelia.customerservice.service.MasterStationHeartBeatService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 股东大汇：登录通讯服务器，显示好友列表，处理好友请求和新消息提示
 */
public class MasterStationActivity extends MessageBaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public static final int MSG_EXIT = 1;
	public static final int MSG_LOGIN_AGAIN = 13;
	public static final int MSG_NEW_CHAT = 101;
	public static final int MSG_ADD_FRIEND = 102;
	public static final int MSG_NEW_MESSAGE = 104;
	public static final int MSG_FRIEND_ACCEPTED = 105;

	// 重新登录时是否提示声音
	public static boolean mLoginAgainSound = true;
	// 收到的好友请求是否已显示
	public static boolean isGetAddFriendRequest = true;
	// 本页面是否在前台
	public static boolean is_current_activity = false;
	// 收到消息时是否提示声音
	public static boolean isSound = false;
	// 最近一次收到的好友请求（原始JSON）
	public static String strAddFriendMsg = "";

	private ListView listView;
	private Button btnAddNewpeople;
	private ContactPeopleAdapter adapter;
	private List<ContactsPeople> listCPeoples = new ArrayList<ContactsPeople>();
	private Intent heartBeatIntent;
	private boolean logining = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_masterstation);

		Constant.MasterStationActivityContext = this;
		Constant.MasterStationActivityClassName = getLocalClassName();
		Constant.MasterStationActivityHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					handle(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		listView = (ListView) findViewById(R.id.ab_main_listviewId);
		btnAddNewpeople = (Button) findViewById(R.id.ab_main_btnAddNewpepleId);
		adapter = new ContactPeopleAdapter(this, listCPeoples);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		btnAddNewpeople.setOnClickListener(this);

		new LoginTask("login").execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		is_current_activity = true;
		// 不在本页时收到的好友请求，回到本页再显示
		if (!isGetAddFriendRequest && !strAddFriendMsg.equals("")) {
			Constant.MasterStationActivityHandler.obtainMessage(MSG_ADD_FRIEND, strAddFriendMsg).sendToTarget();
		}
	}

	@Override
	protected void onPause() {
		is_current_activity = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (heartBeatIntent != null) {
			stopService(heartBeatIntent);
		}
		super.onDestroy();
	}

	@Override
	protected void timeHandle(boolean isNetWork) {
		// 断线后有网络时重新登录
		if (isNetWork && Constant.Login_S == null && heartBeatIntent != null && !logining) {
			Constant.MasterStationActivityHandler.obtainMessage(MSG_LOGIN_AGAIN, "").sendToTarget();
		}
		super.timeHandle(isNetWork);
	}

	private void handle(Message msg) throws Exception {
		switch (msg.what) {
		case MSG_EXIT:
			new AlertDialog.Builder(this).setTitle("提示").setMessage((String) msg.obj)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							MyApplication.getInstance().exit();
						}
					}).create().show();
			break;
		case MSG_LOGIN_AGAIN:
			// 被踢下线（LoginFlag为false）后不再重新登录
			if (!logining && Constant.LoginFlag) {
				if (mLoginAgainSound) {
					sound("重新登录");
				}
				new LoginTask("login").execute();
			}
			break;
		case MSG_NEW_CHAT:
			for (ContactsPeople people : listCPeoples) {
				if (people.getUserName().equals(msg.obj)) {
					people.setNoReadMsgCount(String.valueOf(Integer.parseInt(people.getNoReadMsgCount()) + 1));
				}
			}
			adapter.notifyDataSetChanged();
			if (isSound) {
				sound("有新消息");
			}
			break;
		case MSG_ADD_FRIEND:
			isGetAddFriendRequest = true;
			final String requester = new JSONObject((String) msg.obj).getString("src_username");
			new AlertDialog.Builder(this).setTitle("提示").setMessage(requester + "请求加您为好友")
					.setPositiveButton("同意", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new AcceptFriendTask(requester).execute();
						}
					}).setNegativeButton("拒绝", null).create().show();
			break;
		case MSG_NEW_MESSAGE:
			sound((String) msg.obj);
			break;
		case MSG_FRIEND_ACCEPTED:
			Toast.makeText(this, msg.obj + "已成为您的好友", Toast.LENGTH_LONG).show();
			new LoginTask("friendlist").execute();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactsPeople friend = adapter.getItem(position);
		// 有未读消息时只取未读消息，否则显示聊天记录
		Constant.DisplayHistoryFlag = friend.getNoReadMsgCount().equals("0") ? 1 : 0;
		friend.setNoReadMsgCount("0");
		adapter.notifyDataSetChanged();
		Constant.ToUserName = friend.getUserName();
		Constant.ToUserNick = friend.getRealName();
		Constant.ToUserPic = friend.getCoding();
		Intent intent = new Intent(this, ChattingActivity.class);
		intent.putExtra("friend", friend);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, FindContactsPeopleActivity.class);
		intent.putExtra("username", Constant.userName);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyDownHandle(keyCode, event);
	}

	private static ObjectInputStream openStringInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * 向通讯服务器发一条消息并读回一条应答，连接保持打开
	 */
	private static String request(Socket s, JSONObject jsonObject) throws Exception {
		s.connect(new InetSocketAddress(Constant.STATION_ADDRESS, Constant.STATION_PORT), Constant.TIMEOUT);
		ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
		oos.writeObject(jsonObject.toString());
		oos.flush();
		return (String) openStringInput(s.getInputStream()).readObject();
	}

	/**
	 * login：登录并把连接留作Constant.Login_S；friendlist：只取好友列表
	 */
	class LoginTask extends AsyncTask<Void, Void, String> {
		private String dohandle;
		private Socket socket = new Socket();

		LoginTask(String dohandle) {
			this.dohandle = dohandle;
		}

		@Override
		protected void onPreExecute() {
			logining = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			String friends = null;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("dohandle", dohandle);
				jsonObject.put("src_user", Constant.userName);
				JSONObject reply = new JSONObject(request(socket, jsonObject));
				if (reply.getString("errcode").equals("0")) {
					friends = reply.getString("friends");
					if (dohandle.equals("login")) {
						// 登录的连接留下来接收推送
						Constant.Login_S = socket;
						Constant.LoginFlag = true;
						return friends;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return friends;
		}

		@Override
		protected void onPostExecute(String friends) {
			logining = false;
			if (friends == null) {
				Toast.makeText(context, "连接服务器失败", Toast.LENGTH_LONG).show();
				return;
			}
			listCPeoples.clear();
			listCPeoples.addAll(createFriendList(friends));
			adapter.notifyDataSetChanged();
			Constant.FriendList = new ArrayList<String>();
			Constant.FriendNickList = new ArrayList<String>();
			for (ContactsPeople people : listCPeoples) {
				Constant.FriendList.add(people.getUserName());
				Constant.FriendNickList.add(people.getRealName());
			}
			if (dohandle.equals("login") && heartBeatIntent == null) {
				heartBeatIntent = new Intent(context, MasterStationHeartBeatService.class);
				startService(heartBeatIntent);
			}
		}
	}

	/**
	 * 同意好友请求：通知服务器，请求方会收到addfriend_2
	 */
	class AcceptFriendTask extends AsyncTask<Void, Void, Void> {
		private String requester;

		AcceptFriendTask(String requester) {
			this.requester = requester;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Socket socket = new Socket();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("dohandle", "addfriend_2");
				jsonObject.put("src_username", Constant.userName);
				jsonObject.put("dst_username", requester);
				request(socket, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			new LoginTask("friendlist").execute();
		}
	}
}
