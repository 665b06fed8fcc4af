/*
 * Serves as a base chat activity: it listens for push broadcasts, plays a ringtone or posts a
 * status-bar notification for them, and turns specially formatted system messages into
 * friend-request dialogs whose answers are posted back over HTTP. isSpeci parses the pushed JSON
 * and stores ruuid, suuid and the colon-split message in fields that systemMsg, onCreateDialog,
 * SendAccept and the two AsyncTasks read later, so the dialog buttons act on whatever system
 * message was parsed last. It also polls a network check on a timer, builds and filters contact
 * lists from JSON, and downloads files over a socket as serialized String and byte[] objects,
 * publishing progress through mProgressCount.
 */
package com.obdelia.customerservice.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import com.obdelia.customerservice.Constant;
import com.obdelia.customerservice.R;
import com.obdelia.customerservice.bean.ContactsPeople;
import com.obdelia.customerservice.util.FileUtils;
import com.obdelia.customerservice.util.HomeWatcher;
import com.obdelia.customerservice.util.HttpUtil;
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

public class MessageBaseActivity extends Activity implements
		HomeWatcher.OnHomePressedListener {
	protected Context context;
	protected Intent intent;
	/**
	 * Colon-split fields of the last system message accepted by isSpeci, null until one arrives:
	 * index 0 is the leading marker, index 1 the requester's name in a request or the accept flag
	 * in a reply, index 2 the name or id used in replies.
	 */
	private String[] msgBodys;
	/**
	 * Ids copied from the last system message; replies are posted with userId=ruuid and
	 * ruserId=suuid, while the add-friend request uses them the other way round.
	 */
	private String ruuid = "", suuid = "";
	private NotificationReceiver notificationReceiver = new NotificationReceiver();
	protected NotificationManager mNotificationManager = null;
	protected Notification mNotification = null;
	/**
	 * One fixed id for every notification posted here, so a new one replaces the previous one and
	 * unregisterNotificationReceiver can cancel it.
	 */
	private int Notification_ID_BASE = 197738;
	private HomeWatcher mHomeWatcher = null;
	/**
	 * Download progress as a percentage, written by downloadFile on a background thread and polled
	 * by NewImageViewerActivity's progress thread.
	 */
	protected int mProgressCount = 0;
	protected long mLoginAgainWaitTime = 0;
	protected Socket mSocket = null;
	private Timer mTimer = null;
	protected Vibrator vibrator = null;

	/**
	 * Called on the Timer thread, not the UI thread, with the result of Utils.checkNetInfo; it is
	 * empty here, so an override that touches views must post back to the main thread.
	 */
	protected void timeHandle(final boolean isNetWork) {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	registerNotificationReceiver();

      	mTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
            	try {
            		// Reads the context field, which this class never assigns;
            		// NewImageViewerActivity sets it right after super.onCreate, before the first
            		// run one second later.
            		timeHandle(Utils.checkNetInfo(context));
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            }
        };
        // First run after 1000 ms, then every 5000 ms, until onDestroy cancels the timer.
        mTimer.schedule(task, 1000, 5000);
    }

    @Override
    protected void onResume() {
    	try {
          	// Created only once per instance, so repeated resumes do not stack watchers; onDestroy
          	// detaches and stops it.
          	if(mHomeWatcher == null) {
        		mHomeWatcher = new HomeWatcher(this);
        		mHomeWatcher.setOnHomePressedListener(this);
        		mHomeWatcher.startWatch();
        	}
          	// With the flag cleared, messages arriving while this activity is in front only play
          	// the ringtone instead of posting a notification.
          	Constant.fNotification = false;
        	stopNotification();
            super.onResume();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();

		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so this must run exactly once per onCreate.
		unregisterNotificationReceiver();

    	if(mHomeWatcher != null) {
    		mHomeWatcher.setOnHomePressedListener(null);
    		mHomeWatcher.stopWatch();
    	}

    	if(mTimer != null) {
    		mTimer.cancel();
    		mTimer = null;
    	}

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wisdom.push.SHOW_NOTIFICATION");
        filter.addAction("com.wisdom.push.NOTIFICATION_CLICKED");
        filter.addAction("com.wisdom.push.NOTIFICATION_CLEARED");
        // 只接收持有推送权限（同一签名）的发送者的广播
        registerReceiver(notificationReceiver, filter, "com.obdelia.customerservice.permission.PUSH", null);
    }

    private class NotificationReceiver extends BroadcastReceiver {
        public NotificationReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Runs for all three registered actions, including clicked and cleared, before the
			// action is checked; for SHOW_NOTIFICATION, decodeMsg then calls sound a second time
			// with the message text.
			sound("有新消息");

            if ("com.wisdom.push.SHOW_NOTIFICATION".equals(action)) {
                String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
                String notificationFrom = intent.getStringExtra("NOTIFICATION_FROM");
				String packetId = intent.getStringExtra("PACKET_ID");
                Log.d("debuginfo", "notif:" + notificationMessage + "from:"
                        + notificationFrom);

                // decodeMsg runs before sendFlag, so an override of sendFlag already sees ruuid,
                // suuid and msgBodys updated when the message was a system one.
                decodeMsg(notificationMessage);
                sendFlag(notificationFrom, packetId);
            }
        }
    }

    private void unregisterNotificationReceiver() {
         mNotificationManager.cancel(Notification_ID_BASE);
         unregisterReceiver(notificationReceiver);
    }

	@Override
	protected Dialog onCreateDialog(int id) {

		// An unknown id returns this empty builder's dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// Id 1 is an incoming friend request; its buttons answer through SendAccept or SendRefuse.
		case 1:
			builder = new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage(msgBodys[1] + "请求加您为好友")
					.setPositiveButton("同意",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SendAccept();
								}
							})
					.setNegativeButton("拒绝",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									SendRefuse();
								}
							});

			break;
		case 2:
			// Id 2 answers a request sent earlier: a second field of "1" means accepted, anything
			// else refused.
			if (msgBodys[1].equals("1")) {
				builder = new AlertDialog.Builder(this).setTitle("提示")
						.setMessage(msgBodys[2] + "已成为您的好友")
						.setPositiveButton("确定", null);
			} else {
				builder = new AlertDialog.Builder(this).setTitle("提示")
						.setMessage(msgBodys[2] + "好友请求被拒绝")
						.setPositiveButton("确定", null);
			}
			break;
		default:
			break;
		}
		return builder.create();
	}

	protected void SendAccept() {
		// The reply is @$*$@:flag:id:@$*$@; with flag 1 and msgBodys[2] = "u42" it is
		// "@$*$@:1:u42:@$*$@", which ends in :@$*$@ and splits into four fields, exactly the shape
		// isSpeci accepts as a system message.
		new SendSystemMsgTask("@$*$@:1:" + msgBodys[2] + ":@$*$@", ruuid)
				.execute();

		// 添加为好友
		new MyAddTask().execute();
	}

	protected void SendRefuse() {
		new SendSystemMsgTask("@$*$@:0:" + msgBodys[2] + ":@$*$@", ruuid)
				.execute();
	}

	protected void decodeMsg(String msg) {
		sound(msg);

		// Only messages accepted by isSpeci reach systemMsg, and isSpeci is also what refreshes
		// the fields systemMsg and the dialogs read.
		if (isSpeci(msg)) {
			systemMsg();
		}
	}

	protected void sendFlag(String from, String packetId) {
	}

	protected void systemMsg() {
		// The first field is the leading marker: a message opening with $@*@$ is a friend request
		// and shows dialog 1, anything else, such as the @$*$@ replies built by SendAccept and
		// SendRefuse, shows dialog 2.
		if (msgBodys[0].endsWith("$@*@$")) {
			removeDialog(1); // 每条推送显示自己的名字
			showDialog(1);
		} else {
			removeDialog(2); // 每条推送显示自己的名字
			showDialog(2);
		}
	}

	protected boolean isSpeci(String msg) {
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String msgContent = jsonObject.getString("msg");
			// Needs one of the two trailing markers and exactly four colon-separated fields;
			// "$@*@$:N:7:$@*@$" passes, while a name containing a colon adds a field and the
			// message is treated as ordinary.
			if ((msgContent.endsWith(":$@*@$") || msgContent
					.endsWith(":@$*$@"))
					&& msgContent.split(":").length == 4) {
				// 只有系统消息才改变回复所用的ID
				ruuid = jsonObject.getString("ruuid");
				suuid = jsonObject.getString("suuid");
				msgBodys = msgContent.split(":");
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	class SendSystemMsgTask extends AsyncTask<Void, Void, Void> {

		private String msgContent;
		private String userId;

		public SendSystemMsgTask(String msgContent, String userId) {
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
				// Ids are read from the activity fields when the task runs, not when it was
				// created, so a system message parsed in between changes the recipients.
				textParams.put("userId", ruuid);
				textParams.put("message", msgContent);
				textParams.put("ruserId", suuid);
				// The response is not read; any exception is printed and swallowed.
				HttpUtil.httpPost(Constant.BASE_URL, textParams);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	
	public void sound(String msg) {
		// Nothing in this class sets the flag to true; onResume and stopNotification only clear
		// it.
		if(Constant.fNotification) {
			startNotification(msg);
		}		
		else {		
            // Default notification ringtone is played immediately and not kept, so it cannot be
            // stopped later from here.
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
                    notification);
            r.play();
		}
	}
	
	protected void stopNotification() {
		Constant.fNotification = false;
	}
	
	protected void startNotification(String msg) {
		try {
			// Checked again because startNotification is protected and can be called without going
			// through sound.
			if(Constant.fNotification) {
                int icon = R.drawable.icon;
                CharSequence tickerText = msg;
                long when = System.currentTimeMillis();

                mNotification = new Notification(icon, tickerText, when);
                mNotification.defaults |= Notification.DEFAULT_SOUND;
                // Plain assignment replaces all flags, leaving only auto-cancel, so the
                // notification disappears once tapped.
                mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                mNotification.contentView = null;

                CharSequence contentTitle = msg;
                CharSequence contentText = msg;

                Intent appIntent = new Intent(Intent.ACTION_MAIN);
                appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // getLocalClassName is relative to the package, so from NewImageViewerActivity the
                // target is com.obdelia.customerservice + "." + activity.NewImageViewerActivity,
                // reopening the subclass that posted it.
                appIntent.setComponent(new ComponentName(this.getPackageName(), this.getPackageName() + "." + this.getLocalClassName()));
                // NEW_TASK is needed because the intent is fired from the notification, outside
                // any activity's task.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appIntent, 0);
                mNotification.contentIntent = contentIntent;
                // Uses the context field rather than this, so a subclass must have set context
                // first.
                mNotification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

                mNotificationManager.notify(Notification_ID_BASE, mNotification);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHomePressed() {
	}

	@Override
	public void onHomeLongPressed() {
	}	

        /**
         * Builds contacts from a JSON array of objects with username, usernick and userpic; an
         * empty string returns an empty list, and because entries are only copied into the result
         * after the loop, a parse error anywhere also gives an empty list.
         */
        protected List<ContactsPeople> createFriendList(String friends) {
            List<ContactsPeople> listCPeoples = new ArrayList<ContactsPeople>();
            if (!friends.equals("")) {
                try {
                    JSONArray jsonArray = new JSONArray(friends);

                    List<ContactsPeople> listYK = new ArrayList<ContactsPeople>();
                    List<ContactsPeople> liston = new ArrayList<ContactsPeople>();//在线
                    List<ContactsPeople> listDown = new ArrayList<ContactsPeople>();//离线

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        ContactsPeople contactsPeople = new ContactsPeople();
                        String strName = (String) jsonObj.get("username");
                        contactsPeople.setUserName(strName);
                        contactsPeople.setRealName(jsonObj.getString("usernick"));
                        contactsPeople.setCoding(jsonObj.getString("userpic"));
                        contactsPeople.setStateOnLine("1");
                        contactsPeople.setNoReadMsgCount("0");
                        // Contacts whose nickname contains this marker are pinned; add(0) stores
                        // them in reverse arrival order.
                        if (contactsPeople.getRealName().contains("艺控")) {
                            listYK.add(0, contactsPeople);
                        } else if (contactsPeople.getStateOnLine().equals("0")) {
                            listDown.add(contactsPeople);
                        } else {
                            liston.add(contactsPeople);
                        }
                    }
                    for (ContactsPeople contactsPeople : listDown) {
                        listCPeoples.add(contactsPeople);
                    }
                    for (ContactsPeople contactsPeople : liston) {
                        listCPeoples.add(contactsPeople);
                    }
                    // Final order is marked contacts, then the offline list, then the online list;
                    // inserting each at index 0 reverses listYK again, so JSON order A, B becomes
                    // listYK B, A and the result starts A, B.
                    for (ContactsPeople contactsPeople : listYK) {
                        listCPeoples.add(0, contactsPeople);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return listCPeoples;
        }

		/**
		 * Sends a JSON request as a serialized String, reads a JSON reply with errcode and
		 * filesize, then reads byte[] objects until filesize bytes arrive. Returns 0 whenever
		 * errcode is "0", including when the file already exists locally and nothing is read, and
		 * -1 otherwise.
		 */
		protected int downloadFile(String filename, String path) {

        Socket device = null;
        SocketAddress remoteAddress;
        int ret = -1;
        File file = null;
        FileOutputStream os = null;

        try{        
        	device = new Socket();

            try
            {
            	remoteAddress = new InetSocketAddress(Constant.STATION_ADDRESS, Constant.STATION_PORT);
                device.connect(remoteAddress, Constant.TIMEOUT);
            }
            catch (SocketTimeoutException e) 
            {
            	e.printStackTrace();
            	ret = -1;
            }
            catch(IOException e) {
            	ret = -1;
            	e.printStackTrace();
            }

            
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("dohandle", "downfile");
			jsonObject.put("filename", filename);				
			String send = jsonObject.toString();
			ObjectOutputStream oos = new ObjectOutputStream(
					device.getOutputStream());
			oos.writeObject(send);
			oos.flush();

            ObjectInputStream ois = openObjectInput(device.getInputStream());
            String strBuffer;
            strBuffer = (String)ois.readObject();
            JSONObject jsonObject1 = new JSONObject(strBuffer);
            if(((String)jsonObject1.get("errcode")).equals("0")) {
                // getName drops any directories, so a filename of "a/b/pic.jpg" is saved as
                // path/pic.jpg.
                file = new File(path, new File(filename).getName()); // 只写在本目录下
                int count = Integer.parseInt((String)jsonObject1.get("filesize"));

                createDir(path);
                // An existing file is kept unchanged and the transferred data is not read; ret
                // still becomes 0.
                if(!file.exists()) {
                    file.createNewFile();
                    os = new FileOutputStream(file);
                    byte[] buffer;
                    int curCount = 0;

                    while (curCount < count) {
                        buffer = (byte[]) ois.readObject();
                        if(buffer.length > 0) {
                        	os.write(buffer, 0, buffer.length);
                        }
                        curCount += buffer.length;
                        // Multiplying as long before dividing avoids int overflow on large files;
                        // 512000 of 1024000 bytes gives 50. A filesize of 0 skips the loop, so no
                        // division by zero happens.
                        mProgressCount = (int) (curCount * 100L / count);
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
			device.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Resolves only String and byte[] (class name "[B"); any other class in the stream raises
	 * InvalidClassException before it is loaded, which downloadFile's catch turns into a -1
	 * result.
	 */
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!"[B".equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unsupported class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	protected void createDir(String path) {
        // The directory is created only when external storage is mounted; otherwise the later
        // createNewFile in downloadFile can throw and the download returns -1.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {

            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

	}

        /**
         * 对用户进行模糊查询
         */
        protected List<ContactsPeople> filterFriendFromNick(String keyString, List<ContactsPeople> listContactsPeoples) {

            List<ContactsPeople> listFriend = new ArrayList<ContactsPeople>();
            try {
                // An empty key returns the caller's list object itself, not a copy; any other key
                // builds a new list by case-insensitive substring match on the real name.
                if (keyString.equals("")) {
                    listFriend = listContactsPeoples;
                } else {
                    for (ContactsPeople contactsPeople : listContactsPeoples) {
                        if (contactsPeople.getRealName().toLowerCase().contains(keyString.toLowerCase()))
                            listFriend.add(contactsPeople);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return listFriend;
        }

        protected void saveImageToPhoto(Context context, Bitmap newBitmap) {
            ContentResolver cr = context.getContentResolver();
            // Current time in milliseconds is used as the image title.
            String filename = String.valueOf(System.currentTimeMillis());
            MediaStore.Images.Media.insertImage(cr, newBitmap, filename,
                    "");
            // MEDIA_MOUNTED 只有系统能发，这里请媒体扫描更新图库
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .parse("file://"
                            + Environment
                            .getExternalStorageDirectory())));
        }

        /**
         * Back starts the activity resolved for CATEGORY_HOME instead of finishing this one, so
         * the chat stays on the back stack; other keys go to Activity.onKeyDown.
         */
        protected boolean keyDownHandle(int keyCode, KeyEvent event) {

            PackageManager pm = getPackageManager();
            ResolveInfo homeInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);

            if (keyCode == KeyEvent.KEYCODE_BACK) {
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

        protected void startActivitySafely(Intent intent) {
            // NEW_TASK lets the target start in its own task; a missing or forbidden target is
            // only logged, so Back then shows no change.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // 添加好友用到的task
        class MyAddTask extends AsyncTask<Void, Void, String> {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(MessageBaseActivity.this);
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
                    // Here suuid is the user and ruuid the new friend, the reverse of the ids in
                    // the reply posted by SendSystemMsgTask.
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
}
