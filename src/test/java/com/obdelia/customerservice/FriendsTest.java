/*
 * Exercises the friends tab and its heartbeat service, which holds the station socket in
 * Constant.Login_S and reads pushes on mReceiveThread. The tests act as a second user through
 * Peer. Peer.ask sends a one-off request, new Peer(name) opens another signed-in connection, and
 * push() reads what the server forwards to that connection. Friend requests and answers are also
 * delivered as SHOW_NOTIFICATION broadcasts. On the app side the tests check dialogs, toasts and
 * list rows. Static fields in Constant and on the activities are read and set directly, so each
 * test signs in fresh users from TestSupport.newUser.
 */
package com.obdelia.customerservice;

import static com.obdelia.customerservice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdelia.customerservice.activity.ChattingActivity;
import com.obdelia.customerservice.activity.ContactsPeopleActivity;
import com.obdelia.customerservice.activity.FindContactsPeopleActivity;
import com.obdelia.customerservice.activity.MasterStationActivity;
import com.obdelia.customerservice.bean.ContactsPeople;
import com.obdelia.customerservice.service.MasterStationHeartBeatService;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends tab, finding and adding friends, and the friend-request push. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Rule through which the tests start the services that the tab only requests.
	 */
	@Rule
	public final TestSupport.Session session = new TestSupport.Session();

	/**
	 * Both fields are set by openFriendsTab, which must run before reader() or friendList() are
	 * used.
	 */
	private MasterStationActivity friendsTab;
	private ServiceController<?> heartBeat;

	/** Signs in and opens the friends tab; its heartbeat service is started as Android would. */
	private void openFriendsTab(String name) throws Exception {
		TestSupport.signIn(name);
		friendsTab = Robolectric.buildActivity(MasterStationActivity.class).setup().get();
		// The one-element array lets the lambda keep the intent it finds; the wait passes only
		// once the tab has signed in and asked for the service.
		Intent[] service = new Intent[1];
		waitFor(() -> (service[0] = shadowOf(friendsTab).getNextStartedService()) != null); // signed in
		assertEquals(MasterStationHeartBeatService.class.getName(), service[0].getComponent().getClassName());
		heartBeat = session.startService(service[0]);
	}

	/** The service's thread that reads the pushes. */
	private Thread reader() throws Exception {
		// The reader thread is private to the service, so it is read by reflection from the
		// running instance held in heartBeat.
		Field thread = MasterStationHeartBeatService.class.getDeclaredField("mReceiveThread");
		thread.setAccessible(true);
		return (Thread) thread.get(heartBeat.get());
	}

	@Test
	public void theServiceReadsWithOneThreadAndStopsWithoutSigningInAgain() throws Exception {
		openFriendsTab(TestSupport.newUser("stop"));
		Thread reading = reader();
		heartBeat.startCommand(0, 2); // started again, as Android may
		assertEquals(reading, reader());
		MasterStationActivity.mLoginAgainSound = true;
		session.stopService(heartBeat);
		reading.join(20000);
		assertTrue(!reading.isAlive());
		assertTrue(MasterStationActivity.mLoginAgainSound); // no request to sign in again was made
	}

	private ListView friendList() {
		return friendsTab.findViewById(R.id.ab_main_listviewId);
	}

	/**
	 * Returns an empty string when no dialog has been shown, so waits can poll before any dialog
	 * exists.
	 */
	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Queries the server directly, bypassing the app, and returns the friends field as a JSON
	 * array string.
	 */
	private static String friendsOf(String name) throws Exception {
		return new JSONObject(Peer.ask(new JSONObject().put("dohandle", "friendlist").put("src_user", name)))
				.getString("friends");
	}

	@Test
	public void acceptedRequestAddsTheFriendAndChatsShowABadge() throws Exception {
		String me = TestSupport.newUser("tab"), other = TestSupport.newUser("tab");
		openFriendsTab(me);
		Peer peer = new Peer(other);
		Peer.ask(new JSONObject().put("dohandle", "addfriend").put("src_username", other).put("dst_username", me));
		waitFor(() -> dialogMessage().equals(other + "请求加您为好友"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JSONObject answer = peer.push();
		assertEquals("addfriend_2", answer.getString("dohandle"));
		assertEquals(me, answer.getString("src_username"));
		waitFor(() -> friendList().getCount() == 1);
		assertEquals(other, Constant.FriendList.get(0));

		// The row's ContactsPeople is fetched once and polled, because a message from the friend
		// updates its unread count to 1 in place.
		Peer.sends(other, me, "1", "你好");
		ContactsPeople friend = (ContactsPeople) friendList().getAdapter().getItem(0);
		waitFor(() -> friend.getNoReadMsgCount().equals("1"));

		// Tapping the friend opens the chat with the friend as extra and sets ToUserName and
		// DisplayHistoryFlag, which the chat screen reads as statics.
		friendList().performItemClick(null, 0, 0);
		Intent chat = shadowOf(friendsTab).getNextStartedActivity();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other, ((ContactsPeople) chat.getSerializableExtra("friend")).getUserName());
		assertEquals(other, Constant.ToUserName);
		assertEquals(0, Constant.DisplayHistoryFlag);

		// The add button passes the signed-in name to the finder.
		friendsTab.findViewById(R.id.ab_main_btnAddNewpepleId).performClick();
		Intent find = shadowOf(friendsTab).getNextStartedActivity();
		assertEquals(FindContactsPeopleActivity.class.getName(), find.getComponent().getClassName());
		assertEquals(me, find.getStringExtra("username"));
		peer.close();
	}

	@Test
	public void findAndAddAFriend() throws Exception {
		String me = TestSupport.newUser("find"), other = TestSupport.newUser("find");
		openFriendsTab(me);
		Peer peer = new Peer(other);
		Intent intent = new Intent().putExtra("username", me);
		// listCPeoples is static, so it is replaced before the finder starts; the wait then sees
		// only what this screen loaded, and none of it may be the user itself.
		FindContactsPeopleActivity.listCPeoples = new ArrayList<ContactsPeople>();
		FindContactsPeopleActivity find = Robolectric.buildActivity(FindContactsPeopleActivity.class, intent).setup().get();
		waitFor(() -> !FindContactsPeopleActivity.listCPeoples.isEmpty());
		for (ContactsPeople people : FindContactsPeopleActivity.listCPeoples) {
			assertTrue(!people.getUserName().equals(me));
		}

		// An empty search only toasts; the upper-case name must still give exactly one result, so
		// the search has to ignore case.
		find.findViewById(R.id.btnSelectId).performClick();
		assertEquals("请输入查找昵称", ShadowToast.getTextOfLatestToast());
		((EditText) find.findViewById(R.id.editNeiRongId)).setText(other.toUpperCase());
		find.findViewById(R.id.btnSelectId).performClick();
		Intent search = shadowOf(find).getNextStartedActivity();
		ContactsPeopleActivity found = Robolectric.buildActivity(ContactsPeopleActivity.class, search).setup().get();
		ListView list = found.findViewById(R.id.findListviewId);
		waitFor(() -> list.getAdapter() != null);
		// The adapter also counts a footer row.
		assertEquals(1, list.getAdapter().getCount() - 1); // less the footer
		// A keyword with no match must show the empty-data text on that screen.
		ContactsPeopleActivity none = Robolectric.buildActivity(ContactsPeopleActivity.class,
				new Intent().putExtra("keyString", "无此人")).setup().get();
		waitFor(() -> TestSupport.screen(none.getWindow().getDecorView()).contains("暂时没有数据"));
		list.performItemClick(null, 0, 0);
		waitFor(() -> dialogMessage().startsWith("确认添加" + other));
		// a request that never reached the server is told as such, and the page stays
		Constant.STATION_PORT = 1;
		// Port 1 makes the add request fail to connect; finally restores 5469 so the rest of this
		// test and later tests reach the server.
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> "请求发送失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(!found.isFinishing());
		} finally {
			Constant.STATION_PORT = 5469;
		}
		// The current dialog is remembered so the next wait passes only on a new confirmation
		// dialog, not the old one.
		AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
		list.performItemClick(null, 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != sending && dialogMessage().startsWith("确认添加" + other));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// other receives addfriend from me and answers addfriend_2 itself; the row, the toast and
		// other's friend list on the server must all show the new friendship.
		JSONObject request = peer.push();
		assertEquals("addfriend", request.getString("dohandle"));
		assertEquals(me, request.getString("src_username"));
		Peer.ask(new JSONObject().put("dohandle", "addfriend_2").put("src_username", other).put("dst_username", me));
		waitFor(() -> friendList().getCount() == 1);
		assertEquals(other + "已成为您的好友", ShadowToast.getTextOfLatestToast());
		assertEquals(me, new JSONArray(friendsOf(other)).getJSONObject(0).getString("username"));

		// picking oneself is refused
		ContactsPeople self = new ContactsPeople();
		// A result naming the signed-in user is the only entry; choosing it must only toast.
		self.setUserName(me);
		self.setRealName(me);
		self.setCoding("mr");
		self.setStateOnLine("1");
		FindContactsPeopleActivity.listCPeoples = new ArrayList<ContactsPeople>();
		FindContactsPeopleActivity.listCPeoples.add(self);
		found = Robolectric.buildActivity(ContactsPeopleActivity.class, new Intent().putExtra("keyString", me))
				.setup().get();
		ListView mine = found.findViewById(R.id.findListviewId);
		waitFor(() -> mine.getAdapter() != null);
		mine.performItemClick(null, 0, 0);
		waitFor(() -> "不能添加自己为好友".equals(ShadowToast.getTextOfLatestToast()));
		peer.close();
	}

	@Test
	public void pushedFriendRequestIsAcceptedAndAnswered() throws Exception {
		String me = TestSupport.newUser("push"), other = TestSupport.newUser("push");
		openFriendsTab(me);
		String myId = Constant.userId;
		String otherId = new JSONObject(TestSupport.login(other)).getJSONObject("result").getString("userId");
		String request = new JSONObject().put("msg", "$@*@$:小王:" + other + ":$@*@$").put("ruuid", myId)
				.put("suuid", otherId).toString();
		friendsTab.sendBroadcast(new Intent("com.wisdom.push.SHOW_NOTIFICATION")
				.putExtra("NOTIFICATION_MESSAGE", request).putExtra("NOTIFICATION_FROM", other));
		waitFor(() -> dialogMessage().equals("小王请求加您为好友"));
		// an ordinary message while the dialog is open does not change whom the answer is for
		friendsTab.sendBroadcast(new Intent("com.wisdom.push.SHOW_NOTIFICATION").putExtra("NOTIFICATION_MESSAGE",
				new JSONObject().put("msg", "你好").put("ruuid", myId).put("suuid", "x" + otherId).toString()));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> friendsOf(me).contains(other));

		// An answer message carrying 1 and the name must produce the became-friends dialog.
		String answer = new JSONObject().put("msg", "@$*$@:1:小王:@$*$@").put("ruuid", myId).put("suuid", otherId)
				.toString();
		friendsTab.sendBroadcast(new Intent("com.wisdom.push.SHOW_NOTIFICATION").putExtra("NOTIFICATION_MESSAGE", answer));
		waitFor(() -> dialogMessage().equals("小王已成为您的好友"));

		// a later request and answer show their own name
		friendsTab.sendBroadcast(new Intent("com.wisdom.push.SHOW_NOTIFICATION").putExtra("NOTIFICATION_MESSAGE",
				request.replace("小王", "小李")));
		// Swapping the name checks that each dialog takes its name from its own message; rejecting
		// and then an answer with 0 in place of 1 gives the rejection dialog.
		waitFor(() -> dialogMessage().equals("小李请求加您为好友"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		friendsTab.sendBroadcast(new Intent("com.wisdom.push.SHOW_NOTIFICATION").putExtra("NOTIFICATION_MESSAGE",
				answer.replace(":1:小王", ":0:小李")));
		waitFor(() -> dialogMessage().equals("小李好友请求被拒绝"));
	}

	@Test
	public void droppedConnectionLogsInAgainAndLeavesTheOpenChat() throws Exception {
		String me = TestSupport.newUser("drop"), friend = TestSupport.newUser("drop");
		openFriendsTab(me);
		Peer chat = Peer.chat(me, friend);
		Socket first = Constant.Login_S;
		first.close();
		waitFor(() -> Constant.Login_S != null && Constant.Login_S != first && Constant.Login_S.isConnected());
		// the open chat is not told that the account was signed in elsewhere: its next push is the friend's
		Peer.sends(friend, me, "1", "还在吗");
		assertEquals("还在吗", chat.push().getString("msg_body"));
	}

	@Test
	public void signingInElsewhereEndsTheAppWithoutSigningInAgain() throws Exception {
		String me = TestSupport.newUser("kick"), other = TestSupport.newUser("kick");
		openFriendsTab(me);
		MasterStationActivity.mLoginAgainSound = true;
		Peer elsewhere = new Peer(me);
		waitFor(() -> dialogMessage().equals("您的账号已在别处登录"));
		// the kick leaves no socket and its read loop asks for no new sign-in; one asked for, as
		// the timer does, is refused
		waitFor(() -> Constant.Login_S == null);
		assertTrue(MasterStationActivity.mLoginAgainSound);
		Constant.MasterStationActivityHandler.obtainMessage(MasterStationActivity.MSG_LOGIN_AGAIN, "").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		new AsyncTask<Void, Void, Void>() { // runs after any sign-in task the app started
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get();
		// the other device is still the signed-in one: it gets the next push, not a kick
		Peer.ask(new JSONObject().put("dohandle", "addfriend").put("src_username", other).put("dst_username", me));
		assertEquals("addfriend", elsewhere.push().getString("dohandle"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
