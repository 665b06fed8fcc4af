/*
 * Lists contacts filtered by the keyword passed in the "keyString" extra and walks the user
 * through sending a friend request to one of them. On creation MyTask filters
 * FindContactsPeopleActivity.listCPeoples on a background thread and fills a RefreshListView, and
 * footer pulls run MyTask again to append rows. Tapping a row stores the chosen id and name in
 * newUseId and newUserName. MyQurenAddTask then checks code and the user's own name before showing
 * a confirm dialog, and confirming starts SendMsgTask, which calls addFriend over a socket. The
 * fields code and msg are shared: parserAddJson writes them and the tasks read them.
 */
package com.obdelia.customerservice.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.ContactsPeopleAdapter;
import com.obdelia.customerservice.application.MyApplication;
import com.obdelia.customerservice.bean.ContactsPeople;
import com.obdelia.customerservice.util.HttpUtil;
import com.obdelia.customerservice.view.RefreshListView;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录里面的通讯人
 */
public class ContactsPeopleActivity extends MessageActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, RefreshListView.OnRefreshFooterListener {


    private LinearLayout ll_return_container;
    private RefreshListView listView;
    private ContactsPeopleAdapter adapter;
    /**
     * Replaced in onCreate by the "keyString" extra, which is null if the launching intent lacks
     * it.
     */
    private String keyword = "";
    private LinearLayout linearId;
    private ListView listvieWID;
    private TextView sshuomingId;
    /**
     * Compared with adapter.getCount() in onRefreshFooter; while it stays 0, any footer pull
     * counts as fully loaded.
     */
    private int totalCount = 0;
    /**
     * True only until the first footer pull, so only the initial MyTask shows a progress dialog
     * and later loads append without one.
     */
    private boolean state = true;//控制进度条显示的
    /**
     * Cleared after the first "data loaded" toast, so that toast appears at most once per screen.
     */
    private boolean state_add = true;//控制toast显示的
    /**
     * Starts at 0; sMyAddTask treats 0 as success and 5 as already friends, while MyQurenAddTask
     * blocks only on 10.
     */
    private int code;//添加好友的状态
    private String msg = "";//添加好友的提示


    private TextView tv_about;

