/*
 * Polls the backend over HTTP on a java.util.Timer. Each run posts method=getMsg with the user id,
 * parses the reply into ReturnMsg objects and sends them to Constant.handler as message 200.
 * Requests are skipped while the network is down or OtherQuestionActivity is destroyed. A run
 * counter periodically clears Constant.answerId, which parserReturnJson sets from each non-empty
 * reply.
 */
package com.obdelia.customerservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.activity.OtherQuestionActivity;
import com.obdelia.customerservice.bean.ReturnMsg;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollService extends Service {
	private Timer timer;
	private List<ReturnMsg> msgs = new ArrayList<ReturnMsg>();
	int i = 0;
	int errorCode = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancelling the previous timer on every start keeps only one polling task alive, however
		// many times the service is started.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				String post = "";
				try {
					Map<String, String> textParams = new HashMap<String, String>();
					textParams.put("method", "getMsg");
					textParams.put("userId", Constant.userId);
					i++;
					// True only when i reaches 12. Every twelfth run therefore clears answerId and
					// restarts the count, whether or not a request is made.
					if (i * 5000 == 60000) {
						// 清除answerId
						Constant.answerId = "";
						// 计时器清零
						i = 0;

					}
					if (Utils.checkNetInfo(Constant.OtherQuestionActivityContext)
							&& !OtherQuestionActivity.mIsDestroy) {
						post = HttpUtil.httpPost(Constant.BASE_URL, textParams);
						if (!TextUtils.isEmpty(post)) {
							msgs = parserReturnJson(post);
							if (msgs != null && msgs.size() > 0) {
								Message message = Message.obtain();
								message.what = 200;
								message.obj = msgs;
								Constant.handler.sendMessage(message);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("PollService " + post);
			}

		};
		// The first run comes 1000 ms after scheduling, then one every Constant.mWaitTime ms.
		timer = new Timer();
		// 任务，延迟执行时间，间隔时间
		timer.schedule(task, 1000, Constant.mWaitTime);
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		System.out.println(getClass().getName() + " onDestroy");
	}

	/**
	 * 解析后台服务器返回的JSON
	 * 
	 * @param json
	 * @return
	 */
	private List<ReturnMsg> parserReturnJson(String json) {
		List<ReturnMsg> msgs = null;
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject root = new JSONObject(json);
			// 获取错误码
			JSONObject state = root.getJSONObject("state");
			// errorCode 1, errorCode 0 with a count of 0 or below, and any other errorCode all
			// return null. Only errorCode 0 with a positive count yields a list, and parse errors
			// also give null.
			errorCode = state.getInt("errorCode");
			if (errorCode == 1) {
				return null;
			}
			if (errorCode == 0) {
				JSONObject result = root.getJSONObject("result");
				int count = result.getInt("count");
				if (count == 0) {
					return null;
				}
				if (count > 0) {
					Constant.answerId = result.getString("answerId");
					JSONArray answers = result.getJSONArray("answers");
					msgs = new ArrayList<ReturnMsg>();
					for (int i = 0; i < answers.length(); i++) {
						JSONObject answer = answers.getJSONObject(i);
						ReturnMsg returnMsg = new ReturnMsg(
								answer.getString("msgId"),
								answer.getString("msgContent"));
						// Inserting at index 0 reverses the server order: answers [a, b, c] become
						// the list [c, b, a].
						msgs.add(0, returnMsg);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			msgs = null;
		}
		return msgs;
	}
}
