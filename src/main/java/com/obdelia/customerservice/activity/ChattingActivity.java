package com.obdelia.customerservice.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.ChatEmojiAdapter;
import com.obdelia.customerservice.adapter.MyPagerAdapter;
import com.obdelia.customerservice.adapter.NewChatMsgAdapter;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.bean.ChatEmoji;
import com.obdelia.customerservice.bean.ChatMsgEntity;
import com.obdelia.customerservice.bean.ContactsPeople;
import com.obdelia.customerservice.bean.ScreenListener;
import com.obdelia.customerservice.service.ChattingHeartBeatService;
import com.obdelia.customerservice.util.DPIUtil;
import com.obdelia.customerservice.util.FaceConversionUtil;
import com.obdelia.customerservice.util.FileUtils;
import com.obdelia.customerservice.util.HomeWatcher.OnHomePressedListener;
import com.obdelia.customerservice.util.ImageUtil;
import com.obdelia.customerservice.util.Utils;
import com.obdelia.customerservice.view.ListViewEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**聊天
 */
@SuppressLint("HandlerLeak")
public class ChattingActivity extends MessageBaseActivity implements OnHomePressedListener {
	private ListViewEx mListView;
	private NewChatMsgAdapter mNewAdapter;
	
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private List<ChatMsgEntity> mNewDataArrays=new ArrayList<ChatMsgEntity>();
	private static final int Task_ChatLogin = 1;
	private static final int Task_ChatLogout = Task_ChatLogin + 1;
	private static final int Task_Chatting = Task_ChatLogout + 1;
	private static final int Task_DeleteChatting = Task_Chatting + 1;
	private static final int Task_UpdateChatRead = Task_DeleteChatting + 1;
	private static final int Task_UpdateChatNotRead = Task_UpdateChatRead + 1;
	private static final int Task_GetNotReadMessage = Task_UpdateChatNotRead + 1;
	private static final int Task_UpdateAllChatRead = Task_GetNotReadMessage + 1;
	private static final int Task_ChatLoginAgain = Task_UpdateAllChatRead + 1;
	
	private static int mListViewPageCount = 1;
	
    public static final int MSG_SUCCESS = 0;
    public static final int MSG_AUDIO_PLAY = 1;
    public static final int MSG_DOWNLOAD_FILE = 2;
    public static final int MSG_UPLOAD_FILE = 3;
    public static final int MSG_DOWNLOAD_FILE_2=4;
    public static final int MSG_EXIT = 5;
    public static final int MSG_REFRESH_LIST_VIEW = 6;
    public static final int MSG_UPLOAD_SMALL_IMAGE = 7;
    public static final int MSG_LOGIN_AGAIN = 8;
    public static final int MSG_DOWNLOAD_IMAGE = 9;
    public static final int MSG_REFRESH_LIST_VIEW1 = 10;
    public static final int MSG_SOUND = 11;

    public static final int MSG_NOT_READ = 12;
    public static final int MSG_UPDATE_MESSAGE_READ = 13;

    public static final int SELECT_PIC_BY_TAKE_PHOTO = 1;
    public static final int SELECT_PIC_BY_PICK_ALBUMS = 2;
	
    private TextView tv_title;
	private Button anzhushuoId;
	private LinearLayout ll_kaishiluyinId;
	private ImageButton voiceBtn;
	private LinearLayout ll_input_data;
	private TextView tv_about;

	private EditText mEditTextContent;
	private ImageButton mButTypeSelect;
	private Button mBtChatSend;
	private LinearLayout ll_container1;
	private LinearLayout ll_container2;
	private LinearLayout ll_container3;
	private Button bt_take_photo3;
	private Button bt_select_photo3;
	private AlertDialog mDialog;
	private Dialog alertDialog;
	private Uri photoUri;
	private String picPath;

	private InputMethodManager imm = null;
	public static long mStopTime = 0;
	public static boolean m2GSendAgainFlag = false;
	private static final long mNetWorkTimeOut = 30000;
	// 负值时delayHandle不启动超时计时
	private static final int mTimeOut = -60000;
	private final int mCount = 10;
	
	private boolean conFlag = false;
	private Thread mReceiveMsgTaskThread = null;
	private ContactsPeople friend;
	
