/*
 * Robolectric unit tests for the pieces chat is built on. They cover saving a message through the
 * DAO, turning emoji tags into image spans, and choosing and filling chat rows in
 * NewChatMsgAdapter. They also cover the ListViewEx pull-to-refresh states and the heartbeat
 * HeartBeatReceiver sends. The heartbeat test sets static Constant fields and a loopback socket
 * pair, and reads what the receiver writes.
 */
package com.obdelia.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdelia.customerservice.adapter.NewChatMsgAdapter;
import com.obdelia.customerservice.bean.ChatEmoji;
import com.obdelia.customerservice.bean.ChatMsgEntity;
import com.obdelia.customerservice.bean.HeartBeatReceiver;
import com.obdelia.customerservice.db.DaoFactory;
import com.obdelia.customerservice.util.FaceConversionUtil;
import com.obdelia.customerservice.view.ListViewEx;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules chat rests on: stored messages, emoji tags, the kinds of chat rows, pull-to-refresh and the heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void chatMessagesAreStored() throws Exception {
		JSONObject message = new JSONObject().put("src_user", "friend1").put("dst_user", "me0001")
				.put("client_send_time", "2015-06-01 10:00:00").put("msg_type", "1").put("msg_body", "你好");
		// A message with all five fields saves successfully.
		assertTrue(DaoFactory.getInstance().getChatMsgManagerDao().SaveChatMsg(message, false));
	}

	@Test
	public void emojiTagsBecomePicturesAndOthersStayText() {
		FaceConversionUtil faces = FaceConversionUtil.getInstace();
		// Loaded from the context before the emoji list is read.
		faces.getFileText(context);
		List<ChatEmoji> emojis = faces.getEmojis();
		assertEquals(5, emojis.size());
		assertEquals("[微笑]", emojis.get(0).getCharacter());
		assertEquals(R.drawable.emoji_1, emojis.get(0).getId());

		SpannableString text = faces.getExpressionString(context, "好[微笑]吗[未知][大笑]");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		// 好 sits at index 0, so the first tag spans 1 to 5 with an exclusive end. The unknown tag
		// gets no span, and the text itself is unchanged.
		assertEquals(1, text.getSpanStart(spans[0]));
		assertEquals(5, text.getSpanEnd(spans[0]));
		assertEquals("好[微笑]吗[未知][大笑]", text.toString());
	}

	/**
	 * Builds a row where received sets the direction flag and type sets the kind (1 text, 2
	 * voice). The date is fixed so the shown time can be checked.
	 */
	private static ChatMsgEntity entity(boolean received, int type, String text) {
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setMsgType(received);
		entity.setMsg_type(type);
		entity.setText(text);
		entity.setDate("2015-06-01 10:00:00");
		entity.setDisplayTime(true);
		return entity;
	}

	@Test
	public void chatRowsFollowTheMessageKind() {
		ChatMsgEntity text = entity(true, 1, "你好");
		ChatMsgEntity unsent = entity(false, 1, "在吗");
		ChatMsgEntity voice = entity(true, 2, "a_b_1");
		List<ChatMsgEntity> list = new ArrayList<ChatMsgEntity>(Arrays.asList(text, unsent, voice));
		NewChatMsgAdapter adapter = new NewChatMsgAdapter(context, list);
		adapter.setChatMsgList(list);
		FrameLayout parent = new FrameLayout(context);

		// Received rows use view type 0 and sent rows use 1.
		assertEquals(0, adapter.getItemViewType(0));
		assertEquals(1, adapter.getItemViewType(1));
		View row = adapter.getView(0, null, parent);
		assertEquals("你好", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
		// The stored date is shown as month, day and minute only.
		assertEquals("06月01日 10:00", ((TextView) row.findViewById(R.id.tv_send_time)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.msgcount).getVisibility());

		row = adapter.getView(1, null, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.msgcount).getVisibility()); // not sent yet

		row = adapter.getView(2, null, parent);
		TextView content = row.findViewById(R.id.tv_chatcontent);
		assertNotNull(content.getCompoundDrawables()[0]);
		assertEquals(View.VISIBLE, row.findViewById(R.id.msgcount).getVisibility()); // not heard yet
		// Once the voice message is marked read, the next getView hides the badge.
		voice.setRead(true);
		row = adapter.getView(2, null, parent);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.msgcount).getVisibility());
	}

	/**
	 * One gesture of down, a single move and up, all at x 10. The move's distance decides the
	 * state.
	 */
	private static void drag(ListViewEx list, float from, float to) {
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, from, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, to, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, to, 0));
	}

	@Test
	public void pullingTheChatDownPastItsHeaderRefreshes() {
		ListViewEx list = new ListViewEx(context, null);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] { "a" }));
		int[] refreshes = { 0 };
		list.setOnRefreshListener(() -> refreshes[0]++);
		// A 20 px drag gives a pull of 10, below the header height, so the release only hides the
		// header.
		drag(list, 0, 20);
		assertEquals(0, refreshes[0]);
		// A 600 px drag gives 300, past the header, so the release refreshes.
		drag(list, 0, 600);
		assertEquals(1, refreshes[0]);
		TextView tips = list.findViewById(R.id.head_tipsTextView);
		assertEquals("正在刷新...", tips.getText().toString());
		drag(list, 0, 600); // no second refresh while one is running
		assertEquals(1, refreshes[0]);
		list.onRefreshComplete();
		assertEquals("下拉刷新", tips.getText().toString());
		// Completing the refresh stamps the time on the header.
		assertTrue(((TextView) list.findViewById(R.id.head_lastUpdatedTextView)).getText().length() > 0);
	}

	@Test
	public void heartbeatGoesOutOnTheSignedInSocket() throws Exception {
		// Port 0 takes a free port, and the accepted socket plays the server end of the login
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket login = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			Constant.userName = "beat01";
			Constant.Login_S = login;
			// With no chat socket, the beat is expected on the login socket.
			Constant.Chat_S = null;
			new HeartBeatReceiver().onReceive(context, new Intent());
			// The beat arrives as a serialized Java String holding JSON.
			JSONObject beat = new JSONObject((String) new ObjectInputStream(peer.getInputStream()).readObject());
			assertEquals("chatHeartBeat", beat.getString("dohandle"));
			assertTrue(beat.getString("from").startsWith("beat01 1 "));
			// Sending the beat does not close the connection.
			assertFalse(peer.isClosed());
			Constant.Login_S = null;
		}
	}
}
