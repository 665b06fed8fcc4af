/*
 * Static, process-wide state shared by the app's screens: server endpoints, storage paths, the
 * signed-in user, chat partner details, sockets, and the handlers and contexts of live activities.
 * Any class can read or overwrite these fields at any time, so their values are only as current as
 * the last writer left them.
 */
package com.obdelia.customerservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.obdelia.customerservice.bean.ChatMsgEntity;

import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constant {

	// 服务器接口地址
	public static String BASE_ROOT = "http://203.0.113.1:8080/aerial/";
	/**
	 * Built once from BASE_ROOT when the class loads, so a later change to BASE_ROOT does not
	 * update it; AboutActivity posts its version check to this URL.
	 */
	public static String BASE_URL = BASE_ROOT + "cell.action";

	/**
	 * Holds an Activity reference for as long as the process lives unless something clears it.
	 */
	public static Activity contActivity;

	// 数据资料储存路径
	public static final String MA_ROOT = Environment
			.getExternalStorageDirectory().getPath() + "/aerial/";


	/**
	 * Both folders sit under MA_ROOT, which is resolved from external storage when the class
	 * loads.
	 */
	public static final String photoPath = MA_ROOT + "PPOPHOTO/";
	public static final String recordPath = MA_ROOT + "PPORECORD/";

	// 用户名
	public static String userName = "";
	// 密码
	public static String password = "";
	// 用户ID
	public static String userId = "";
	// 回答ID
	public static String answerId = "";

	/**
	 * Other code posts to these handlers to reach a screen; they stay null until that screen
	 * assigns them.
	 */
	public static Handler handler = null;
	public static Handler handlerOnline = null;

	// 用户真实姓名
	public static String RealName = "";

	// 登录的socket
	public static Socket Login_S = null;

	// 通讯的socket
	public static Socket Chat_S = null;

	// 用户是否登录，一直连着通讯的socket
	public static boolean LoginFlag = false;

	// 通讯服务器地址和端口
	public static String STATION_ADDRESS = "203.0.113.1";
	/**
	 * Paired with STATION_ADDRESS to open the chat socket; TIMEOUT below is in milliseconds, so
	 * 30000 is 30 seconds.
	 */
	public static int STATION_PORT = 5469;

	// Socket连接超时的时长
	public static int TIMEOUT = 30000;

	// 和我聊天的用户的用户名
	public static String ToUserName = "";

	// 和我聊天的用户的呢称
	public static String ToUserNick = "";

	// 与用户聊天的头像
	public static String ToUserPic = "mr";

	// 我用户的头像
	public static String UserPic = "mr";

	// 我的好友列表
	public static List<String> FriendList = null;

	// 好友的昵称列表
	public static List<String> FriendNickList = null;

	// 用户设备的ID
	public static String mUserUUID = "";

	// 其他问题页面的上下文
	public static Context OtherQuestionActivityContext = null;

	// 专家站页面的上下文
	public static Context MasterStationActivityContext = null;

	// 专家站页面的handler
	public static Handler MasterStationActivityHandler = null;

	// 专家站页面的类名
	public static String MasterStationActivityClassName = "";

	// 聊天页面的上下文
	public static Context ChattingActivityContext = null;

	// 聊天页面的handler
	public static Handler ChattingActivityHandler = null;

	// 聊天页面的类名
	public static String ChattingActivityName = "";

	// 是否显示历史记录
	public static int DisplayHistoryFlag = 0;

	/**
	 * Plain boolean flags with no synchronisation, so readers on other threads may not see an
	 * update at once.
	 */
	public static boolean fNotification = false; // 是否处于通知栏显示当前信息
	public static boolean fIsScreenOffFlag = false; // 息屏时是否收到信息

	/**
	 * AboutActivity cancels this with AlarmManager before exiting the app, so whatever schedules
	 * the alarm must store its PendingIntent here.
	 */
	public static PendingIntent pi = null;

	/**
	 * 用于缓存当前和其他人交谈内容的Map，每个key对应一个消息列表
	 */
	public static Map<String, List<ChatMsgEntity>> entityMap = new HashMap<String, List<ChatMsgEntity>>();

	/**
	 * 自动注销app时间默认值 2分钟
	 */
	public static long mWaitTime = 120000;
}