    /**
     * Backs listvieWID; onItemClick reads rows from it when that list is tapped.
     */
    private ContactsPeopleAdapter adapter121;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactspeople);
        keyword = getIntent().getStringExtra("keyString");
        MyApplication.getInstance().addActivity(this);
        init();

    }

    private void init() {
        // context is inherited; onClick uses it to start AboutActivity, so it must be set before
        // any click can arrive.
        context = this;
        linearId = (LinearLayout) findViewById(R.id.linearId);
        listvieWID = (ListView) findViewById(R.id.listvieWID);
        sshuomingId = (TextView) findViewById(R.id.sshuomingId);
        tv_about = (TextView) findViewById(R.id.tv_about);
        ll_return_container = (LinearLayout) findViewById(R.id.ll_return_container);
        listView = (RefreshListView) findViewById(R.id.findListviewId);
        // Both lists share this activity as listener; onItemClick tells them apart by the parent
        // view id.
        listView.setOnItemClickListener(this);
        ll_return_container.setOnClickListener(this);
        tv_about.setOnClickListener(this);
        listView.setOnRefreshFooterListener(this);
        listvieWID.setOnItemClickListener(this);
        // Initial load; state is still true here, so this run shows the progress dialog and
        // creates the adapter.
        new MyTask().execute();
    }


    /**
     * 获取用户的添加好友id
     */
    private String newUseId = "";
    /**
     * Name shown in the confirm dialog; the Cancel button clears it together with newUseId.
     */
    private String newUserName = "";

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.findListviewId:
                // From this list the stored id is getUserName, while from listvieWID it is
                // getUserId; MyQurenAddTask compares it with Constant.userName to stop self-adds.
                newUseId = adapter.getItem(position).getUserName();
                newUserName = adapter.getItem(position).getRealName();
                new MyQurenAddTask().execute();
                break;
            case R.id.listvieWID:
                newUseId = adapter121.getItem(position).getUserId();
                newUserName = adapter121.getItem(position).getRealName();
                new MyQurenAddTask().execute();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_return_container:
                finish();
                break;

            case R.id.tv_about:
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);

                break;
        }

    }

    @Override
    public void onRefreshFooter(RefreshListView listView) {
        state = false;
        // Example: with 20 rows loaded and totalCount 0, the footer is hidden and the toast shows
        // once; later pulls only hide the footer.
        if (adapter.getCount() >= totalCount) {
            listView.setFooterViewVisibility(false);
            if (state_add) {
                state_add = false;
                Toast.makeText(this, "数据加载完毕", Toast.LENGTH_LONG).show();
            }
        } else {
            // Since state is now false, this run shows no dialog and its onPostExecute appends
            // through adapter.addList.
            new MyTask().execute();
            listView.setFooterViewVisibility(true);
        }
    }

    /**
     * 添加好友
     *
     */
    class sMyAddTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ContactsPeopleActivity.this);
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
                tParams.put("userId", Constant.userId);
                tParams.put("newUseId", newUseId);
                tParams.put("type", "ADDFriend");

                // An empty response skips parsing, so code and msg keep whatever values the last
                // parse left.
                String post = HttpUtil.httpPost(Constant.BASE_URL, tParams);
                if (!TextUtils.isEmpty(post)) {
                    parserAddJson(post);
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
            // Both success and unknown codes show msg; only code 5 gets a fixed message.
            if (code == 0) {//添加成功
                Toast.makeText(ContactsPeopleActivity.this, msg, Toast.LENGTH_LONG).show();
            } else if (code == 5) {//已经是好友
                Toast.makeText(ContactsPeopleActivity.this, "已经是好友，不能重复添加", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ContactsPeopleActivity.this, msg, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }


    }

    /**
     * 解析添加好友JSON
     *
     * @param json
     */
    private void parserAddJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Expects a "state" object holding errorCode and errorMsg; any parse failure is caught
            // and leaves code and msg as they were.
            JSONObject state = jsonObject.getJSONObject("state");
            // Set before errorMsg is read, so a reply missing errorMsg still updates code.
            code = state.getInt("errorCode");
            // An errorMsg of "0" is turned into the fixed success text; any other value is shown
            // to the user as-is.
            if (state.getString("errorMsg").equals("0")) {//添加成功
                msg = "添加成功";
            } else {
                msg = state.getString("errorMsg");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    class MyTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog = null;


        /**
         * Written by findFriendFromNick on the background thread and read in onPostExecute on the
         * UI thread.
         */
        private List<ContactsPeople> listCles = null;
        private String friends = "";

        /**
         * Always returns ""; its real output is the side effect of assigning listCles from
         * filterFriendFromNick.
         */
        public String findFriendFromNick(String keyString) {
            String friendString = "";

            // Read from a static field of another screen rather than from the network.
            List<ContactsPeople> list = FindContactsPeopleActivity.listCPeoples;
            listCles = filterFriendFromNick(keyString, list);
            return friendString;

        }

        @Override
        protected void onPreExecute() {

            if (state) {
                progressDialog = new ProgressDialog(ContactsPeopleActivity.this);
                progressDialog.setTitle("提示");
                progressDialog.setMessage("正在加载数据....");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // Any exception is printed and swallowed, so listCles keeps its previous value.
                friends = findFriendFromNick(keyword);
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


            // Only the first run creates the adapter and chooses which views are visible; every
            // later run appends to it.
            if (adapter == null) {
                adapter = new ContactsPeopleAdapter(ContactsPeopleActivity.this, listCles);

                listView.setAdapter(adapter);
                // An empty result hides linearId and the list and shows sshuomingId instead.
                if (listCles.size() == 0) {//暂时没有数据
                    linearId.setVisibility(View.GONE);
                    sshuomingId.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);

                } else {//有数据呢
                    linearId.setVisibility(View.VISIBLE);
                    sshuomingId.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            } else {
                adapter.addList(listCles);
                adapter.notifyDataSetChanged();
            }

            super.onPostExecute(result);
        }
    }


    /**
     * Does no background work; its onPostExecute runs the checks on the UI thread and then opens
     * the confirm dialog.
     */
    class MyQurenAddTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ContactsPeopleActivity.this);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在添加好友....");
            progressDialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (code == 10) {//已经是好友
                Toast.makeText(ContactsPeopleActivity.this, "已经是好友，不能重复添加", Toast.LENGTH_LONG).show();
            } else {

                // Self-add check; returning here skips both the dialog and super.onPostExecute.
                if (newUseId.equals(Constant.userName)) {
                    Toast.makeText(ContactsPeopleActivity.this, "不能添加自己为好友", Toast.LENGTH_LONG).show();
                    return;
                }
                dialog("确认添加" + newUserName + "为好友吗？？");
            }
            super.onPostExecute(result);
        }


    }

    /**
     * Confirm starts SendMsgTask with the current newUseId; Cancel clears newUseId and newUserName
     * so a stale choice is not reused.
     */
    protected void dialog(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The id is handed to the task's constructor at click time, so later
                        // changes to newUseId do not reach this task.
                        new SendMsgTask(newUseId).execute();
                    }
                });

        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        newUseId = "";
                        newUserName = "";


                    }
                });
        builder.create().show();
    }

    /**
     * Sends {"dohandle":"addfriend","src_username","dst_username"} as one serialized String to
     * STATION_ADDRESS:STATION_PORT and reads one String back. Returns "" on a connect timeout or
     * on any I/O, JSON or class error.
     */
    public String addFriend(String src_username, String dst_username) {
        Socket s = null;
        ObjectInputStream ois = null;
        String ret = "";
        try {
            JSONObject outjson = new JSONObject();
            outjson.put("dohandle", "addfriend");
            outjson.put("src_username", src_username);
            outjson.put("dst_username", dst_username);
            s = new Socket();
            // 连接到Socket并设置超时时间
            SocketAddress endpoint = new InetSocketAddress(Constant.STATION_ADDRESS, Constant.STATION_PORT);
            try {
                // The timeout covers only connecting; on SocketTimeoutException the socket is
                // closed and "" returned at once, while other connect errors fall to the outer
                // catch.
                s.connect(endpoint, Constant.TIMEOUT);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                try {
                    s.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return ret;
            }
            // The request is written before the ObjectInputStream is built, since that constructor
            // blocks until the peer's stream header arrives.
            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            oos.writeObject(outjson.toString());
            ois = new ObjectInputStream(s.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Only java.lang.String may be deserialized; any other class raises
                    // InvalidClassException, an IOException, so the caller gets "".
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in response");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Proxy classes are rejected in the same way, so a reply can only resolve to a
                    // plain String.
                    throw new InvalidClassException("Unexpected proxy class in response");
                }
            };
            ret = (String) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Reached after success and after every caught exception except the connect timeout,
            // which has already closed the socket.
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    class SendMsgTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog = null;
        /**
         * Shadows the activity's state field inside this task.
         */
        private Boolean state;
        private String newUserID;

        public SendMsgTask(String newUserID) {
            this.newUserID = newUserID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ContactsPeopleActivity.this);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在发送请求....");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * The request counts as sent once the server has answered; addFriend gives "" when it
         * could not reach the server or read its reply.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            String reply = "";

            try {
                reply = addFriend(Constant.userName, newUserID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            state = !TextUtils.isEmpty(reply);
            return state;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {//成功
                // Finishes the activity held in Constant.contActivity as well as this one.
                Constant.contActivity.finish();
                finish();
            } else {
                // Shown whenever addFriend yields an empty reply, whatever the cause.
                Toast.makeText(ContactsPeopleActivity.this, "请求发送失败，请检查网络", Toast.LENGTH_LONG).show();
            }
        }
    }
}