	private int bufferSizeInBytes = 0;
	private AudioRecord audioRecord;
	public AudioTrack m_out_trk;
	private byte[] m_in_bytes;
	protected LinkedList<byte[]> m_in_q;
	private ByteArrayOutputStream bout;
	private boolean isRecord = false;
	public String mFilePath = "";
	public int listViewItemIndex = -1;
	private boolean mNewAdapter_AddFlag = true;
	
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.toString().length() > 0) {
				mButTypeSelect.setVisibility(View.GONE);
				mBtChatSend.setVisibility(View.VISIBLE);
			} else {
				mButTypeSelect.setVisibility(View.VISIBLE);
				mBtChatSend.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	private String userMessages = "";
	private SendMsgTask sendMsgTask = null;
	private UploadPhotoTask uploadPhotoTask = null;
	protected boolean isSendMsgTaskOver = false;
	private boolean mIsDisplayTime = true;
	private boolean runFlag = true;
	private boolean isHomeFlag = false;// HOME键按下后，亮屏事件不再将fIsScreenOffFlag改为false
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			while (runFlag) {
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setMsgType(true);
				entity.setSendOver(true);
				try {
					// Without network or a login socket the loop idles in 10-second steps instead
					// of spinning.
					if (!Utils.checkNetInfo(context) || Constant.Chat_S == null) {
						Thread.sleep(10 * 1000);
						continue;
					}
					// Each read builds a new ObjectInputStream, whose constructor consumes a
					// stream header. The server therefore has to start a fresh object stream
					// before every message it pushes on this socket.
					ObjectInputStream ois = openObjectInput(Constant.Chat_S.getInputStream());
					String strBuffer = (String) ois.readObject();
					JSONObject jsonObject = new JSONObject(strBuffer);
					System.out.println("ChattingActivity thread " + strBuffer);
						entity.setToPic(Constant.ToUserPic);
						entity.setToName(Constant.userName);
						entity.setToNick(Constant.ToUserNick);
						entity.setName(Constant.ToUserName);
						entity.setPic(Constant.UserPic);
						entity.setDate(Utils.formatDate(new Date(System.currentTimeMillis()), ""));
						try {
							// A reply that carries "errcode" is a control answer. A pushed chat
							// message has no such key, so get() throws JSONException, and the
							// catch below is the normal path for incoming messages, not an error
							// path.
							int nActiveNum = Integer.parseInt((String) jsonObject.get("errcode"));
							if (2 == nActiveNum) {
								String strRetFlag = (String) jsonObject.get("errmsg");
								if (strRetFlag.equals("logout")) {
									Constant.LoginFlag = false;
									Socket login = Constant.Login_S; // the friends tab may have closed it already
									if (login != null) {
										login.close();
									}
									Constant.ChattingActivityHandler.obtainMessage(MSG_EXIT,
											jsonObject.get("msg")).sendToTarget();
								}
								continue;
							} else if (0 != nActiveNum) {
								// The text is set but the entity is never posted, so nothing
								// appears in the list.
								entity.setText("服务器发送错误，请重试");
								continue;
							}
						} catch (JSONException e) {
							String from_username = (String) jsonObject.get("src_user");
							// Only messages from the open friend or from "#system#" are handled in
							// this chat, and "#system#" ones are dropped. Messages from anyone
							// else fall through to the unread path below.
							if (from_username.equals(Constant.ToUserName) || from_username.equals("#system#")) {
								if (!from_username.equals("#system#")) {
									int _msg_type = Integer.parseInt((String) jsonObject.get("msg_type"));
									entity.setSendOver(true);
									entity.setMsg_type(_msg_type);
									entity.setDisplayTime(mIsDisplayTime);
									entity.setDate((String) jsonObject.get("client_send_time"));
									mIsDisplayTime = false;
									// Type 1 is text, 2 voice, 3 image. Voice and image rows reach
									// the list only after DownLoadTask has fetched the file.
									switch (_msg_type) {
									case 1:
										entity.setText((String) jsonObject.get("msg_body"));
										Constant.ChattingActivityHandler.obtainMessage(MSG_SUCCESS, entity).sendToTarget();
										// With the screen off, or after Home, the new-message
										// sound plays. Otherwise the phone vibrates: wait 100 ms,
										// buzz 400 ms, twice, with no repeat (-1).
										if (Constant.fIsScreenOffFlag) {
											sound("有新消息");
										} else {
											long[] pattern = { 100, 400, 100, 400 };
											vibrator.vibrate(pattern, -1);
										}
										break;
									case 2:
										entity.setRead(false);
										entity.setText((String) jsonObject.get("msg_body"));
										mFilePath = Constant.recordPath;
										Constant.ChattingActivityHandler.obtainMessage(MSG_DOWNLOAD_FILE, entity)
												.sendToTarget();
										break;
									case 3:
										String msgContent = (String) jsonObject.get("msg_body");
										entity.setText(msgContent);
										entity.setSmallImageFilename("S" + msgContent);
										// Images with any other extension are ignored and never
										// shown.
										if (msgContent.endsWith("png") || msgContent.endsWith("jpg") || msgContent.endsWith("bmp")
												|| msgContent.endsWith("jpeg") || msgContent.endsWith("PNG")
												|| msgContent.endsWith("JPG") || msgContent.endsWith("BMP")
												|| msgContent.endsWith("gif") || msgContent.endsWith("JPEG")) {
											mFilePath = Constant.photoPath;
											Constant.ChattingActivityHandler.obtainMessage(MSG_DOWNLOAD_FILE, entity)
													.sendToTarget();
										}
										break;
									}
								}
								continue;
							}
							// A message for another conversation is reported back to the server as
							// unread.
							entity.setMsg_type(Integer.parseInt((String) jsonObject.get("msg_type")));
							entity.setDate((String) jsonObject.get("client_send_time"));
							entity.setText((String) jsonObject.get("msg_body"));
							entity.setName(from_username);
							entity.setToName((String) jsonObject.get("dst_user"));
							
							Constant.ChattingActivityHandler.obtainMessage(MSG_NOT_READ, entity).sendToTarget();// 不是此人发来的消息则发通知
							sound("有新消息");
						}
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (OptionalDataException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						if (null != Constant.Chat_S) {
							Constant.Chat_S.close();
							Constant.Chat_S = null;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// runFlag is false only after onDestroy, so a closed socket during shutdown
					// ends the loop without asking for a new login.
					if (runFlag) {
						Constant.ChattingActivityHandler.obtainMessage(MSG_LOGIN_AGAIN, "").sendToTarget();
					System.out.println("thread IOException ChattingActivity.MSG_LOGIN_AGAIN");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.out.println("ChattingActivity runnable exit");
		}

	};

	private String friendNick = "";
	MyPagerAdapter myPagerAdapter;
	ArrayList<GridView> grids;

	public static List<ChatEmoji> expressionList = new ArrayList<ChatEmoji>();

	private LinearLayout ll_vp_selected_index;
	private ImageButton ib_chatting_smiley;
	private LinearLayout ll_return_container;
	private LinearLayout ll_expression;
	int columns = 7;
	int pageExpressionCount = 20; 

	private ScreenListener mScreenListener;// 锁屏监听器
	private ViewPager vp_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			context = this;
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) { // 拍照时本页可能已被回收重建
				photoUri = savedInstanceState.getParcelable("photoUri");
			}
			setContentView(R.layout.activity_liaotian);

			MyApplication.getInstance().addActivity(this);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			init();
			initData();
			createAudioRecord();
			m2GSendAgainFlag = false;
			
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			// Flag 1 logs in with "chatlogin"; otherwise "doGetMsgNotRead" is asked. Both load the
			// returned messages and start the receive loop on success.
			if (Constant.DisplayHistoryFlag == 1) {
				getHistory(true, Task_ChatLogin);
			} else { // 获取未读消息
				getNotReadMessage();
			}

			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getNotReadMessage() {
		task_flag = Task_GetNotReadMessage;
		new SendMsgTask(null, -1, "获取聊天记录", Constant.userName, true)
				.execute();
	}

	private void getHistory(boolean isGetUserMessage, int flag) {
		task_flag = flag;
		new SendMsgTask(null, -1, "获取聊天记录", Constant.userName, isGetUserMessage)
				.execute();
	}
	
	@Override  
    protected void onResume() {  
		try{
			Constant.fIsScreenOffFlag = false;
			isHomeFlag = false;
			super.onResume();  
		}catch(Exception e){
			e.printStackTrace();
		}
    }  
	
	@Override  
    protected void onPause() {  
        super.onPause();  
    }  
  
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
        try{
        	if(vibrator != null){
        		vibrator.cancel();  
			}
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}

			if (null != m_out_trk) {
				m_out_trk.stop();
				NewChatMsgAdapter.button_isClicked = true;
			}
			// Must be cleared before the logout task below closes Chat_S. The receive loop gets an
			// IOException from that close and uses this flag to tell shutdown from a dropped link.
			runFlag = false;

			if (null != intent) {
				stopService(intent);
			}
			task_flag = Task_ChatLogout;
			new SendMsgTask(null, -1, "chatlogout", Constant.userName, false).execute();
			mScreenListener.unregisterListener();
        }catch(Exception e){
        	e.printStackTrace();
        }
    }  

	private void init() {
		try{
		Constant.ChattingActivityContext = this;
		Constant.ChattingActivityName = getLocalClassName();
		mListViewPageCount = 1;
		
		ll_kaishiluyinId  = (LinearLayout) findViewById(R.id.ll_kaishiluyinId);
        anzhushuoId = (Button)findViewById(R.id.anzhushuoId);
        ll_input_data = (LinearLayout)findViewById(R.id.ll_input_data);
        
		// The "friend" extra is required. Without it the catch ends init early and the handler
		// below is never set.
		friend = (ContactsPeople) getIntent().getSerializableExtra("friend");

		ll_return_container = (LinearLayout) findViewById(R.id.ll_return_container);
		tv_title = (TextView)findViewById(R.id.tv_title);
		friendNick = friend.getRealName();
		friendNick = Constant.ToUserNick;
		MyApplication.getInstance().setTopTitleText(tv_title, friendNick);
		tv_about = (TextView) findViewById(R.id.tv_about);
		voiceBtn = (ImageButton) findViewById(R.id.iv_setmode_voice);
		mEditTextContent = (EditText) findViewById(R.id.et_chat_content);
		mEditTextContent.setFocusable(true);
		mEditTextContent.addTextChangedListener(textWatcher);
		mButTypeSelect = (ImageButton) findViewById(R.id.ib_type_select);
		mBtChatSend = (Button) findViewById(R.id.bt_chat_send);
		mListView = (ListViewEx) findViewById(R.id.listview);
		mNewAdapter = new NewChatMsgAdapter(this, mDataArrays);
		mListView.setAdapter(mNewAdapter);
		registerForContextMenu(mListView);
		
		ib_chatting_smiley = (ImageButton) findViewById(R.id.ib_chatting_smiley);
		ll_vp_selected_index = (LinearLayout) findViewById(R.id.ll_vp_selected_index);

		ll_expression = (LinearLayout) findViewById(R.id.ll_expression);
		vp_id = (ViewPager) findViewById(R.id.vp_id);

		setListener();

		mScreenListener = new ScreenListener(this);//注册监听器
		mScreenListener.begin(new ScreenListener.ScreenStateListener() {
			
			@Override
			public void onUserPresent() {
				if (!isHomeFlag) {
					Constant.fIsScreenOffFlag = false;
				}
			}
			
			@Override
			public void onScreenOn() {
				if (!isHomeFlag) {
					Constant.fIsScreenOffFlag = false;
				}
			}
			
			@Override
			public void onScreenOff() {
				Constant.fIsScreenOffFlag = true;
			}
		});
		// Static so background threads can post here. It is created on the UI thread, so every
		// case runs there.
		Constant.ChattingActivityHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try{
				switch (msg.what) {
				case MSG_UPDATE_MESSAGE_READ:
					task_flag = Task_UpdateAllChatRead;
					new SendMsgTask(null, -1, null, Constant.userName, false).execute();
					break;
				case MSG_SUCCESS:
					mDataArrays.add((ChatMsgEntity) msg.obj);
					refreshListView(getDisplayList(mDataArrays), true, null);
					// Every new row also tells the server that all messages from this friend are
					// read.
					Constant.ChattingActivityHandler.obtainMessage(MSG_UPDATE_MESSAGE_READ, null).sendToTarget();
					break;
				case MSG_DOWNLOAD_FILE:
					// Decides whether the finished download adds its entity to the list; see
					// DownLoadTask.
					mNewAdapter_AddFlag = true;
					new DownLoadTask((ChatMsgEntity) msg.obj, false).execute();
					break;
				case MSG_DOWNLOAD_FILE_2:
					mNewAdapter_AddFlag=false;
					new DownLoadTask((ChatMsgEntity) msg.obj, true).execute();
					break;
				case MSG_EXIT:
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					String strMsg = (String) msg.obj;
					builder.setMessage(strMsg);
					builder.setTitle("提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
	                    public void onClick(DialogInterface dialog, int which) {  
	                        dialog.dismiss();  
	                        MyApplication.getInstance().exit();
	                    }  
	                });  
					builder.create().show();
					break;
				case MSG_UPLOAD_FILE:
					break;
				case MSG_REFRESH_LIST_VIEW:
					refreshListView(getDisplayList(mDataArrays), true, null);
					break;
				case MSG_UPLOAD_SMALL_IMAGE:
					uploadPhotoTask = new UploadPhotoTask((ChatMsgEntity) msg.obj, ((ChatMsgEntity) msg.obj).getText(), Constant.photoPath,
							true, true);
					uploadPhotoTask.execute();
					// mTimeOut * 2 is -120000, still negative, so no timer starts for images
					// either.
					delayHandle(mTimeOut * 2);
					break;
				case MSG_LOGIN_AGAIN:
					getHistory(true, Task_ChatLoginAgain);
					break;
				case MSG_DOWNLOAD_IMAGE:
					new DownLoadImageTask((String) msg.obj).execute();
					break;
				case MSG_REFRESH_LIST_VIEW1:
					// With an entity, a voice message is reported as read and the list is not
					// refreshed. Without one, a page was added by pull-to-refresh.
					if(msg.obj != null){
						ChatMsgEntity _entity = (ChatMsgEntity) msg.obj;
						if(_entity.getMsg_type() == 2){
							task_flag = Task_UpdateChatRead;
							new SendMsgTask(_entity, _entity.getMsg_type(), _entity.getText(), _entity.getName(), false).execute();
						}
						break;
					}
					// getItem(0) is read before the list is replaced, so the view stays on the row
					// that was at the top before the older page was added. Example: with 25
					// messages, page 1 shows rows 15-24; after page 2 the old top row 15 sits at
					// index 10 of the new list.
					refreshListView(getDisplayList(mDataArrays), false, (ChatMsgEntity)mNewAdapter.getItem(0));
					break;
				case MSG_SOUND:
					sound("有新消息");
					break;
				case MSG_NOT_READ://不是该好友发来的消息，发通知
					ChatMsgEntity _entity = (ChatMsgEntity) msg.obj;
					task_flag = Task_UpdateChatNotRead;
					new SendMsgTask(_entity, _entity.getMsg_type(), _entity.getText(), _entity.getName(), false).execute();
					break;
				// 100 is posted by timeHandle to show the friend's nick, or the no-network text,
				// in the title.
				case 100:
					MyApplication.getInstance().setTopTitleText(tv_title, (String) msg.obj);
					break;
				}
				}catch(Exception e){e.printStackTrace();}
			}
		};
		}catch(Exception e){e.printStackTrace();}
	}

	private void initData() {
		try{
		if (expressionList != null && expressionList.size() > 0) {
			expressionList.clear();
		}
		if (myPagerAdapter == null) {
			FaceConversionUtil faceConversionUtil = FaceConversionUtil.getInstace();
			faceConversionUtil.getFileText(context);
			expressionList = faceConversionUtil.getEmojis();
			
			List<List<ChatEmoji>> lists = initGridViewData();

			grids = new ArrayList<GridView>();

			int gv_padding_lr = (int)getResources().getDimension(R.dimen.chat_gv_padding_lr);// 表情面板左右内边距
			int gv_padding_bt = (int)getResources().getDimension(R.dimen.chat_gv_padding_bt);// 表情面板上内边距
			int gv_spacing = (int)getResources().getDimension(R.dimen.chat_gv_spacing);
			int chat_dot_margin_lr= (int)getResources().getDimension(R.dimen.chat_dot_margin_lr);
			int chat_dot_wh= (int)getResources().getDimension(R.dimen.chat_dot_wh);
			for (int i = 0; i < lists.size(); i++) {

				List<ChatEmoji> emojis = lists.get(i);
				if (emojis == null) {
					continue;
				}

				final GridView gv = new GridView(this);
				gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				gv.setNumColumns(columns);
				gv.setGravity(Gravity.CENTER);
				gv.setPadding(gv_padding_lr, gv_padding_bt, gv_padding_lr, 0);
				gv.setHorizontalSpacing(gv_spacing);
				gv.setVerticalSpacing(gv_spacing);

				ChatEmojiAdapter expressionImageAdapter = new ChatEmojiAdapter(this, emojis);
				gv.setAdapter(expressionImageAdapter);

				gv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						ChatEmoji e = (ChatEmoji) gv.getItemAtPosition(arg2);
						int index = mEditTextContent.getSelectionStart();
						Editable edit = mEditTextContent.getEditableText();
						String content_all = edit.toString();
						String content_forward = content_all.substring(0, index);

						String reg = "\\[[^\\]]+\\]";

						// Items with a negative id are the backspace cells added by
						// initGridViewData.
						if (e.getId() < 0) {
							if (index > 0) {
								boolean delExpression = false;
								Pattern p = Pattern.compile(reg);
								Matcher matcher = p.matcher(content_forward);
								// The search starts at most five characters before the cursor. A
								// bracket token is therefore removed whole only when it is at most
								// five characters long and ends exactly at the cursor; otherwise
								// one character is deleted. Example: "hi[微笑]" with the cursor at
								// the end searches from index 1, finds "[微笑]" and deletes those
								// four characters.
								if (content_forward.length() >= 3) {
									boolean bFind = false;

									if (content_forward.length() == 3) {
										bFind = matcher.find(content_forward.length() - 3);
									} else if (content_forward.length() == 4) {
										bFind = matcher.find(content_forward.length() - 4);
									} else {
										bFind = matcher.find(content_forward.length() - 5);
									}

									if (bFind) {
										String flag = matcher.group();
										if (content_forward.substring(content_forward.length() - flag.length(),
												content_forward.length()).equals(flag)) {
											delExpression = true;
											edit.delete(index - flag.length(), index);
										}
									}
								}
								if (!delExpression) {
									edit.delete(index - 1, index);
								}
							}
						} else {
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(), e.getId());
							bitmap = Bitmap.createScaledBitmap(bitmap, DPIUtil.dip2px(context, 50),
									DPIUtil.dip2px(context, 50), true);
							// The span draws a 50 dp picture but covers the emoji's code text, so
							// the text that gets sent still carries the code.
							ImageSpan imageSpan = new ImageSpan(bitmap);
							SpannableString spannableString = new SpannableString(e.getCharacter());
							spannableString.setSpan(imageSpan, 0, e.getCharacter().length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							// A cursor at the end, or none (-1), appends; otherwise the emoji goes
							// in at the cursor.
							if (index < 0 || index >= edit.length()) {
								edit.append(spannableString);
							} else {
								edit.insert(index, spannableString);
							}
						}
					}
				});

				grids.add(gv);

				ImageView iv = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(chat_dot_wh, chat_dot_wh);
				lp.leftMargin = chat_dot_margin_lr;
				lp.rightMargin = chat_dot_margin_lr;
				iv.setLayoutParams(lp);
				if (i == 0) {
					iv.setBackgroundResource(R.drawable.page_focused);
				} else {
					iv.setBackgroundResource(R.drawable.page_unfocused);
				}
				ll_vp_selected_index.addView(iv);
			}

			myPagerAdapter = new MyPagerAdapter(grids);
			vp_id.setAdapter(myPagerAdapter);
		}
		}catch(Exception e){e.printStackTrace();}
	}

	private void send(ChatMsgEntity entity) {
		try{
		// 有网络时发送消息
		if (Utils.checkNetInfo(context)) {
			task_flag = Task_Chatting;
			sendMsgTask = new SendMsgTask(entity, entity.getMsg_type(), entity.getText(), entity.getToName(), false);
			sendMsgTask.execute();
			if (1 == entity.getMsg_type()) {
				delayHandle(mTimeOut);
			}
		} else {
			Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
			entity.setSendOver(false);
			refreshListView(getDisplayList(mDataArrays), false, entity);
		}
		}catch(Exception e){e.printStackTrace();}
	}

	private List<ChatMsgEntity> handleChatMsg(String userMessages) {
		List<ChatMsgEntity> entitys = new ArrayList<ChatMsgEntity>();
		try{
			// A nick containing this text gets a local greeting as the first row; it never goes
			// through the server.
			if(friendNick.contains("艺控")){
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setSendOver(true);
				entity.setDisplayTime(true);
				entity.setToPic(Constant.ToUserPic);
				entity.setToName(Constant.ToUserName);
				entity.setToNick(Constant.ToUserNick);
				entity.setName(Constant.userName);
				entity.setPic(Constant.UserPic);
				entity.setDate(Utils.formatDate(new Date(System.currentTimeMillis()), ""));
				entity.setMsgType(true);
				entity.setText("您好！我是星辰团队，很高兴为您服务。如果您等待过久没有回复，可能是在排队中，可尝试到“人工客服”提交问题。\n股东大汇是星辰为投资者提供的在线提问及交友平台，可以发送文字、语言、图片，请到“查找好友”搜索尝试吧！");
				entitys.add(entity);
			}
			
			// A parse error stops at the failing row; the rows read so far are still returned.
			JSONArray jsonArray = new JSONArray(userMessages);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setName(object.getString("src_user"));
				entity.setToName(object.getString("dst_user"));
				entity.setDate(object.getString("client_send_time"));
				entity.setMsg_type(Integer.parseInt(object.getString("msg_type")));
				entity.setText(object.getString("msg_body"));
				entity.setSendOver(true);
				entity.setDisplayTime(true);

				if (friend.getUserName().equals(entity.getName())) {
					entity.setMsgType(true);
					entity.setToNick(friend.getRealName());
					entity.setToPic(Constant.ToUserPic);

					if (2 == entity.getMsg_type()) {
						// 如果本地不存在该语音
						entity.setRead(object.getString("have_read").equals("1"));
						if (!new File(Constant.recordPath + entity.getText()).exists()) {
							new DownLoadTask2(entity, true).execute();
						}
					} else if (3 == entity.getMsg_type()) {

						entity.setSmallImageFilename("S" + entity.getText());
						// 如果本地不存在该图片
						if (!new File(Constant.photoPath + entity.getText()).exists()) {
							new DownLoadTask2(entity, true).execute();
						}
					}

				} else if (Constant.userName.equals(entity.getName())) {
					entity.setMsgType(false);
					entity.setPic(Constant.UserPic);
					entity.setRead(true);
				}

				entity.setSendOver(true);
				entitys.add(entity);
			}
		}catch(Exception e){e.printStackTrace();
		}
		return entitys;
	}
	
	private void createAudioRecord(){
		try{
		// 音频采集源 麦克风 录音
		int audioSource = MediaRecorder.AudioSource.MIC;
		// 设置音频的采样频率 8000
		int sampleRateInHz = 8000;
		// 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
		int channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
		// 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		
			m_in_q = new LinkedList<byte[]>();
			bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);

			// 创建AudioRecorder对象
			audioRecord = new AudioRecord(audioSource, sampleRateInHz,
					channelConfig, audioFormat, bufferSizeInBytes);

			m_in_bytes = new byte[bufferSizeInBytes];
		}catch(Exception e){e.printStackTrace();}
	}
	
	private void startRecord() {
		try{
		isRecord = true;
		bout = new ByteArrayOutputStream();
		createDir(Constant.recordPath);
			new Thread(new AudioRecordThread()).start();
		}catch(Exception e){e.printStackTrace();}
	}

	private void stopRecord() {
		try {
			// Recording must stop before doAudio reads bout.
			close();
			doAudio(bout);
			bout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void close() {
		try{
			if (audioRecord != null) {
				try {
					// The half second keeps the recorder running after the finger lifts. It runs
					// on the UI thread from the touch handler and holds it that long.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isRecord = false;//停止文件写入
				audioRecord.stop();
			}
		}catch(Exception e){e.printStackTrace();}
	}

	private void record() {
		try{
		m_in_q = new LinkedList<byte[]>();

		// 开始录音
		audioRecord.startRecording();
		
		int bufferReadResult;
		while (isRecord) {
			bufferReadResult = audioRecord.read(m_in_bytes, 0, bufferSizeInBytes);
			
			// A negative read result, an error code, makes the array size negative; the exception
			// ends the loop through the catch.
			byte[] bytes_pkg = new byte[bufferReadResult];
			System.arraycopy(m_in_bytes, 0, bytes_pkg, 0, bufferReadResult);
			bout.write(bytes_pkg);

			m_in_q.add(bytes_pkg);
		}
		}catch(Exception e){e.printStackTrace();}
	}

	class AudioRecordThread implements Runnable {
		@Override
		public void run() {
			record();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public boolean onContextItemSelected(MenuItem item) { 
		int menuItemIndex = item.getItemId();
		ChatMsgEntity entity = (ChatMsgEntity)mNewAdapter.getItem(listViewItemIndex);
		try{
			if(entity.isSendOver()){
				if(1 == entity.getMsg_type()){
					switch (menuItemIndex) {
						case 0:
									if (android.os.Build.VERSION.SDK_INT > 11) {
							            android.content.ClipboardManager cmb = (android.content.ClipboardManager)super.getSystemService(Context.CLIPBOARD_SERVICE);
							            ClipData d = ClipData.newPlainText("msgtxt", entity.getText());
							            cmb.setPrimaryClip(d);
							        } else {
							            android.text.ClipboardManager cmb = (android.text.ClipboardManager)super.getSystemService(Context.CLIPBOARD_SERVICE);
							            cmb.setText(entity.getText());
							        }
							break;
						case 1:
									relayHandle();
							break;
						case 2:
									deleteChatting();
							break;
					}
				}else if(2 == entity.getMsg_type()){
					switch (menuItemIndex) {
						case 0:
									deleteChatting();
							break;
					}
				}else if(3 == entity.getMsg_type()){
					switch (menuItemIndex) {
						case 0:
									relayHandle();
							break;
						case 1:
									saveImageHandle(Constant.photoPath + entity.getText());
							break;
						case 2:
									deleteChatting();
							break;
					}
				}
			}else{
				if(1 == entity.getMsg_type()){
					switch (menuItemIndex) {
						case 0:
									sendAgainHandle(entity);
							break;
						case 1:
							if (android.os.Build.VERSION.SDK_INT > 11) {
					            android.content.ClipboardManager cmb = (android.content.ClipboardManager)super.getSystemService(Context.CLIPBOARD_SERVICE);
					            ClipData d = ClipData.newPlainText("msgtxt", entity.getText());
					            cmb.setPrimaryClip(d);
					        } else {
					            android.text.ClipboardManager cmb = (android.text.ClipboardManager)super.getSystemService(Context.CLIPBOARD_SERVICE);
					            cmb.setText(entity.getText());
					        }
							break;
						case 2:
									deleteChatting();
							break;
					}
				}else if(2 == entity.getMsg_type()){
					switch (menuItemIndex) {
						case 0:
									sendAgainHandle(entity);
							break;
						case 1:
									deleteChatting();
							break;
					}
				}else if(3 == entity.getMsg_type()){
					switch (menuItemIndex) {
						case 0:
									sendAgainHandle(entity);
							break;
						case 1:
									deleteChatting();
							break;
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return true;
	}
	
	private void relayHandle(){
		try{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] msg = Constant.FriendNickList.toArray(new String[Constant.FriendNickList.size()]);
		builder.setTitle("转发好友");
		mSingleChoiceID = 0; // 与默认勾选的第一位好友一致
		builder.setSingleChoiceItems(msg, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mSingleChoiceID = whichButton;
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (-1 != mSingleChoiceID) {
					String toUserName = Constant.FriendList.get(mSingleChoiceID);
					ChatMsgEntity _entity = (ChatMsgEntity)mNewAdapter.getItem(listViewItemIndex);
					_entity.setToName(toUserName);
					_entity.setDate(Utils.formatDate(new Date(System.currentTimeMillis()), ""));
					task_flag = Task_Chatting;
					new SendMsgTask(_entity, _entity.getMsg_type(), _entity.getText(), toUserName, false).execute();
				}
			}
		});
		builder.create().show();
		}catch(Exception e){e.printStackTrace();}
	}
	
	private void deleteChatting(){
		task_flag = Task_DeleteChatting;
		new SendMsgTask(null, -1, "删除聊天记录", Constant.userName, false).execute();
	}
	
	private void saveImageHandle(String imagePath){
		try{
			if(new File(imagePath).exists()){
				int degree = ImageUtil.getRotateImage(imagePath);
				// Landscape bitmaps get 90 more degrees. Example: a 4000 x 3000 picture with no
				// stored rotation is saved turned by 90°. A missing file is first fetched by
				// DownLoadImageTask, which saves it the same way.
				Bitmap bitmap = ImageUtil.readBitmapAutoSize(imagePath, 0, 0);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if(width > height){
					degree += 90;
				}
				Bitmap newBitmap = ImageUtil.rotateBitmapByDegree(bitmap, degree);
				saveImageToPhoto(context, newBitmap);
			}else{
				Constant.ChattingActivityHandler.obtainMessage(MSG_DOWNLOAD_IMAGE, imagePath).sendToTarget();
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Text is sent again as a message. Voice and image go back through UploadPhotoTask, which
	 * sends the message itself after the upload.
	 */
	private void sendAgainHandle(ChatMsgEntity entity){
		try{
		if(entity.getMsg_type() == 1){
			send(entity);
		}else if(entity.getMsg_type() == 2){
			uploadPhotoTask = new UploadPhotoTask(entity, entity.getText(), Constant.recordPath, true, false);
			uploadPhotoTask.execute();
			delayHandle(mTimeOut);
		}else if(entity.getMsg_type() == 3){
			uploadPhotoTask = new UploadPhotoTask(entity, entity.getText(), Constant.photoPath, true, true);
			uploadPhotoTask.execute();
			delayHandle(mTimeOut * 2);
		}
		}catch(Exception e){e.printStackTrace();}
	}
	
	private void setListener() {
		mListView.setOnRefreshListener(new ListViewEx.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Grows the window by one page only while older messages remain. With 25 messages
				// the count goes 1, 2, 3 and stops, since 30 is not below 25.
				if (mListViewPageCount * mCount < mDataArrays.size()) {
					mListViewPageCount++;
					Constant.ChattingActivityHandler.obtainMessage(MSG_REFRESH_LIST_VIEW1, null).sendToTarget();
				}
				mListView.onRefreshComplete();
			}
		});

		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Remembered for the context menu, its actions and the delete task.
				listViewItemIndex = (int) arg3;
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				return false;
			}
		});
		// Item ids here must match the switch in onContextItemSelected for the same message type
		// and sending state.
		mListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				ChatMsgEntity entity = (ChatMsgEntity)mNewAdapter.getItem(listViewItemIndex);
				switch(entity.getMsg_type()){
					case 1:
						if (entity.isSendOver() || entity.getMsgType()) {
							menu.add(0, 0, 0, "复制");
							menu.add(0, 1, 0, "转发");
							menu.add(0, 2, 0, "删除");
						} else {
							menu.add(0, 0, 0, "重新发送");
							menu.add(0, 1, 0, "复制");
							menu.add(0, 2, 0, "删除");
						}
						break;
					case 2:
						if (entity.getMsgType()) {
							menu.add(0, 0, 0, "删除");
						} else {
							if (!entity.isSendOver()) {
								menu.add(0, 0, 0, "重新发送");
								menu.add(0, 1, 0, "删除");
							} else {
								menu.add(0, 0, 0, "删除");
							}
						}
						break;
					case 3:
						if (entity.isSendOver() || entity.getMsgType()) {
							menu.add(0, 0, 0, "转发");
							menu.add(0, 1, 0, "保存到相册");
							menu.add(0, 2, 0, "删除");
						} else {
							menu.add(0, 0, 0, "重新发送");
							menu.add(0, 1, 0, "删除");
						}
						break;
				}
			}
		});

		mListView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Tapping the list hides the keyboard. Returning false lets the list still
					// scroll and take clicks.
					if (v != null && v.getWindowToken() != null) {
						mEditTextContent.clearFocus();
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				return false;
			}
		});
		
		ll_return_container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mEditTextContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				// 当在面板上点击输入框时，如果此刻表情面板正显示着，则隐藏它
				if (ll_expression.isShown()) {
					ll_expression.setVisibility(View.GONE);
				}
			}
		});

		mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				// 当输入框获得了焦点，且表情面板正显示着，则隐藏它
				if (ll_expression.isShown()) {
					ll_expression.setVisibility(View.GONE);
				}
			}
		});

		voiceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				if (ll_input_data.getVisibility() == View.VISIBLE) {
		            ll_input_data.setVisibility(View.GONE);
		            ll_kaishiluyinId.setVisibility(View.VISIBLE);
				} else {
		            ll_input_data.setVisibility(View.VISIBLE);
		            ll_kaishiluyinId.setVisibility(View.GONE);
				}
			}
		});
		
		anzhushuoId.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				// Press starts recording and shows the "recording" dialog; release stops, saves
				// and sends it.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					startRecord();
					doExit();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					stopRecord();
					alertDialog.dismiss();
				}
				return false;
			}
		});

		mBtChatSend.setOnClickListener(new OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View arg0) {
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				// A double tap sends once. addMsgEntity already shows the message before the
				// network check.
				if (!Utils.isFastDoubleClick()) {
					ChatMsgEntity entity = addMsgEntity(1, mEditTextContent.getText().toString(), "");
					// 有网络的话则发送，无网络的话就不发送
					if (Utils.checkNetInfo(context)) {
						send(entity);
					} else {
						Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
						entity.setSendOver(false);
						// 刷新
						refreshListView(getDisplayList(mDataArrays), true, null);
					}
					mEditTextContent.setText("");
					imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
				}
			}
		});
		
		tv_about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				Intent intent = new Intent(context, AboutActivity.class);
				startActivity(intent);
			}
		});

		ib_chatting_smiley.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				if (ll_expression.getVisibility() == View.GONE) {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						ll_expression.postDelayed(new Runnable() { // 300毫秒后再显示，不阻塞主线程
							@Override
							public void run() {
								ll_expression.setVisibility(View.VISIBLE);
							}
						}, 300);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ll_expression.setVisibility(View.GONE);
				}

			}
		});

		mButTypeSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (null != m_out_trk) {
					m_out_trk.stop();
				}
				NewChatMsgAdapter.button_isClicked = true;
				showPhotoDialog();
			}
		});
	}

	private void showPhotoDialog() {
		try{
		// Built once and reused; only the third container is shown each time.
		if (mDialog == null) {
			View v = LayoutInflater.from(this).inflate(R.layout.liaotian_photodialog, null);
			ll_container1 = (LinearLayout) v.findViewById(R.id.ll_container1);
			ll_container2 = (LinearLayout) v.findViewById(R.id.ll_container2);
			ll_container3 = (LinearLayout) v.findViewById(R.id.ll_container3);
			bt_take_photo3 = (Button) v.findViewById(R.id.bt_take_photo3);
			bt_select_photo3 = (Button) v.findViewById(R.id.bt_select_photo3);

			bt_take_photo3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto();
					mDialog.dismiss();
				}
			});

			bt_select_photo3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pickAlbums();
					mDialog.dismiss();
				}
			});

			mDialog = new AlertDialog.Builder(this).setTitle("请选择类型：").setView(v).setCancelable(true).create();
		}

		if (!mDialog.isShowing()) {
			mDialog.show();
			ll_container3.setVisibility(View.VISIBLE);
			ll_container2.setVisibility(View.GONE);
			ll_container1.setVisibility(View.GONE);
		}
		}catch(Exception e){e.printStackTrace();}
	}

	private void takePhoto() {
		try{
		String SDState = Environment.getExternalStorageState();
		Toast.makeText(context, SDState, Toast.LENGTH_LONG).show();
		if (SDState.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			// The empty MediaStore row gives the camera a uri to write the full picture to.
			photoUri = context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, SELECT_PIC_BY_TAKE_PHOTO);
		} else {
			Toast.makeText(context, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
		}catch(Exception e){e.printStackTrace();}
	}

	private void pickAlbums() {
		 Intent intent = new Intent();  
         intent.addCategory(Intent.CATEGORY_OPENABLE);  
         intent.setType("image/*");//选择图片  
         intent.setAction(Intent.ACTION_GET_CONTENT);  
         startActivityForResult(intent,  SELECT_PIC_BY_PICK_ALBUMS);  
	}
	
	private void doPhoto(int requestCode, Intent data){
		// A picked image brings its uri in data. A camera shot uses the photoUri set in takePhoto,
		// kept across recreation by onSaveInstanceState.
		if (requestCode == SELECT_PIC_BY_PICK_ALBUMS) {
			if (data == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}

			photoUri = data.getData();
			if (photoUri == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		try {
			createDir(Constant.photoPath);
			String[] pojo = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(photoUri, pojo, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
				cursor.moveToFirst();
				picPath = cursor.getString(columnIndex);
				// The name is userId_friendUserId_millis plus the source extension; a path without
				// a dot throws and nothing is sent.
				String fileName = String.format("%s_%s_%d%s",Constant.userId, friend.getUserId(), System.currentTimeMillis(),
						picPath.substring(picPath.lastIndexOf("."), picPath.length()));
				String desPath = Constant.photoPath + fileName;
				long length = FileUtils.getFileSize(picPath);
				ImageUtil.createSmallImage(picPath, Constant.photoPath + "S" + fileName, 160);
				// Over 1 MiB (1048576 bytes) the picture is scaled by 0.4 before saving. Example:
				// a 3 MB pick is scaled, while an 800 KB one is copied as is.
				if (length > 1024 * 1024) {
					ImageUtil.Bitmap2Bytes(ImageUtil.zoomImg(picPath, (float) 0.4), desPath);
				} else {
					copyData(picPath, desPath);
				}
				mFilePath = Constant.photoPath;
				Constant.ChattingActivityHandler.obtainMessage(MSG_UPLOAD_SMALL_IMAGE,
						addMsgEntity(3, fileName, "S" + fileName)).sendToTarget();
				if (android.os.Build.VERSION.SDK_INT < 14) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared so a later result cannot reuse this image's uri.
		photoUri = null;
	}

	private void doAudio(ByteArrayOutputStream bout) {
		try {
			createDir(Constant.recordPath);
			// The recording is stored as raw PCM with no header or extension. Without network it
			// is still added to the list, marked unsent.
			String fileName = String.format("%s_%s_%d",Constant.userId, friend.getUserId(),System.currentTimeMillis());
			String desPath = Constant.recordPath + fileName;
			byte[] audios = bout.toByteArray();
			File outfile = new File(desPath);
			FileOutputStream outputStream = new FileOutputStream(outfile);
			outputStream.write(audios, 0, audios.length);
			outputStream.flush();
			outputStream.close();

			ChatMsgEntity entity = addMsgEntity(2, fileName, "");
			if (Utils.checkNetInfo(context)) {
				
				uploadPhotoTask = new UploadPhotoTask(entity, fileName, Constant.recordPath, true, false);
				uploadPhotoTask.execute();
				delayHandle(mTimeOut);
			} else {
				entity.setSendOver(false);
				refreshListView(getDisplayList(mDataArrays), true, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		photoUri = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri); // 相机返回时还要用
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			doPhoto(requestCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void doExit() {
		alertDialog = new AlertDialog.Builder(this).setMessage("正在录音").create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * Splits the emoji list into pages of pageExpressionCount and ends every page with a backspace
	 * item of id -1. With 45 emojis this gives pages of 20, 20 and 5, each plus the backspace. A
	 * full page thus has 21 cells in 7 columns, three rows. An empty list gives no pages.
	 */
	@SuppressWarnings("unchecked")
	private List<List<ChatEmoji>> initGridViewData() {
		List<List<ChatEmoji>> lists = new ArrayList();
		List<ChatEmoji> list = null;
		try {
		for (int i = 0; i < expressionList.size(); i++) {
			
			if (i % pageExpressionCount == 0) {
				if (list != null) {
					list.add(new ChatEmoji(-1, "backSpace", ""));
					lists.add(list);
				}
				list = new ArrayList<ChatEmoji>();
			}

			list.add(expressionList.get(i));

			if (i >= expressionList.size() - 1) {
				list.add(new ChatEmoji(-1, "backSpace", ""));
				lists.add(list);
			}

		}
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		return lists;
	}
	
	@Override
	public void onHomePressed() {
		// After Home, isHomeFlag keeps screen-on and unlock events from clearing fIsScreenOffFlag.
		// New messages then play a sound until onResume.
		isHomeFlag = true;
		Constant.fIsScreenOffFlag = true;
		Constant.fNotification = true;
		super.onHomePressed();
	}

	@Override
	public void onHomeLongPressed() {
		// isHomeFlag is not set here, so the next screen-on event clears the flag again.
		Constant.fIsScreenOffFlag = true;
		Constant.fNotification = true;
		super.onHomeLongPressed();
	}

	/**
	 * Negative delays return at once, and every call in this class passes mTimeOut or twice it,
	 * both negative. A positive delay would wait, then close the upload socket and mark the
	 * pending text unsent if the last task had not finished. After that it clears both task
	 * references and the finished flag.
	 */
	protected void delayHandle(long delayTime) {
		if(delayTime < 0){
			return;
		}
		try {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						if (!isSendMsgTaskOver) {// 发送超时
							if (null != uploadPhotoTask) {
								try {
									uploadPhotoTask.s.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (null != sendMsgTask) {
								sendMsgTask.entity.setSendOver(false);
								mNewAdapter.notifyDataSetChanged();
							}
						}

						isSendMsgTaskOver = false;
						uploadPhotoTask = null;
						sendMsgTask = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, delayTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private ChatMsgEntity addMsgEntity(int msg_type, String contString, String smallImageFileName) {
		ChatMsgEntity entity = null;
		try {
			entity = new ChatMsgEntity();
			entity.setMsgType(false);
			entity.setToPic(Constant.ToUserPic);
			entity.setToName(Constant.ToUserName);
			entity.setToNick(Constant.ToUserNick);
			entity.setName(Constant.userName);
			entity.setPic(Constant.UserPic);
			entity.setMsg_type(msg_type);
			entity.setSendOver(true);
			entity.setDisplayTime(mIsDisplayTime);
			entity.setDate(Utils.formatDate(new Date(System.currentTimeMillis()), ""));
			mIsDisplayTime = false;// 每次只显示一次
			entity.setText(contString);
			entity.setSmallImageSendOver(false);
			entity.setSmallImageFilename(smallImageFileName);
			// Own voice messages count as already listened to.
			if (2 == msg_type) {
				entity.setRead(true);
			}

			// Posted so the entity is added to mDataArrays on the UI thread; the caller gets the
			// same object to send. Only the first message since this activity started, sent or
			// received, shows its time.
			Constant.ChattingActivityHandler.obtainMessage(MSG_SUCCESS, entity).sendToTarget();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	private void refreshListView(boolean isBottom){
		try{
		mNewAdapter.notifyDataSetChanged();
		if (isBottom) {
			// Stacks from the bottom only once there are more than 10 rows, so a short chat starts
			// at the top.
			mListView.setStackFromBottom(mNewAdapter.getCount() > 10);
			mListView.setSelection(mNewAdapter.getCount() - 1);
		}
		}catch(Exception e){e.printStackTrace();}
	}
	
	private void refreshListView(List<ChatMsgEntity> chatMsgList, boolean isBottom, ChatMsgEntity entity) {
		try{
		mNewAdapter.setChatMsgList(chatMsgList);
		mNewAdapter.notifyDataSetChanged();
		if (isBottom) {
			mListView.setStackFromBottom(mNewAdapter.getCount() > 10);
			mListView.setSelection(mNewAdapter.getCount() - 1);
		} else {
			// Keeps the given entity in view instead of jumping to the end.
			int _index = chatMsgList.indexOf(entity);
			mListView.setStackFromBottom(false);
			mListView.setSelection(_index);
		}
		}catch(Exception e){e.printStackTrace();}
	}
	
	private void copyData(String src, String des) {
		try {
			File infile = new File(src);
			File outfile = new File(des);
			byte[] b = new byte[4096];
			int len;

			FileOutputStream outputStream = new FileOutputStream(outfile);
			FileInputStream inputStream = new FileInputStream(infile);
			while ((len = inputStream.read(b)) != -1) {
				outputStream.write(b, 0, len);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private List<ChatMsgEntity> getDisplayList(List<ChatMsgEntity> chatMsgList) {
		List<ChatMsgEntity> ret = new ArrayList<ChatMsgEntity>();
		try{
		// Returns the newest mListViewPageCount * mCount messages. With mCount 10 and 25 messages,
		// page 1 gives the last 10 (indices 15-24) and page 2 the last 20. Page 3 wants 30, which
		// is more than 25, so the whole list comes back. Below 10 messages, or when the window is
		// larger than the list, the same list object is returned rather than a copy, so the
		// adapter then shares mDataArrays.
		if (chatMsgList.size() < mCount) {
			ret = chatMsgList;
		} else {
			if (mListViewPageCount * mCount > chatMsgList.size()) {
				ret = chatMsgList;
			} else {
				ret = new ArrayList<ChatMsgEntity>(chatMsgList.subList(chatMsgList.size() - mListViewPageCount * mCount,
						chatMsgList.size()));
			}
		}
		}catch(Exception e){e.printStackTrace();}
		return ret;
	}
	
	/**
	 * Every reply from the server is read through this stream, and only String and byte[] may
	 * appear in it. Any other class name fails with InvalidClassException before it is resolved.
	 * The protocol here only sends JSON text as String and file chunks as byte[], so both must
	 * stay on the list.
	 */
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!"[B".equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected serialized class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * One request per instance. The job is taken from task_flag when the task is built, so every
	 * caller sets task_flag immediately before new SendMsgTask(...).
	 */
	class SendMsgTask extends AsyncTask<Void, Void, Void> {
		// the job this task was made for; task_flag may change before it runs
		private final int flag = task_flag;
		private String msgContent;
		private String userName;
		private boolean isGetUserMessage = false;
		private int msg_type = -1;
		public ChatMsgEntity entity;

		public SendMsgTask(ChatMsgEntity entity, int msg_type, String msgContent, String userName,
				boolean isGetUserMessage) {
			this.msgContent = msgContent;
			this.userName = userName;
			this.isGetUserMessage = isGetUserMessage;
			this.msg_type = msg_type;
			this.entity = entity;
		}
		
		/**
		 * Opens one connection per request, sends the JSON as one String object and reads one
		 * String reply. It returns true whenever a reply arrives; the reply's errcode is only
		 * printed, not checked.
		 */
		private boolean sendAndReceive(JSONObject jsonObject){
			boolean bRet = false;
			// Created before the network check so the close at the end always has a socket.
			Socket s = new Socket();
			
			try {
				if(!Utils.checkNetInfo(context)){
					return bRet;
				}
				SocketAddress remoteAddress = new InetSocketAddress(Constant.STATION_ADDRESS,Constant.STATION_PORT);
				s.connect(remoteAddress, Constant.TIMEOUT);

				ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
				oos.writeObject(jsonObject.toString());
				oos.flush();
				
				ObjectInputStream ois = openObjectInput(s.getInputStream());
				String strBuffer = (String) ois.readObject();
				System.out.println(this.getClass().getName() + " chat send_receive is " + strBuffer);
				bRet = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			try {
				s.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bRet;
		}
		

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			isSendMsgTaskOver = false;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// errorCode is shared by all SendMsgTasks. It is reset here and set to 1 only when
				// building a request fails, which onPostExecute turns into an unsent mark on
				// entity.
				errorCode = -1;
				switch (flag) {
				case Task_ChatLogin:case Task_ChatLoginAgain:
					if (doLogin(isGetUserMessage, false)) {
						// Only the first login starts the receive thread. A login-again reuses the
						// loop already running, which picks up the new Constant.Chat_S once
						// doLogin stores it; a second thread here would put two readers on one
						// socket.
						if (flag == Task_ChatLogin) {
							runFlag = true;
							mReceiveMsgTaskThread = new Thread(runnable);
							mReceiveMsgTaskThread.start();
						}
					}
					break;
				case Task_ChatLogout:
					doLogout();
					break;
				case Task_Chatting:
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("dohandle", "dochat");
						jsonObject.put("src_user", Constant.userName);
						jsonObject.put("dst_user", userName);
						jsonObject.put("client_send_time", entity.getDate());
						jsonObject.put("msg_type", String.valueOf(msg_type));
						jsonObject.put("msg_body", msgContent);
						
						// sendOver follows only whether the server answered.
						entity.setSendOver(sendAndReceive(jsonObject));
						System.out.println("chat send ok");
					} catch (JSONException e) {
						errorCode = 1;
						e.printStackTrace();
					} 
					break;
				case Task_DeleteChatting:
					JSONObject jsonObject_1 = new JSONObject();
					try {
						// listViewItemIndex is read here on the background thread, so it must
						// still point at the long-pressed row when the task runs.
						ChatMsgEntity _entity = (ChatMsgEntity)mNewAdapter.getItem(listViewItemIndex);
						String src_user = _entity.getName();
						String dst_user = _entity.getToName();
						
						jsonObject_1.put("dohandle", "delchat");
						jsonObject_1.put("src_user", src_user);
						jsonObject_1.put("dst_user", dst_user);
						jsonObject_1.put("client_send_time", _entity.getDate());
						jsonObject_1.put("msg_type", String.valueOf(_entity.getMsg_type()));
						jsonObject_1.put("msg_body", _entity.getText());
						// Tells the server which side deleted: "dst_del" for a received message,
						// "src_del" for one this user sent.
						jsonObject_1.put("del", _entity.getMsgType() ?  "dst_del" : "src_del");

						sendAndReceive(jsonObject_1);
						
						if(3 == _entity.getMsg_type()){
							deleteFile(_entity.getText(), Constant.photoPath);
							deleteFile(_entity.getSmallImageFilename(), Constant.photoPath);
						}else if(2 == _entity.getMsg_type()){
							deleteFile(_entity.getText(), Constant.recordPath);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					break;
				case Task_UpdateChatRead:
					JSONObject jsonObject_0 = new JSONObject();
					try {
						jsonObject_0.put("dohandle", "chatHaveRead");
						jsonObject_0.put("src_user", Constant.ToUserName);
						jsonObject_0.put("dst_user", Constant.userName);
						jsonObject_0.put("msg_body", msgContent);

						sendAndReceive(jsonObject_0);
					} catch (JSONException e) {
						errorCode = 1;
						e.printStackTrace();
					} 
					break;
				case Task_UpdateChatNotRead:
					JSONObject jsonObject2 = new JSONObject();
					try {
						jsonObject2.put("dohandle", "doSetMsgNotRead");
						jsonObject2.put("src_user", entity.getName());
						jsonObject2.put("dst_user", entity.getToName());
						jsonObject2.put("msg_body", entity.getText());
						jsonObject2.put("client_send_time", entity.getDate());

						sendAndReceive(jsonObject2);
					} catch (JSONException e) {
						errorCode = 1;
						e.printStackTrace();
					} 
					break;
				case Task_GetNotReadMessage:
					if (doLogin(true, true)) {
						mReceiveMsgTaskThread = new Thread(runnable);
						mReceiveMsgTaskThread.start();
					}
					break;
				case Task_UpdateAllChatRead:
					JSONObject jsonObject_3 = new JSONObject();
					try {
						jsonObject_3.put("dohandle", "chatAllHaveRead");
						jsonObject_3.put("src_user", Constant.ToUserName);
						jsonObject_3.put("dst_user", Constant.userName);

						sendAndReceive(jsonObject_3);
					} catch (JSONException e) {
						errorCode = 1;
						e.printStackTrace();
					} 
					break;
				}
			}catch(Exception e){e.printStackTrace();}
			return null;
		}
		
		private boolean deleteFile(String fileName, String path){
			boolean ret = false;
			try{
				File fp = new File(path, new File(fileName).getName()); // 只删本目录下的文件
				if(fp.exists()){
					ret = fp.delete();
				}
			}catch(Exception e){e.printStackTrace();}
			return ret;
		}

		/**
		 * 登录
		 */
		protected boolean doLogin(boolean isGetUserMessage, boolean isGetNotReadMessage) {
			boolean ret = false;
			Socket s = new Socket();
			
			try {
				if(!Utils.checkNetInfo(context)){
					return ret;
				}
				JSONObject jsonObject = new JSONObject();
				SocketAddress remoteAddress = new InetSocketAddress(Constant.STATION_ADDRESS,Constant.STATION_PORT);
				s.connect(remoteAddress, Constant.TIMEOUT);
				ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
				jsonObject.put("dohandle", isGetNotReadMessage ? "doGetMsgNotRead" : "chatlogin");
				jsonObject.put("src_user", userName);
				jsonObject.put("dst_user", friend.getUserName());
				oos.writeObject(jsonObject.toString());
				oos.flush();
				
				ObjectInputStream ois = openObjectInput(s.getInputStream());
				String strBuffer = (String) ois.readObject();
				JSONObject jsonObject1 = new JSONObject(strBuffer);
				int errCode = Integer.parseInt((String) jsonObject1.get("errcode"));
				if (0 == errCode) {
					userMessages = isGetUserMessage ? (String) jsonObject1.get("usermsgs") : "";
					ret = true;
					Constant.Chat_S = s;
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (!ret) { // 登录没成功，这个连接不再用
					FileUtils.closeQuietly(s);
				}
			}
			conFlag = ret;
			return ret;
		}

		/**
		 * 注销
		 */
		private void doLogout() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("dohandle", "chatlogout");
				jsonObject.put("src_user", Constant.userName);

				ObjectOutputStream oos = new ObjectOutputStream(Constant.Chat_S.getOutputStream());
				oos.writeObject(jsonObject.toString());
				oos.flush();

				conFlag = false;
				Constant.Chat_S.close();
				Constant.Chat_S = null;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
			if (errorCode == 1) {
				entity.setSendOver(false);
				refreshListView(getDisplayList(mDataArrays), true, null);
			}else{
				switch (flag) {
					case Task_ChatLogin:
					case Task_ChatLoginAgain:
					case Task_GetNotReadMessage:
						// With history, the whole list is replaced by the server's copy and
						// everything from the friend is marked read. The heartbeat service starts
						// only on the first login, not after a re-login.
						if(isGetUserMessage){
							mDataArrays = handleChatMsg(userMessages);
							mNewAdapter.setChatMsgList(getDisplayList(mDataArrays));
							refreshListView(getDisplayList(mDataArrays), true, null);
							Constant.ChattingActivityHandler.obtainMessage(MSG_UPDATE_MESSAGE_READ, null).sendToTarget();
							if(flag == Task_ChatLogin){
								intent = new Intent(context, ChattingHeartBeatService.class);
								startService(intent);
							}
							break;
						}
						// Resends this user's unsent messages only when this login came within
						// mNetWorkTimeOut (30 s) of mStopTime, the link is 2G and m2GSendAgainFlag
						// was set. The flag is cleared first, so one login resends once.
						if (new Date().getTime() - mStopTime < mNetWorkTimeOut && Utils.is2GNetwork(context) && m2GSendAgainFlag) {
							m2GSendAgainFlag = false;
							for (ChatMsgEntity entity : mDataArrays) {
								if (!entity.getMsgType() && !entity.isSendOver()) {
									sendAgainHandle(entity);
								}
							}
						}
						break;
					case Task_Chatting:
						refreshListView(true);
						break;
					case Task_DeleteChatting:
						// Uses the long-pressed index; it is reset to -1 below once the row is
						// gone.
						ChatMsgEntity entity = mNewAdapter.deleteItem(listViewItemIndex);
						mNewDataArrays = mNewAdapter.getChatMsgList();
						mNewAdapter.setChatMsgList(mNewDataArrays);
						if(mNewDataArrays != mDataArrays){ // the adapter shows a copy of a page
							mDataArrays.remove(entity);
						}
						if(listViewItemIndex > 0){
							mListView.setSelection(listViewItemIndex - 1);// 删除完后聚焦到上一条消息
						}
						refreshListView(false);
						listViewItemIndex = -1;
						break;
				}
			}

			isSendMsgTaskOver = true;
			}catch(Exception e){e.printStackTrace();}
		}
	}

	class UploadPhotoTask extends AsyncTask<Void, Void, Void> {
		private String fileName;
		private String path;
		/**
		 * Public so delayHandle can close it to abort a send that runs too long.
		 */
		public Socket s = null;
		private boolean isSend;
		private boolean isSmallImage;
		private boolean isImage;
		private ChatMsgEntity entity;
		private int isUploadSuccess = -1;

		public UploadPhotoTask(ChatMsgEntity entity, String fileName, String path, boolean isSend, boolean isImage) {
			this.fileName = fileName;
			this.path = path;
			this.isSend = isSend;
			this.isImage = isImage;
			this.entity = entity;
		}

		@Override
		protected void onPreExecute() {
			isSendMsgTaskOver = false;
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// For images the small "S" copy goes first, and the full file is sent only if the
				// small one succeeded. isUploadSuccess therefore holds the result of the last step
				// that ran.
				if (isImage) {
					isSmallImage = true;
					isUploadSuccess = uploadFile("S" + fileName, path);// 先发送小图片
					entity.setSmallImageSendOver(isUploadSuccess == 0);

					isSmallImage = false;
					if (isUploadSuccess == 0) {
						isUploadSuccess = uploadFile(fileName, path);
					}
				} else {
					isSmallImage = false;
					isUploadSuccess = uploadFile(fileName, path);
				}
			}catch(Exception e){e.printStackTrace();}
			return null;
		}

		/**
		 * Sends one "upfile" header with name and size and reads a String reply with errcode. On
		 * errcode 0 it then sends the file as byte[] objects of at most 8192 bytes. Returns 0 on
		 * success, the server's errcode when it refuses, and -1 when the file is missing or
		 * anything throws.
		 */
		private int uploadFile(String filename, String path) {
			int ret = -1;
			try {
				if(!Utils.checkNetInfo(context)){
					return ret;
				}
				s = new Socket();
				SocketAddress remoteAddress;
				try {
					remoteAddress = new InetSocketAddress(Constant.STATION_ADDRESS,
							Constant.STATION_PORT);
					
					s.connect(remoteAddress, Constant.TIMEOUT);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				File file = new File(path + filename);
				if (!file.exists()) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return ret;
				}

				JSONObject jsonObject = new JSONObject();
				int fileSize = (int) file.length();
				jsonObject.put("dohandle", "upfile");
				jsonObject.put("filename", filename);
				jsonObject.put("filesize", String.valueOf(fileSize));
				String send = jsonObject.toString();
				
				ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());// 写
				oos.writeObject(send);
				oos.flush();
				
				ObjectInputStream ois = openObjectInput(s.getInputStream());// 读
				String strBuffer = (String) ois.readObject();
				JSONObject jsonObject1 = new JSONObject(strBuffer);
				String strBuffer1 = (String) jsonObject1.get("errcode");
				ret = Integer.parseInt(strBuffer1);

				if (strBuffer1.equals("0")) {
					if (file.exists()) {
						FileInputStream is = new FileInputStream(file);
						byte[] buffer = new byte[8192];
						int n = is.read(buffer, 0, buffer.length);
						int sendCount = 0;
						while (n > 0) {
							try {
								byte[] sendBuffer = new byte[n];
								System.arraycopy(buffer, 0, sendBuffer, 0, n);
								
								oos.writeObject(sendBuffer);
								oos.flush();
								sendCount += n;
								
								if (isSmallImage == false) {
									// Progress in whole percent of the file. Example: for 20000
									// bytes, after the first 8192-byte chunk 819200 / 20000 = 40%.
									// Shown only for the full file, not the small image.
									entity.setProgress(String.format("%d%%", sendCount * 100 / fileSize));
									Constant.ChattingActivityHandler.obtainMessage(MSG_REFRESH_LIST_VIEW, null).sendToTarget();
								}
							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
							n = is.read(buffer, 0, buffer.length);
						}
						// Half-closes the socket after the last chunk.
						s.shutdownOutput();
						oos.close();
						is.close();
						ret = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = -1;
			}
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
			entity.setProgress("");
			if (isUploadSuccess == 0) {
				entity.setSendOver(true);
				Constant.ChattingActivityHandler.obtainMessage(MSG_REFRESH_LIST_VIEW, null).sendToTarget();
				if (isSend) {
					// Once the file is stored, a chat message whose body is the file name goes out
					// through send().
					send(entity);
				}
			} else {
				entity.setSendOver(false);
				refreshListView(getDisplayList(mDataArrays), true, null);
			}

			isSendMsgTaskOver = true;
			super.onPostExecute(result);
			}catch(Exception e){e.printStackTrace();}
		}
	}

	protected int mSingleChoiceID = -1;

	/**
	 * Fetches history attachments that are missing locally. It neither adds the entity to the list
	 * nor shows progress; when done it only triggers a mark-all-read.
	 */
	class DownLoadTask2 extends AsyncTask<Void, Void, Void> {
		// each task keeps its own result; another task may finish in between
		private int isDownloadSuccess = -1;
		private String path;
		private ChatMsgEntity entity;
		private boolean isDisplayProgress;

		public DownLoadTask2(ChatMsgEntity entity, boolean isDisplayProgress) {
			this.entity = entity;
			if (entity.getMsg_type() == 2) {
				path = Constant.recordPath;
			}
			if (entity.getMsg_type() == 3) {
				path = Constant.photoPath;
			}
			this.isDisplayProgress = isDisplayProgress;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				String _filename = entity.getText();
				// For images only the small "S" copy is fetched here; the full picture is fetched
				// when it is saved to the album.
				if (entity.getMsg_type() == 3) {
					_filename = "S" + _filename;
				}
				isDownloadSuccess = downloadFile(_filename, path);
			}catch(Exception e){e.printStackTrace();}
			return null;
		}

		/**
		 * Sends one "downfile" request and reads a String reply with errcode and filesize. It then
		 * reads byte[] objects until filesize bytes have arrived. A file already present is not
		 * fetched again but still counts as success. If reading fails midway, the partial file is
		 * deleted so the next attempt downloads it anew.
		 */
		protected int downloadFile(String filename, String path) {
			int ret = -1;
			Socket s = null;
			File file = null;
			FileOutputStream os = null;

			try {
				if(!Utils.checkNetInfo(context)){
					return ret;
				}
				s = new Socket();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SocketAddress remoteAddress;
				try {
					remoteAddress = new InetSocketAddress(Constant.STATION_ADDRESS,
							Constant.STATION_PORT);
					s.connect(remoteAddress, Constant.TIMEOUT);
				} catch (SocketTimeoutException e) {
					ret = -1;
					e.printStackTrace();
				} catch (IOException e) {
					ret = -1;
					e.printStackTrace();
				}

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("dohandle", "downfile");
				jsonObject.put("filename", filename);
				String send = jsonObject.toString();
				ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
				oos.writeObject(send);
				oos.flush();
				ObjectInputStream ois = openObjectInput(s.getInputStream());

				String strBuffer = (String) ois.readObject();
				JSONObject jsonObject1 = new JSONObject(strBuffer);
				if (((String) jsonObject1.get("errcode")).equals("0")) {
					file = new File(path, new File(filename).getName()); // 只写在本目录下
					int count = Integer.parseInt((String) jsonObject1.get("filesize"));
					createDir(path);
					if (!file.exists()) {
						file.createNewFile();
						os = new FileOutputStream(file);
						byte[] buffer;
						int curCount = 0;
						while (curCount < count) {
							buffer = (byte[]) ois.readObject();
							if (buffer.length > 0) {
								os.write(buffer, 0, buffer.length);
							}

							curCount += buffer.length;
						}

						os.flush();
						os.close();
						ois.close();
					}
					
					ret = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (os != null && ret != 0) { // 下载中断：删掉不完整的文件，下次重新下载
					FileUtils.closeQuietly(os);
					file.delete();
				}
			}

			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
			Constant.ChattingActivityHandler.obtainMessage(MSG_UPDATE_MESSAGE_READ, null).sendToTarget();
			super.onPostExecute(result);
			}catch(Exception e){e.printStackTrace();}
		}
	}

	/**
	 * Fetches an attachment pushed while chatting. On success the entity is added to mDataArrays
	 * unless mNewAdapter_AddFlag was cleared (MSG_DOWNLOAD_FILE_2). The flag is read when the task
	 * finishes, not when it starts, and is reset to true afterwards.
	 */
	class DownLoadTask extends AsyncTask<Void, Void, Void> {
		// each task keeps its own result; another task may finish in between
		private int isDownloadSuccess = -1;
		private String path;
		private ChatMsgEntity entity;
		private boolean isDisplayProgress;

		public DownLoadTask(ChatMsgEntity entity, boolean isDisplayProgress) {
			this.entity = entity;
			if (entity.getMsg_type() == 2) {
				path = Constant.recordPath;
			}
			if (entity.getMsg_type() == 3) {
				path = Constant.photoPath;
			}
			this.isDisplayProgress = isDisplayProgress;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				String _filename = entity.getText();
				if (entity.getMsg_type() == 3) {
					_filename = "S" + _filename;
				}

				isDownloadSuccess = downloadFile(_filename, path);
			}catch(Exception e){e.printStackTrace();}
			return null;
		}

		/**
		 * Same exchange as DownLoadTask2.downloadFile, but voice downloads also report progress to
		 * the list.
		 */
		protected int downloadFile(String filename, String path) {
			int ret = -1;
			Socket s = null;
			File file = null;
			FileOutputStream os = null;

			try {
				if(!Utils.checkNetInfo(context)){
					return ret;
				}
				s = new Socket();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SocketAddress remoteAddress;
				try {
					remoteAddress = new InetSocketAddress(Constant.STATION_ADDRESS,
							Constant.STATION_PORT);
					s.connect(remoteAddress, Constant.TIMEOUT);
				} catch (SocketTimeoutException e) {
					ret = -1;
					e.printStackTrace();
				} catch (IOException e) {
					ret = -1;
					e.printStackTrace();
				}

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("dohandle", "downfile");
				jsonObject.put("filename", filename);
				String send = jsonObject.toString();
				ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
				oos.writeObject(send);
				oos.flush();
				ObjectInputStream ois = openObjectInput(s.getInputStream());

				String strBuffer = (String) ois.readObject();
				JSONObject jsonObject1 = new JSONObject(strBuffer);
				if (((String) jsonObject1.get("errcode")).equals("0")) {
					file = new File(path, new File(filename).getName()); // 只写在本目录下
					int count = Integer.parseInt((String) jsonObject1.get("filesize"));
					createDir(path);
					if (!file.exists()) {
						file.createNewFile();
						os = new FileOutputStream(file);
						byte[] buffer;
						int curCount = 0;
						while (curCount < count) {
							buffer = (byte[]) ois.readObject();
							if (buffer.length > 0) {
								os.write(buffer, 0, buffer.length);
							}

							curCount += buffer.length;
							// 100L keeps the product in long, so large files do not overflow int.
							// Example: 30000 of 60000 bytes gives 50.
							mProgressCount = (int) (curCount * 100L / count);
							if (2 == entity.getMsg_type() && isDisplayProgress) {// 如果是语音
								entity.setProgress(String.format("%d%%", mProgressCount));
								Constant.ChattingActivityHandler.obtainMessage(MSG_REFRESH_LIST_VIEW, null)
										.sendToTarget();
							}
						}
						os.flush();
						os.close();
						ois.close();
					}

					ret = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (os != null && ret != 0) { // 下载中断：删掉不完整的文件，下次重新下载
					FileUtils.closeQuietly(os);
					file.delete();
				}
			}

			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
			if (isDownloadSuccess == 0) {
				if(mNewAdapter_AddFlag){
					mDataArrays.add(entity);
				}
				entity.setSendOver(true);
				entity.setProgress("");
				// A new incoming file, where no progress is shown, plays the new-message sound.
				if (!isDisplayProgress) {
					Constant.ChattingActivityHandler.obtainMessage(MSG_SOUND, null).sendToTarget();
				}
				
				refreshListView(getDisplayList(mDataArrays), true, null);
			}else if(2 == entity.getMsg_type()){
				entity.setProgress("");
				refreshListView(false);
			}
			Constant.ChattingActivityHandler.obtainMessage(MSG_UPDATE_MESSAGE_READ, null).sendToTarget();
			mNewAdapter_AddFlag = true;
			NewChatMsgAdapter.button_isClicked = true;
			super.onPostExecute(result);
			}catch(Exception e){e.printStackTrace();}
		}
	}

	private int errorCode = -1;
	
	protected int task_flag = Task_ChatLogin;
	class DownLoadImageTask extends AsyncTask<Void, Void, Void> {
		// each task keeps its own result; another task may finish in between
		private int isDownloadSuccess = -1;
		private String filename;
		private String path = Constant.photoPath;

		public DownLoadImageTask(String filename) {
			this.filename = FileUtils.getFileName(filename);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				isDownloadSuccess = downloadFile(filename, path);
			}catch(Exception e){e.printStackTrace();}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
			if (isDownloadSuccess == 0) {
				int degree = ImageUtil.getRotateImage(path + filename);
				Bitmap bitmap = ImageUtil.readBitmapAutoSize(path + filename, 0, 0);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if(width > height){
					degree += 90;
				}
				Bitmap newBitmap = ImageUtil.rotateBitmapByDegree(bitmap, degree);
				saveImageToPhoto(context, newBitmap);
			}
			super.onPostExecute(result);
			}catch(Exception e){e.printStackTrace();}
		}
	}

	@Override
	protected void timeHandle(boolean isNetWork) {
		Constant.ChattingActivityHandler.obtainMessage(100, isNetWork ? friendNick : "当前网络不可用").sendToTarget();
		super.timeHandle(isNetWork);
	}

}
