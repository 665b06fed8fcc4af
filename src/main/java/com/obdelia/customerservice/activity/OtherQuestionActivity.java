/*
 * Runs a customer-service chat screen: it shows a message list, sends typed text and photos to the
 * server over HTTP, and appends server replies that arrive as messages on a static handler.
 * Sending and uploading run in AsyncTasks, and their JSON replies are parsed into activity fields
 * that the UI-thread callbacks then read. State shared with other classes lives in static Constant
 * fields: the handler, userId, answerId (each send posts the latest answerId and stores the one
 * the server returns) and mWaitTime, the PollService interval. The poll interval is 5 seconds
 * while the screen is in front, and 120 seconds after pause, Home or any key press. An emoji panel
 * pages emoji grids in a ViewPager and inserts them into the input box as image spans.
 */
package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.ChatEmojiAdapter;
import com.obdelia.customerservice.adapter.MyPagerAdapter;
import com.obdelia.customerservice.adapter.OnlineAndOtherChatMsgAdapter;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.bean.ChatEmoji;
import com.obdelia.customerservice.bean.ChatMsgEntity;
import com.obdelia.customerservice.bean.ReturnMsg;
import com.obdelia.customerservice.service.PollService;
import com.obdelia.customerservice.util.DPIUtil;
import com.obdelia.customerservice.util.FaceConversionUtil;
import com.obdelia.customerservice.util.FileUpload;
import com.obdelia.customerservice.util.HomeWatcher;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * [说明]：其他问题
 */
