/*
 * End-to-end Robolectric tests of chat between a signed-in user and a friend, run against the
 * app's server. Peer acts as the other accounts: it sends messages, uploads files, reads a chat's
 * stored history through its reply and receives pushes on its own connection. openChat builds
 * three fresh users, befriends two of them with the first, signs in and starts the service the
 * friends tab asked for. enterChat then taps the friend and waits for the chat socket, and every
 * test calls the two in that order. The helpers read messages from the adapter behind the list's
 * header wrapper.
 */
package com.obdelia.customerservice;

import static com.obdelia.customerservice.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.obdelia.customerservice.activity.ChattingActivity;
import com.obdelia.customerservice.activity.MasterStationActivity;
import com.obdelia.customerservice.activity.NewImageViewerActivity;
import com.obdelia.customerservice.adapter.NewChatMsgAdapter;
import com.obdelia.customerservice.bean.ChatMsgEntity;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** Chat between two users, with the second one played over the stand-in's socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Rule
	public final TestSupport.Session session = new TestSupport.Session();

	/**
	 * Set by openChat. third only ever receives forwards.
	 */
	private String me, friend, third;
	private ChattingActivity chat;
	private MasterStationActivity friendsTab;

	/** Friends of a new user, who signs in and opens the friends tab. */
	private void openChat() throws Exception {
		me = TestSupport.newUser("chat");
		friend = TestSupport.newUser("chat");
		third = TestSupport.newUser("chat");
		// Friend requests come from the other side before sign-in, so the list holds both friends
		// on its first load.
		for (String other : new String[] { friend, third }) {
			Peer.ask(new JSONObject().put("dohandle", "addfriend_2").put("src_username", other).put("dst_username", me));
		}
		TestSupport.signIn(me);
		friendsTab = Robolectric.buildActivity(MasterStationActivity.class).setup().get();
		ListView friends = friendsTab.findViewById(R.id.ab_main_listviewId);
		waitFor(() -> friends.getCount() == 2);
		// Started by hand through the session, since Robolectric only records the start.
		session.startService(shadowOf(friendsTab).getNextStartedService());
	}

	/** Taps the friend's row. */
	private void enterChat() throws Exception {
		ListView friends = friendsTab.findViewById(R.id.ab_main_listviewId);
		// Rows are taken to follow the order of Constant.FriendList.
		int row = Constant.FriendList.indexOf(friend);
		friends.performItemClick(null, row, row);
		// Cleared first so the wait below sees the socket this chat opens, not an old one.
		Constant.Chat_S = null;
		chat = Robolectric.buildActivity(ChattingActivity.class, shadowOf(friendsTab).getNextStartedActivity())
				.setup().get();
		waitFor(() -> Constant.Chat_S != null && Constant.Chat_S.isConnected());
	}

	private NewChatMsgAdapter messages() {
		// The list wraps its adapter in a HeaderViewListAdapter, so list positions run one past
		// the message index.
		return (NewChatMsgAdapter) ((android.widget.HeaderViewListAdapter) ((ListView) chat
				.findViewById(R.id.listview)).getAdapter()).getWrappedAdapter();
	}

	private ChatMsgEntity message(int i) {
		return (ChatMsgEntity) messages().getItem(i);
	}

	private static JSONArray history(Peer peer) throws Exception {
		// A Peer from Peer.chat keeps that conversation's stored history in its reply's usermsgs
		// field.
		return new JSONArray(peer.reply.getString("usermsgs"));
	}

	/** Whether the messages hold one from this sender with this body. */
	private static boolean holds(JSONArray messages, String from, String body) throws Exception {
		for (int i = 0; i < messages.length(); i++) {
			JSONObject m = messages.getJSONObject(i);
			if (m.getString("src_user").equals(from) && m.getString("msg_body").equals(body)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void textAndEmojiBothWaysWithReadMarks() throws Exception {
		openChat();
		// Sent before the chat opens, so the message is already waiting when it does.
		Peer.sends(friend, me, "1", "在吗[微笑]");
		enterChat();
		waitFor(() -> messages().getCount() == 1);
		assertEquals("在吗[微笑]", message(0).getText());
		// true marks a received message.
		assertTrue(message(0).getMsgType());

		((EditText) chat.findViewById(R.id.et_chat_content)).setText("你好[大笑]");
		chat.findViewById(R.id.bt_chat_send).performClick();
		waitFor(() -> messages().getCount() == 2);

		// the friend's side once the server holds the reply
		Peer[] other = new Peer[1];
		// Polls with a fresh Peer.chat each time, keeping the last one in other[0] for the push
		// below.
		waitFor(() -> history(other[0] = Peer.chat(friend, me)).length() == 2);
		JSONArray seen = history(other[0]);
		// have_read of 1 on the first message shows that opening the chat marked it read on the
		// server.
		assertEquals("1", seen.getJSONObject(0).getString("have_read"));
		assertEquals("你好[大笑]", seen.getJSONObject(1).getString("msg_body"));

		Peer.sends(friend, me, "1", "收到");
		waitFor(() -> messages().getCount() == 3);
		assertEquals("收到", message(2).getText());
		// 600 ms is beyond the 500 ms window that Utils.isFastDoubleClick treats as a repeat.
		Thread.sleep(600); // not a double click
		((EditText) chat.findViewById(R.id.et_chat_content)).setText("好的");
		chat.findViewById(R.id.bt_chat_send).performClick();
		// The friend's open connection receives the message as a push, not only through history.
		JSONObject got = other[0].push();
		assertEquals(me, got.getString("src_user"));
		assertEquals("好的", got.getString("msg_body"));
	}

	@Test
	public void voiceIsReceivedPlayedRecordedAndSent() throws Exception {
		openChat();
		byte[] voice = new byte[16000];
		// A nonzero byte gives the byte-for-byte comparison below something to catch.
		voice[100] = 42;
		Peer.upload(friend + "_voice_1", voice);
		enterChat();
		Peer.sends(friend, me, "2", friend + "_voice_1");
		File file = new File(Constant.recordPath + friend + "_voice_1");
		// Waits for the full length, since the file may exist before the download has finished.
		waitFor(() -> messages().getCount() == 1 && file.exists() && file.length() == voice.length);
		assertArrayEquals(voice, Files.readAllBytes(file.toPath()));
		ChatMsgEntity received = message(0);
		assertTrue(!received.isRead());
		NewChatMsgAdapter.button_isClicked = true;
		messages().getView(0, null, chat.findViewById(R.id.listview)).findViewById(R.id.tv_chatcontent).performClick();
		assertTrue(received.isRead());
		// The read mark also reaches the server for the friend's first message.
		waitFor(() -> history(Peer.chat(friend, me)).getJSONObject(0).getString("have_read").equals("1"));

		// the microphone gives 20 ms of sound per read, as a device does
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				SystemClock.sleep(20);
				// 320 bytes every 20 ms comes to 16000 bytes a second.
				int n = Math.min(320, size);
				java.util.Arrays.fill(data, offset, offset + n, (byte) 7);
				return n;
			}
		});
		chat.findViewById(R.id.iv_setmode_voice).performClick();
		android.view.View talk = chat.findViewById(R.id.anzhushuoId);
		long now = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The down and up events are 500 ms apart in event time.
		talk.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> messages().getCount() == 2 && message(1).isSendOver());
		assertEquals(2, message(1).getMsg_type());
		waitFor(() -> history(Peer.chat(friend, me)).length() == 2);
		JSONObject sent = history(Peer.chat(friend, me)).getJSONObject(1);
		assertEquals("2", sent.getString("msg_type"));
		// The server stores the same file name that the local row shows.
		assertEquals(message(1).getText(), sent.getString("msg_body"));
		assertTrue(new File(Constant.recordPath + message(1).getText()).length() > 0);

		// a name that climbs out of the folder is written inside it
		Peer.upload("../" + friend + "_voice_2", voice);
		Peer.sends(friend, me, "2", "../" + friend + "_voice_2");
		// Expected under recordPath with the leading ../ gone.
		File inside = new File(Constant.recordPath + friend + "_voice_2");
		waitFor(() -> messages().getCount() == 3 && inside.length() == voice.length);
		assertTrue(!new File(new File(Constant.recordPath).getParentFile(), friend + "_voice_2").exists());
	}

	@Test
	public void photosAreReceivedViewedSavedAndSent() throws Exception {
		openChat();
		// the friend's picture: its thumbnail comes with the message, the full image on demand
		byte[] full = TestSupport.jpeg(400, 300, 0xFF2E7D32);
		Peer.upload("S" + friend + ".jpg", TestSupport.jpeg(160, 120, 0xFF2E7D32));
		Peer.upload(friend + ".jpg", full);
		enterChat();
		Peer.sends(friend, me, "3", friend + ".jpg");
		// Only the thumbnail is waited for here; the full image is fetched when the viewer opens.
		waitFor(() -> new File(Constant.photoPath + "S" + friend + ".jpg").exists() && messages().getCount() == 1);
		NewChatMsgAdapter.button_isClicked = true;
		messages().getView(0, null, chat.findViewById(R.id.listview)).findViewById(R.id.tv_chatcontent).performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(NewImageViewerActivity.class.getName(), view.getComponent().getClassName());
		// a full image whose download broke off is not kept: opening it again fetches it whole
		Constant.STATION_PORT = TestSupport.station("{\"errcode\":\"0\",\"filesize\":\"" + full.length + "\"}",
				new byte[100]);
		// The station is set to promise full.length bytes but deliver 100, so the viewer must
		// report a failure.
		try {
			ShadowToast.reset();
			Robolectric.buildActivity(NewImageViewerActivity.class, view).setup();
			waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored before the second open so the full image comes from the normal server.
			Constant.STATION_PORT = 5469;
		}
		NewImageViewerActivity viewer = Robolectric.buildActivity(NewImageViewerActivity.class, view).setup().get();
		android.widget.ImageView image = viewer.findViewById(R.id.iv_image);
		waitFor(() -> image.getDrawable() != null);
		// The saved file matches byte for byte, so the broken attempt left nothing behind.
		assertArrayEquals(full, Files.readAllBytes(new File(Constant.photoPath + friend + ".jpg").toPath()));
		// Menu item 0 saves the picture, and the media scanner broadcast is the evidence.
		viewer.onContextItemSelected(new RoboMenuItem(0));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));

		// a picture picked from the gallery is sent: thumbnail and full image uploaded first
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.jpg");
		Files.write(picture.toPath(), TestSupport.jpeg(640, 480, 0xFF1565C0));
		// GalleryProvider is pointed at this file before the picker result below names a content
		// URI.
		GalleryProvider.picture = picture.getPath();
		Robolectric.setupContentProvider(GalleryProvider.class, "media");
		chat.findViewById(R.id.ib_type_select).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_select_photo3).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitFor(() -> messages().getCount() == 2 && history(Peer.chat(friend, me)).length() == 2);
		String sent = message(1).getText();
		JSONObject last = history(Peer.chat(friend, me)).getJSONObject(1);
		assertEquals("3", last.getString("msg_type"));
		assertEquals(sent, last.getString("msg_body"));
		// Both the S-prefixed thumbnail and the full image must be on the server at their local
		// sizes.
		for (String name : new String[] { "S" + sent, sent }) {
			assertEquals(String.valueOf(new File(Constant.photoPath + name).length()), new JSONObject(Peer.ask(
					new JSONObject().put("dohandle", "downfile").put("filename", name))).getString("filesize"));
		}
	}

	@Test
	public void messagesAreDeletedAndForwarded() throws Exception {
		openChat();
		Peer.sends(friend, me, "1", "转给别人看看");
		Peer.sends(friend, me, "1", "这条删掉");
		enterChat();
		waitFor(() -> messages().getCount() == 2);
		ListView list = chat.findViewById(R.id.listview);

		// Position 2 is the second message, one past the header, and menu item 2 deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 1);
		chat.onContextItemSelected(new RoboMenuItem(2));
		waitFor(() -> messages().getCount() == 1);
		// The deletion reaches the server too, so the stored history holds one message.
		assertEquals(1, history(Peer.chat(me, friend)).length());

		// Connected before forwarding so that it can receive the push.
		Peer thirdOne = new Peer(third);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		chat.onContextItemSelected(new RoboMenuItem(1));
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		int index = Constant.FriendList.indexOf(third);
		// Picks third in the choice list, whose order is taken to follow Constant.FriendList.
		choose.getListView().performItemClick(null, index, index);
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JSONObject forwarded = thirdOne.push();
		assertEquals("dochat", forwarded.getString("dohandle"));
		assertEquals(me, forwarded.getString("src_user"));
		assertEquals("转给别人看看", history(Peer.chat(third, me)).getJSONObject(0).getString("msg_body"));

		// forwarding without a tap goes to the friend shown checked, the first one
		assertEquals(0, Constant.FriendList.indexOf(friend));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		chat.onContextItemSelected(new RoboMenuItem(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polled until the message shows up in friend's history as sent by me.
		waitFor(() -> holds(history(Peer.chat(friend, me)), me, "转给别人看看"));
	}

	@Test
	public void droppedChatLogsInAgainAndALogoutPushEndsTheApp() throws Exception {
		openChat();
		enterChat();
		Socket first = Constant.Chat_S;
		// After this socket is closed, the app is expected to end up with a new, connected Chat_S.
		first.close();
		waitFor(() -> Constant.Chat_S != null && Constant.Chat_S != first && Constant.Chat_S.isConnected());

		new Peer(me); // the same account signs in elsewhere
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "您的账号已在别处登录".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Confirming the notice must finish the chat activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(chat::isFinishing);
	}
}
