/*
 * Runs a numbered-menu question-and-answer chat screen: GetQuestionTask posts a getQuestion
 * request and shows the returned questions as one incoming message, and send() turns a single
 * typed digit back into that question's serial number. A digit with a question starts
 * GetAnswerTask, whose answer is appended as another incoming message, while "0" starts
 * GetQuestionTask again with "down" or "up" to change menu level. The maps mapNums and
 * mapContents, plus the level field written by parserQuestionJson, carry the current menu from the
 * question reply to the next send(). A second back-key press within one second runs MyTuichuTask,
 * which posts a loginout request and then exits the application.
 */
package com.obdelia.customerservice.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.OnlineAndOtherChatMsgAdapter;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.bean.ChatMsgEntity;
import com.obdelia.customerservice.bean.Question;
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

/**
 * Builds on MessageActivity, which supplies the context field assigned in init() and the
 * toastOnUiThread, keyDownHandle and timeHandle members used here.
 */
public class OnlineCustomerActivity extends MessageActivity {
	
	private EditText mEditTextContent;
	private ListView mListView;
	private Button mBtChatSend;
	
	private ImageButton mButTypeSelect;

	private OnlineAndOtherChatMsgAdapter mAdapter;
	/**
	 * Backing list of mAdapter; every chat bubble is appended here and then announced with
	 * notifyDataSetChanged, always from the click handler or an onPostExecute, so on the main
	 * thread.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	
	private LinearLayout ll_return_container;
	private ImageView iv_return;	
	private TextView tv_title;
	private TextView tv_about;
	

	/* 存放问题序号 的map 
	 * key： 顺序编号，信息框顺序，
	 * value：问题序号
	 */
	private Map<String, String> mapNums = new HashMap<String, String>();
	
	/* 存放问题内容 的map 
	 * key： 顺序编号，信息框顺序，
	 * value：问题内容
	 */
	private Map<String, String> mapContents = new HashMap<String, String>();
	
	/**
	 * Created with the no-argument constructor, so it handles messages on the thread that built
	 * the activity, which lets timeHandle post title changes as message 100 instead of touching
	 * tv_title directly.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			try {
				// Only what == 100 is handled; its obj must be a String, since it is cast before
				// being set as the title.
				switch (msg.what) {
				case 100:
					MyApplication.getInstance().setTopTitleText(tv_title, (String) msg.obj);
					break;
				
			}
		} catch (Exception e) {
			e .printStackTrace();
		}
		
	}
};

	private String[] msgArray = new String[]{
			"您好！  \n " +
			"我是小艺，很高兴为您服务。请输入问题序号，或直接向我提问\n" +
			"【1】我的账户\n【2】信用卡\n【3】理财产品\n【4】基金投资\n【5】外汇牌价与结构汇\n【6】贵金属行情\n" +
			"【7】融资易贷款\n【8】微信取款\n【9】查询网点及预约\n【0】其他问题","【1】我的账户"
			};
	
	private final int  COUNT = 2;
	
	/** 问题的错误编码  */
	private int qusErrorCode = -1;
	
	/** 提交信息的错误编码  */
	private int errorCode = -1;
	