public class OtherQuestionActivity extends MessageActivity
        implements HomeWatcher.OnHomePressedListener{

    private LinearLayout ll_return_container;
    private ImageView iv_return;
    private TextView tv_title;
    private TextView tv_about;
    private EditText mEditTextContent;
    private ImageButton mButTypeSelect;
    private Button mBtChatSend;
    private ListView mListView;
    private OnlineAndOtherChatMsgAdapter mAdapter;
    /**
     * Backing list for mAdapter; each change is followed by notifyDataSetChanged and a scroll to
     * the last row.
     */
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    private ImageButton ib_chatting_smiley;
    /**
     * Static, so one list is shared by every instance; initData clears it and then replaces it
     * with the emojis that FaceConversionUtil loads.
     */
    public static List<ChatEmoji> expressionList = new ArrayList<ChatEmoji>();

    LinearLayout ll_expression;
    ViewPager vp_id;

    MyPagerAdapter myPagerAdapter;
    ArrayList<GridView> grids;

    /**
     * Seven columns with 21 cells per page (20 emojis plus a backspace key) fill exactly three
     * rows.
     */
    int columns = 7;
    int rows = 3;
    /**
     * Emojis per page before initGridViewData closes the page and appends the backspace entry.
     */
    int pageExpressionCount = 20;

    /**
     * Holds one dot per emoji page, added in the same order as the grids, so dot i matches page i.
     */
    public LinearLayout ll_vp_selected_index;

    private AlertDialog mDialog;
    private Button bt_verify_certificate;
    private Button bt_artwork;
    private Button bt_general;
    private Button bt_take_photo1;
    private Button bt_select_photo1;
    private Button bt_take_photo2;
    private Button bt_select_photo2;
    private Button bt_take_photo3;
    private Button bt_select_photo3;

    private LinearLayout ll_container1;
    private LinearLayout ll_container2;
    private LinearLayout ll_container3;

    private static boolean isExit = false;

    /**
     * Request codes passed to startActivityForResult; doPhoto uses them to tell a camera result
     * from a gallery pick.
     */
    public static final int SELECT_PIC_BY_TAKE_PHOTO = 1;
    public static final int SELECT_PIC_BY_PICK_ALBUMS = 2;

    /** 从相机选择照片的位置 */
    private Uri photoUri;
    /** 选择图片的路径 */
    private String picPath;

    private boolean flag = true;
    /**
     * Sent as photoType with each upload; set to 3 when the photo dialog is first built.
     */
    private int type = -1;

    /**
     * Static flag: false once onCreate finishes, true from the start of onDestroy.
     */
    public static boolean mIsDestroy = false;

    /**
     * The last PollService intent started by startPollService; onDestroy stops the service with
     * it.
     */
    private Intent intent;

    /**
     * Poll interval in milliseconds (120000 ms is two minutes), used whenever the user leaves or
     * interacts with the screen.
     */
    private static long mLongWaitTime = 120000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The context field is assigned before the superclass onCreate runs, so it is already set
        // during that call.
        context = this;
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) { // 拍照时本页可能已被回收重建
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        setContentView(R.layout.activity_otherissues);
        MyApplication.getInstance().addActivity(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        init();

        initData();

        mIsDestroy = false;

        // Only what 100 (new title text) and what 200 (a List<ReturnMsg>) are handled; any other
        // what is ignored.
        Constant.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent by timeHandle with the network-state title.
                    case 100:
                        MyApplication.getInstance().setTopTitleText(tv_title, (String) msg.obj);
                        break;
                    // Each ReturnMsg becomes an incoming row (msgType true) at the end of the
                    // list.
                    case 200:
                        List<ReturnMsg> returnMsgList = (List<ReturnMsg>) msg.obj;
                        for (ReturnMsg returnMsg : returnMsgList) {
                            ChatMsgEntity entity = new ChatMsgEntity();
                            entity.setMsgType(true);
                            entity.setText(returnMsg.getMsgContent());
                            mDataArrays.add(entity);
                            mAdapter.notifyDataSetChanged();
                            mListView.setSelection(mListView.getCount() - 1);
                        }
                        // With five rows or fewer the list stacks from the top; with six or more
                        // it stacks from the bottom so the newest row stays in view. The same rule
                        // is repeated after every append.
                        if (mAdapter.getCount() <= 5) {
                            mListView.setStackFromBottom(false);
                        } else {
                            mListView.setStackFromBottom(true);
                        }
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shortens the poll interval to 5 seconds while the screen is visible.
        startPollService(5 * 1000);

        if (Utils.checkNetInfo(context)) {
            if (flag) {

                ChatMsgEntity entity = new ChatMsgEntity();
                entity.setMsgType(true);
                entity.setText("您好 ! \n我是小艺，很高兴为您服务.");
                // Whether the greeting is already in the list depends on ChatMsgEntity's equality;
                // if it counts as present it is not inserted again, otherwise it goes in at
                // position 0.
                if (!mDataArrays.contains(entity)) {
                    mDataArrays.add(0, entity);
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(mListView.getCount() - 1);
                }
                if (mAdapter.getCount() <= 5) {
                    mListView.setStackFromBottom(false);
                } else {
                    mListView.setStackFromBottom(true);
                }
            }
        } else {
            Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            mIsDestroy = true;
            // The static references are cleared only when they still point to this instance, so a
            // newer instance that has registered itself keeps its handler.
            if (Constant.OtherQuestionActivityContext == this) { // 不再引用已销毁的页面
                Constant.OtherQuestionActivityContext = null;
                Constant.handler = null;
            }
            // The intent is null if startPollService never ran with a network available, and then
            // there is no service to stop.
            if (intent != null) {
                stopService(intent);
            }
            super.onDestroy();
            System.out.println(this.getClass().getName() + " onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lengthens the poll interval to two minutes while the screen is not in front.
        startPollService(mLongWaitTime);
    }

    private void init() {

        // Registers this screen in a static field; onDestroy clears it only while it still refers
        // to this instance.
        Constant.OtherQuestionActivityContext = context;
        ll_return_container = (LinearLayout) findViewById(R.id.ll_return_container);
        iv_return = (ImageView) findViewById(R.id.iv_return);

        tv_title = (TextView) findViewById(R.id.tv_title);
        MyApplication.getInstance().setTopTitleText(tv_title, "人工客服");

        tv_about = (TextView) findViewById(R.id.tv_about);

        mEditTextContent = (EditText) findViewById(R.id.et_chat_content);
        mEditTextContent.setFocusable(true);
        mEditTextContent.addTextChangedListener(textWatcher);
        mButTypeSelect = (ImageButton) findViewById(R.id.ib_type_select);
        mBtChatSend = (Button) findViewById(R.id.bt_chat_send);
        mListView = (ListView) findViewById(R.id.listview);
        // A touch on the list drops focus from the input box and hides the soft keyboard.
        mListView.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v != null && v.getWindowToken() != null) {
                        mEditTextContent.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // handles clicks.
                return false;
            }
        });
        mAdapter = new OnlineAndOtherChatMsgAdapter(this, mDataArrays);
        mListView.setAdapter(mAdapter);

        ib_chatting_smiley = (ImageButton) findViewById(R.id.ib_chatting_smiley);
        ll_vp_selected_index = (LinearLayout)findViewById(R.id.ll_vp_selected_index);
        ll_expression = (LinearLayout)findViewById(R.id.ll_expression);
        vp_id = (ViewPager)findViewById(R.id.vp_id);
        vp_id.setOnPageChangeListener(new MyOnPageChangeListener());

        // 聊天输入框获得焦点
        mEditTextContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏表情选择框
                if (ll_expression.isShown()) {
                    ll_expression.setVisibility(View.GONE);
                }
            }
        });

        // 聊天输入框失去焦点
        mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // 隐藏表情选择框
                if (ll_expression.isShown()) {
                    ll_expression.setVisibility(View.GONE);
                }
            }
        });

        mBtChatSend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks that Utils.isFastDoubleClick reports as too quick are dropped, so one tap
                // does not send the same text twice.
                if (!Utils.isFastDoubleClick()) {
                    if (Utils.checkNetInfo(context)) {
                        send();
                    } else {
                        Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        tv_about.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关于
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
            }
        });

        ib_chatting_smiley.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the emoji panel first hides the keyboard and shows the panel 300 ms
                // later, so the two do not show at the same time.
                if (ll_expression.getVisibility() == View.GONE) {
                    // 隐藏键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard of the focused view before the delayed panel appears.
                    inputMethodManager.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    try {
                        ll_expression.postDelayed(new Runnable() {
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
            public void onClick(View v) {
                showPhotoDialog();
            }
        });

    }

    // 显示上传图片提示框
    private void showPhotoDialog() {
        // The dialog and its views are built once and reused on later calls.
        if (mDialog == null) {
            View v = LayoutInflater.from(this).inflate(R.layout.liaotian_photodialog, null);
            bt_verify_certificate = (Button)v.findViewById(R.id.bt_verify_certificate);
            bt_artwork = (Button)v.findViewById(R.id.bt_artwork);
            bt_general = (Button)v.findViewById(R.id.bt_general);
            ll_container1 = (LinearLayout)v.findViewById(R.id.ll_container1);
            bt_take_photo1 = (Button)v.findViewById(R.id.bt_take_photo1);
            bt_select_photo1 = (Button)v.findViewById(R.id.bt_select_photo1);
            ll_container2 = (LinearLayout)v.findViewById(R.id.ll_container2);
            bt_take_photo2 = (Button)v.findViewById(R.id.bt_take_photo2);
            bt_select_photo2 = (Button)v.findViewById(R.id.bt_select_photo2);
            ll_container3 = (LinearLayout)v.findViewById(R.id.ll_container3);
            bt_take_photo3 = (Button)v.findViewById(R.id.bt_take_photo3);
            bt_select_photo3 = (Button)v.findViewById(R.id.bt_select_photo3);

            //普通碎化照片
            type = 3;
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
        // Each time the dialog opens, only the third button group is shown and the other two are
        // hidden.
        if(!mDialog.isShowing()){
            mDialog.show();
            ll_container3.setVisibility(View.VISIBLE);
            ll_container2.setVisibility(View.GONE);
            ll_container1.setVisibility(View.GONE);
        }
    }

    private void takePhoto() {
        // The camera needs mounted external storage because the photo is written to a MediaStore
        // external-content row.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // Inserts an empty image row to get a URI for the camera to write into. The result
            // intent is not read for camera photos; doPhoto queries this photoUri instead.
            photoUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_BY_TAKE_PHOTO);
        } else {
            Toast.makeText(context, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    private void pickAlbums() {
        Intent innerIntent = new Intent(); // "android.intent.action.GET_CONTENT"
        innerIntent.setType("image/*");
        innerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(innerIntent, SELECT_PIC_BY_PICK_ALBUMS);
    }

    private void doPhoto(int requestCode, Intent data) {

        // For a gallery pick the URI comes from the result intent; for a camera result photoUri
        // still holds the URI set in takePhoto or restored from saved state.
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
        // The DATA column holds the file path that the upload task reads.
        String[] pojo = { MediaStore.Images.Media.DATA };

        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(photoUri, pojo, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(pojo[0]);
            // A missing column or an empty cursor gives a null path, which stops the upload.
            picPath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            if (picPath == null) { // 没有文件路径，无法上传
                Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                return;
            }

            // The picture shows in the list as an outgoing row whose text is the local path, and
            // this happens only when a network is available.
            if (Utils.checkNetInfo(context)) {
                ChatMsgEntity entity = new ChatMsgEntity();
                entity.setMsgType(false);
                entity.setText(picPath);
                mDataArrays.add(entity);
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(mListView.getCount() - 1);
                if (mAdapter.getCount() <= 5) {
                    mListView.setStackFromBottom(false);
                } else {
                    mListView.setStackFromBottom(true);
                }
                // The upload runs in the background; its result appears only as a toast.
                new UploadPhotoTask(picPath).execute();
            }else{
                Toast.makeText(context, "网络连接错误，无法上传", Toast.LENGTH_LONG).show();
            }

            // A cursor from managedQuery is closed here only below API 14; on newer versions it is
            // left to the activity's managed-cursor handling.
            if (Build.VERSION.SDK_INT < 14) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri); // 相机返回时还要用
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed camera and gallery results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            doPhoto(requestCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onHomePressed() {
        // Lengthens the poll interval when the Home key is pressed.
        startPollService(mLongWaitTime);
    }

    @Override
    public void onHomeLongPressed() {
    }

    /**
     * errorMsg and isUploadSuccess keep their values between uploads; if parsing fails before
     * errorCode is read, the previous result stays in place.
     */
    private int errorMsg = -1;

    private int isUploadSuccess = -1;
    /**
     * On errorCode 0 the userId from the result object replaces Constant.userId. On 1 errorMsg is
     * read as an int, and on any other code it is reset to -1.
     */
    private void parserUploadJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject state = jsonObject.getJSONObject("state");
            isUploadSuccess = state.getInt("errorCode");
            if (isUploadSuccess == 0) {
                JSONObject result = jsonObject.getJSONObject("result");
                Constant.userId = result.getString("userId");
            } else if(isUploadSuccess == 1){
                errorMsg = state.getInt("errorMsg");
            }else{
                errorMsg = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty input box shows the send button in place of the photo button; clearing the box
     * swaps them back.
     */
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

    /**
     * The text is shown locally as an outgoing row and the box is cleared before the network
     * check, so with no network the message appears in the list but is not sent.
     */
    private void send() {
        try {
            String contString = mEditTextContent.getText().toString();
            if (contString.length() > 0) {
                ChatMsgEntity entity = new ChatMsgEntity();

                entity.setMsgType(false);
                entity.setText(contString);
                mDataArrays.add(entity);
                mAdapter.notifyDataSetChanged();
                // Clearing the text also fires textWatcher, which brings back the photo button.
                mEditTextContent.setText("");
                mListView.setSelection(mListView.getCount() - 1);
                if (mAdapter.getCount() <= 5) {
                    mListView.setStackFromBottom(false);
                } else {
                    mListView.setStackFromBottom(true);
                }
                // 网络连接正常就发送消息
                if (Utils.checkNetInfo(context)) {
                    // Passes the current Constant.answerId; the task stores the answerId that
                    // comes back for the next send.
                    new SendMsgTask(contString, Constant.answerId).execute();
                } else {
                    Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one text message and updates Constant.answerId from the reply; failure is reported
     * through the activity's errorCode field.
     */
    class SendMsgTask extends AsyncTask<Void, Void ,Void> {

        private String msgContent;
        private String answerId;

        public SendMsgTask(String msgContent, String answerId) {
            this.msgContent = msgContent;
            this.answerId = answerId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Map<String, String> textParams = new HashMap<String, String>();
                textParams.put("method", "sendMsg");
                textParams.put("userId", Constant.userId);
                textParams.put("msgContent", msgContent);
                textParams.put("answerId", answerId);
                String post = HttpUtil.httpPost(Constant.BASE_URL, textParams);
                if (!TextUtils.isEmpty(post)) {
                    // Any non-empty reply replaces Constant.answerId, with null when the reply has
                    // no answerId or errorCode is not 0.
                    Constant.answerId = parserAnswerJson(post);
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
            try {
                // errorCode is set by parserAnswerJson on the background thread and read here on
                // the UI thread after doInBackground returns.
                if (errorCode == 1) {
                    Toast.makeText(context, "消息发送失败，请重新发送", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last errorCode parsed from a send reply; -1 until the first reply is parsed.
     */
    private int errorCode = -1;

    /**
     * Returns result.answerId when state.errorCode is 0, and null for empty input, any other code
     * or a parse error. A code of 1 is left for SendMsgTask to report; any other code is logged
     * and shown with the raw JSON.
     */
    private String parserAnswerJson(String json) {
        String answerId = null;
        if (TextUtils.isEmpty(json)) {
            return answerId;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);

            JSONObject state = jsonObject.getJSONObject("state");
            errorCode = state.getInt("errorCode");
            if (errorCode == 0) {
                JSONObject result = jsonObject.getJSONObject("result");
                answerId = result.getString("answerId");
            } else if (errorCode != 1) {
                System.out.println("json " + json);
                toastOnUiThread("获取数据失败 " + json);
            }
        } catch (Exception e) {
        }
        return answerId;
    }

    /**
     * Uploads one image file with the user, photo type and answerId fields and reports the outcome
     * with a toast.
     */
    class UploadPhotoTask extends AsyncTask<Void, Void ,Void> {

        private String photoName;
        private String filePath;
        private String string;

        public UploadPhotoTask(String filePath) {
            this.filePath = filePath;
            // The name keeps the leading slash: "/storage/DCIM/a.jpg" gives "/a.jpg".
            photoName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Map<String, String> textParams = new HashMap<String, String>();
                textParams.put("method", "uploadPhoto");
                textParams.put("userId", Constant.userId);
                textParams.put("photoName", photoName);
                // type is read when the task runs, not when it is created.
                textParams.put("photoType", String.valueOf(type));
                textParams.put("answerId", Constant.answerId);
                // The text fields and the file both go to FileUpload.doPost; an exception leaves
                // string null, which onPostExecute treats as a failed upload.
                string = FileUpload.doPost(Constant.BASE_URL, textParams, new File(filePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Parsing runs on the UI thread; only errorCode 0 counts as success.
            if (!TextUtils.isEmpty(string)) {
                parserUploadJson(string);
                if (isUploadSuccess == 0) {
                    Toast.makeText(context, "上传成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "上传失败", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(context, "上传失败", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    private void initData() {
        // Clears the shared static list before reloading it for this instance.
        if(expressionList!=null&&expressionList.size()>0){
            expressionList.clear();
        }
        // The pages are built only once per instance, while myPagerAdapter is still null.
        if (myPagerAdapter == null) {
            //读取表情
            FaceConversionUtil faceConversionUtil = FaceConversionUtil
                    .getInstace();
            faceConversionUtil.getFileText(context);
            //获取表情数据
            expressionList = faceConversionUtil.getEmojis();

            // 获取页数
            List<List<ChatEmoji>> lists = initGridViewData();
            grids = new ArrayList<GridView>();
            // Padding, spacing and dot sizes come from dimension resources and are truncated to
            // whole pixels.
            int gv_padding_lr = (int) getResources().getDimension(R.dimen.chat_gv_padding_lr);
            int gv_padding_bt = (int) getResources().getDimension(R.dimen.chat_gv_padding_bt);
            int gv_spacing = (int) getResources().getDimension(R.dimen.chat_gv_spacing);

            int chat_dot_margin_lr = (int) getResources().getDimension(R.dimen.chat_dot_margin_lr);
            int chat_dot_wh = (int) getResources().getDimension(R.dimen.chat_dot_wh);

            // Each non-null page adds one grid and one dot, so grids and dots stay aligned by
            // index.
            for (int i = 0; i < lists.size(); i++) {
                List<ChatEmoji> emojis = lists.get(i);
                //生成gridview
                if (emojis != null) {
                    final GridView gv = new GridView(this);
                    gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    gv.setNumColumns(columns);

                    gv.setGravity(Gravity.CENTER);

                    gv.setPadding(gv_padding_lr, gv_padding_bt, gv_padding_lr, 0);
                    gv.setHorizontalSpacing(gv_spacing);
                    gv.setVerticalSpacing(gv_spacing);

                    ChatEmojiAdapter expressionImageAdapter = new ChatEmojiAdapter(this,
                            emojis);
                    gv.setAdapter(expressionImageAdapter);
                    gv.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ChatEmoji emoji = (ChatEmoji) gv.getItemAtPosition(position);

                            // The cursor position decides where an emoji goes or what backspace
                            // deletes.
                            int index = mEditTextContent.getSelectionStart();
                            Editable edit = mEditTextContent.getEditableText();

                            String content_all = edit.toString();
                            String content_forward = content_all.substring(0, index);

                            // Matches a bracketed token such as "[ok]", the text form of an emoji.
                            String reg = "\\[[^\\]]+\\]";
                            // A negative id marks the backspace entry that initGridViewData
                            // appends to each page.
                            if (emoji.getId() < 0) {
                                if (index > 0) {
                                    boolean delExpression = false;
                                    //得到Pattern对象
                                    Pattern p = Pattern.compile(reg);
                                    //获得匹配器对象
                                    Matcher m = p.matcher(content_forward);

                                    // The search starts at most five characters before the cursor,
                                    // so only tokens of three to five characters that end at the
                                    // cursor are deleted whole. For "hi[ok]" the search starts at
                                    // index 1, finds "[ok]", and the four characters before the
                                    // cursor are deleted.
                                    if (content_forward.length() >= 3) {
                                        boolean found = false;
                                        if (content_forward.length() == 3) {
                                            found = m.find(content_forward.length() - 3);
                                        } else if (content_forward.length() == 4) {
                                            found = m.find(content_forward.length() - 4);
                                        } else {
                                            found = m.find(content_forward.length() - 5);
                                        }

                                        // A match that does not end exactly at the cursor, as in
                                        // "[a]xy", is not deleted; one character is deleted
                                        // instead.
                                        if (found) {
                                            String flag = m.group();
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
                                Bitmap bitmap = BitmapFactory.decodeResource(
                                        getResources(), emoji.getId());
                                // The emoji drawable is scaled to a 50 dp square before it becomes
                                // a span.
                                bitmap = Bitmap.createScaledBitmap(bitmap, DPIUtil.dip2px(context, 50), DPIUtil.dip2px(context, 50), true);
                                ImageSpan imageSpan = new ImageSpan(bitmap);
                                SpannableString spannableString = new SpannableString(
                                        emoji.getCharacter());
                                spannableString.setSpan(imageSpan, 0, emoji.getCharacter().length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // The span covers the emoji's text code, so the box holds the code
                                // while the image is drawn in its place; a cursor at or past the
                                // end appends.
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
                    // Only the first dot starts focused, matching the ViewPager's first page.
                    if(i==0){
                        iv.setBackgroundResource(R.drawable.page_focused);
                    }else{
                        iv.setBackgroundResource(R.drawable.page_unfocused);
                    }
                    ll_vp_selected_index.addView(iv);
                }
            }

            // The adapter is created after all grids exist, and its presence marks the panel as
            // built.
            myPagerAdapter = new MyPagerAdapter(grids);
            vp_id.setAdapter(myPagerAdapter);
        }
    }

    class MyOnPageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int currentSelectIndex) {
            updateSelectedIndex(currentSelectIndex);
        }

        /**
         * 更改索引
         */
        private void updateSelectedIndex(int currentSelectIndex) {
            // Exactly one dot, the one at the selected page index, gets the focused background.
            int childCount = ll_vp_selected_index.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if(currentSelectIndex==i){
                    ll_vp_selected_index.getChildAt(i).setBackgroundResource(R.drawable.page_focused);
                }else{
                    ll_vp_selected_index.getChildAt(i).setBackgroundResource(R.drawable.page_unfocused);
                }
            }
        }
    }

    /**
     * Splits expressionList into pages of up to 20 emojis, each ending with a backspace entry.
     * With 45 emojis, page one closes at i=20 and page two at i=40, and the last index 44 closes a
     * third page of 5 emojis plus backspace, giving pages of 21, 21 and 6 entries. An empty list
     * gives no pages.
     */
    private List<List<ChatEmoji>> initGridViewData(){
        // 获取页数
        List<List<ChatEmoji>> lists = new ArrayList<List<ChatEmoji>>();
        List<ChatEmoji> list = null;
        for (int i = 0; i < expressionList.size(); i++) {
            // Every 20th index closes the current page with a backspace entry and opens a new one.
            if (i % pageExpressionCount == 0) {
                if(list!=null){
                    list.add(new ChatEmoji(-1, "backSpace", ""));
                    lists.add(list);
                }
                list = new ArrayList<ChatEmoji>();
            }
            if(list!=null){
                list.add(expressionList.get(i));
            }
            // The last element closes the final page, even when it is only partly full.
            if (i >= expressionList.size() - 1) {
                list.add(new ChatEmoji(-1, "backSpace", ""));
                lists.add(list);
            }
        }
        return lists;
    }

    // 请求退出的AsyncTask() 退出登录失败也退出系统
    class MyTuichuTask extends AsyncTask<Void, Void, String> {
        /**
         * Logs out on the server, then exits the whole application whether or not logout
         * succeeded.
         */
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(OtherQuestionActivity.this);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在退出系统....");
            progressDialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                Map<String, String> tParams = new HashMap<String, String>();
                tParams.put("method", "loginout");
                tParams.put("userId", Constant.userId);

                // 发生http请求
                String post = HttpUtil.httpPost(Constant.BASE_URL, tParams);

                if (!TextUtils.isEmpty(post)) {
                    // 解析json
                    parserTuichuJson(post);
                }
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
            // Both branches call exit, so the parsed code only matters to the branch taken, not to
            // the outcome.
            if (code1 == 0) {
                MyApplication.getInstance().exit();
            } else {
                // 接口异常也退出程序
                MyApplication.getInstance().exit();
            }
            super.onPostExecute(result);
        }
    }

    private int code1;
    private String msg1 = "";

    // 解析退出登录json
    private void parserTuichuJson(String json) {
        // code1 takes state.errorCode; msg1 becomes a success text when errorMsg is "0", otherwise
        // the server's errorMsg text.
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject state = jsonObject.getJSONObject("state");
            code1 = state.getInt("errorCode");
            if (state.getString("errorMsg").equals("0")) {
                msg1 = "退出成功";
            } else {
                msg1 = state.getString("errorMsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //当键盘事件监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //reset service delayTime
        startPollService(mLongWaitTime);
        // Every key press first resets the poll interval to two minutes, then goes to the
        // superclass's key handling.
        return keyDownHandle(keyCode, event);
    }

    /**
     * Starts PollService only when a network is available; otherwise it shows a toast and leaves
     * the interval unchanged.
     */
    private void startPollService(long waitTime) {
        if (Utils.checkNetInfo(context)) {
            // The interval travels through the static Constant.mWaitTime, so it has to be set
            // before the service starts.
            Constant.mWaitTime = waitTime;
            // A new intent replaces the stored one on each call; onDestroy stops the service with
            // the most recent one.
            intent = new Intent(context, PollService.class);
            startService(intent);
            System.out.println("OtherQuestionActivity startPollService waitTime is " + waitTime);
        } else {
            Toast.makeText(context, "网络连接错误，请检查网络", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the network state reported by the superclass into title text, which is set through the
     * handler's what 100 message.
     */
    @Override
    protected void timeHandle(boolean isNetWork) {
        String netState = "";
        if (isNetWork) {
            netState = "人工客服";
        } else {
            netState = "当前网络不可用";
        }
        Constant.handler.obtainMessage(100, netState).sendToTarget();
        super.timeHandle(isNetWork);
    }

}