	/** 用户的级别，回复“0”发送，对应上下级问题 */
	private int level;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onlineservice);
		MyApplication.getInstance().addActivity(this);
		// Keeps the soft keyboard closed when the screen opens, so the chat list is visible first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		init();	
	}

	private void init() {
		context = this;
		
		ll_return_container = (LinearLayout) findViewById(R.id.ll_return_container);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_title = (TextView) findViewById(R.id.tv_title);
		MyApplication.getInstance().setTopTitleText(tv_title, "自动问答");
		tv_about = (TextView) findViewById(R.id.tv_about);
		
		mEditTextContent = (EditText) findViewById(R.id.et_chat_content);
		mEditTextContent.addTextChangedListener(textWatcher);
		
		mButTypeSelect = (ImageButton) findViewById(R.id.ib_type_select);
		
		mBtChatSend = (Button) findViewById(R.id.bt_chat_send);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				// Returns false so the ListView still receives the touch and scrolls, while a tap
				// on the list drops focus from the input and hides the keyboard.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(view != null && view.getWindowToken() != null){
						//去掉EditText的焦点
						mEditTextContent.clearFocus();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return false;
			}
		});
		
		mBtChatSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				/* 防止快速点击，和网络判断 */
				if(Utils.isFastDoubleClick())return;
				
				if(Utils.checkNetInfo(context)){
					send();
				}else{
					Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		initData();
		
		/*问题获取初始化*/
		if(Utils.checkNetInfo(context)){
			// An empty question number makes doInBackground send "up", which requests the starting
			// question list; mAdapter already exists because initData ran just above.
			new GetQuestionTask("").execute();
		}else{
			Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
		}
		
		/*关于*/
		tv_about.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,AboutActivity.class);
				startActivity(intent);
			}
		});
		
	}

	/**给服务器发信息 */
	private void send() {
		// Example with five questions at level 1: mapNums holds keys "1" to "5" plus "0", so size
		// 6; typing "3" is echoed and fetches an answer, typing "7" is rejected by the range check
		// and, with no mapping, sends nothing.
		String contString = mEditTextContent.getText().toString();
		if (contString.length() > 0) {
			// Accepts exactly one digit; any other text clears the field and shows the hint toast.
			if (!(contString.matches("^\\d{1}$"))){
				mEditTextContent.setText("");
				Toast.makeText(context, "请输入问题对应的数字", Toast.LENGTH_SHORT).show();
			}else{
				if(Utils.checkNetInfo(context)){
					/* 问题 号 */
					String questionNum = mapNums.get(contString);
					/* 问题内容 */
					String content = mapContents.get(contString);
					
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setMsgType(false); /*代表发送者*/
					entity.setText("【"+contString+"】"+content);
					
					/*防止输数字超出范围*/
					if(Integer.valueOf(contString) > mapNums.size() -1){
						Toast.makeText(context, "请输入问题对应的数字", Toast.LENGTH_SHORT).show();
					}else{
						mDataArrays.add(entity);
						mAdapter.notifyDataSetChanged();
					}
					
					mEditTextContent.setText("");
					
					// Scrolls to the newest bubble after each send.
					mListView.setSelection(mListView.getCount() - 1);
					
					// Every digit with a question except "0" asks for an answer; "0" reloads the
					// question list instead.
					if(!"0".equals(contString) && questionNum != null){
						/* 获取应答的异步 */
						new GetAnswerTask(questionNum).execute();
					}else if("0".equals(contString)){
						// Level 1 moves down to other questions and level 2 back up; for any other
						// level questionNum stays as mapped, and a null value is sent as "up" by
						// GetQuestionTask.
						if(level == 1){
							questionNum = "down";
						}else if(level == 2){
							questionNum = "up";
						}
						/*发送0的异步*/
						new GetQuestionTask(questionNum).execute();
					}
				}else{
					Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void initData() {
		mAdapter = new OnlineAndOtherChatMsgAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
	}

	/** 问题输入框的文字变化监听*/
	private TextWatcher textWatcher = new TextWatcher() {
		// Swaps the type-select button for the send button while there is text; setText("") below
		// re-enters this method with empty text and swaps them back.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(s.toString().length() > 0){
				mButTypeSelect.setVisibility(View.GONE);
				mBtChatSend.setVisibility(View.VISIBLE);
			}else{
				mButTypeSelect.setVisibility(View.VISIBLE);
				mBtChatSend.setVisibility(View.GONE);
			}
			/* 只能输入数字 */
			if(s.toString().length() > 1 && !(s.toString().matches("^\\d{1}$"))){
				mEditTextContent.setText("");
				Toast.makeText(context, "请输入问题对应的数字", Toast.LENGTH_SHORT).show();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		public void afterTextChanged(Editable s) {
		}
	};

	/** 解析问题json 串 */
	private List<Question> parserQuestionJson(final String json) {

		List<Question> list = null;
		// Returns null for empty input, errorCode 1, an errorCode other than 0, or any parse
		// failure; only errorCode 0 yields a list.
		if (TextUtils.isEmpty(json)) {
			return list;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject state = jsonObject.getJSONObject("state");
			qusErrorCode = state.getInt("errorCode");
		
			if(qusErrorCode == 1){
				return null;
			}else if(qusErrorCode == 0){
				JSONObject result = jsonObject.getJSONObject("result");
				/* 得到用户级别 */
				level = result.getInt("level");
				JSONArray jsonArray = result.getJSONArray("question");
				
				list = new ArrayList<Question>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					// Each Question carries the level read just above.
					Question question = new Question(level,object.getString("questionSerialNum"), object.getString("questionContent"));
					list.add(question);
				}
			}
		
		} catch (Exception e) {
			return null;
		}
		return list;
	}

	/** 解析答案json */
	private String parserAnswerJson(final String json) {

		String result = null;
		// Returns null for empty input, errorCode 1, unknown codes (after toasting the raw reply)
		// and a missing answerContent, since the exception is swallowed.
		if (TextUtils.isEmpty(json)) {
			return result;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject state = jsonObject.getJSONObject("state");
			/*错误编码  0成功，1错误*/
			errorCode = state.getInt("errorCode");
			if(errorCode == 1){
					return null;
			}else if (errorCode == 0) {
				JSONObject json2 = jsonObject.getJSONObject("result");
				result = json2.getString("answerContent");
			}else{
				toastOnUiThread("获取数据失败" + " " + json);
			}
		} catch (Exception e) {
		}
		
		return result;
	}

	
	
	/**
	 * Static, so the one-second double-press window is shared by every instance of this activity.
	 */
	private static boolean isExit = false;
	
	/** 双击退出 */
	private void exitByTwoClick() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次返回键退出应用", Toast.LENGTH_LONG).show();
			// Clears the flag after 1000 ms, so a second press must arrive within one second to
			// count.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 1000);
		} else {
			// Second press inside the window posts the logout request before the application
			// exits.
			new MyTuichuTask().execute();
		}
	}
	
	/**
	 * Posts a loginout request for Constant.userId in the background and, in onPostExecute, calls
	 * MyApplication exit after the request finishes.
	 */
	class MyTuichuTask extends AsyncTask<Void, Void, String>
	{
		private ProgressDialog progressDialog = null;
		protected void onPreExecute()
		{
			
			progressDialog = new ProgressDialog(OnlineCustomerActivity.this);
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在退出系统....");
			progressDialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... arg0) 
		{
			try 
			{
				Map<String, String> tParams = new HashMap<String, String>();
				tParams.put("method", "loginout");
				
				/* 用户标识 */
				tParams.put("userId", Constant.userId);
				
				String result = HttpUtil.httpPost(Constant.BASE_URL, tParams);
				if(!TextUtils.isEmpty(result))
				{
					// Fills code1 and msg1 from the reply's state object.
					parserTuichuJson(result);
				}
				else{
					toastOnUiThread("获取数据失败");
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result)
		{
			if(progressDialog!=null || progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if(code1 == 0)
			{
				MyApplication.getInstance().exit();
			}else 
			{
				MyApplication.getInstance().exit();
			}
			super.onPostExecute(result);
		}

	}
	private int code1;
	private String msg1 = "";
	/** 解析退出json信息 */
	private void parserTuichuJson(String str) {
		try 
		{
			JSONObject jsonObject = new JSONObject(str);
			JSONObject state = jsonObject.getJSONObject("state");
			code1 = state.getInt("errorCode");
			/*错误信息*/
			if(state.getString("errorMsg").equals("0")){
				msg1 ="退出成功";
			}else{
				msg1 = state.getString("errorMsg");
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// All key handling, including back presses, is delegated to MessageActivity's
		// keyDownHandle.
		return keyDownHandle(keyCode, event);
	}
	
	@Override
	protected void timeHandle(final boolean isNetWork) {
		// Shows the normal title when the network is up and the no-network notice otherwise,
		// through the handler's message 100.
		handler.obtainMessage(100, isNetWork ? "自动问答" : "当前网络不可用").sendToTarget();
		super.timeHandle(isNetWork);
	}
	
	
	/** 获取问题  */
	class GetQuestionTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Null or empty becomes "up" in the request; otherwise "up", "down" or a question serial
		 * is sent as given.
		 */
		private String questionNum;
		
		private List<Question> questions = new ArrayList<Question>();
		
		/**
		 * 
		 * @param questionNum 发送到服务器端的问题序号
		 */
		public GetQuestionTask(String questionNum) {
			super();
			this.questionNum = questionNum;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Map<String, String> textParams = new HashMap<String, String>();
				/* 方法名，方法序号 */
				textParams.put("method", "getQuestion");
				/* 用户标识 */
				textParams.put("userId", Constant.userId);
								
				/* 传其他字段 */
				if(TextUtils.isEmpty(questionNum)){
					textParams.put("questionNum", "up");
				}else{
					textParams.put("questionNum", questionNum);
				}
					
				String result = HttpUtil.httpPost(Constant.BASE_URL, textParams);
				
				if(!TextUtils.isEmpty(result)){
					// May become null when parsing fails, so onPostExecute checks for null as well
					// as emptiness.
					questions = parserQuestionJson(result);
				}else{
					toastOnUiThread("获取数据失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
				// A null or empty result adds nothing, so the previous menu and mappings stay in
				// force.
				if(questions != null && questions.size() > 0){
					StringBuilder sBuilder =new StringBuilder("您好！  \n " +
					"我是小艺，很高兴为您服务。请输入问题序号，或直接向我提问\n");
					// Numbering restarts at 1 for each list, e.g. three questions at level 2 give
					// keys "1" to "3" plus "0" mapped to "up".
					mapNums.clear();
					int len =questions.size();
					for (int i = 0; i < len; i++) {
						Question question = questions.get(i);
						sBuilder.append("【").append(i+1).append("】")
						.append(question.getQuestionContent()).append("\n");
						mapNums.put((i+1)+"",question.getQuestionSerialNum());
						mapContents.put((i+1)+"",question.getQuestionContent());
					}
					if(level == 1){
						sBuilder.append("【").append(0).append("】").append("其他问题");
						mapNums.put("0","down");
						mapContents.put("0","其他问题");
					}else if(level == 2){
						sBuilder.append("【").append(0).append("】").append("返回上级问题");
						mapNums.put("0","up");
						mapContents.put("0","返回上级问题");
					}
					
					ChatMsgEntity msgEntity = new ChatMsgEntity();
					msgEntity.setMsgType(true);/*接受者*/
					msgEntity.setText(sBuilder.toString());
					mDataArrays.add(msgEntity);
					mAdapter.notifyDataSetChanged();
					
					mListView.setSelection(mListView.getCount() - 1);
				}
		}
	}
	
	
	/** 获取答案  */
	class GetAnswerTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Stays null when the request or parsing fails, in which case no reply bubble is added.
		 */
		private String ansertContent;
		private String questionNum;
		
		/**
		 * @param questionNum 发送到服务器端的问题序号
		 */
		public GetAnswerTask(String questionNum) {
			super();
			this.questionNum = questionNum;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Map<String, String> textParams = new HashMap<String, String>();
				/* 方法名，方法序号 */
				textParams.put("method", "getAnswer");
				/* 用户标识 */
				textParams.put("userId", Constant.userId);
				
				/* 传其他字段 */
				textParams.put("questionNum", questionNum);
				
				String result = HttpUtil.httpPost(Constant.BASE_URL, textParams);
				
				if(!TextUtils.isEmpty(result)){
					ansertContent = parserAnswerJson(result);
				}else{
					toastOnUiThread("获取数据失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			  /*反馈信息*/
			if(ansertContent != null){
					ChatMsgEntity msgEntity = new ChatMsgEntity();
					msgEntity.setMsgType(true);/*接受者*/
					msgEntity.setText(ansertContent);
					mDataArrays.add(msgEntity);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
			}

		}
	}

}
