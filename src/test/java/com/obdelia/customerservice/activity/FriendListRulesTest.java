package com.obdelia.customerservice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.obdelia.customerservice.R;
import com.obdelia.customerservice.adapter.ContactsPeopleAdapter;
import com.obdelia.customerservice.bean.ContactsPeople;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the friend list and the friend-request push rest on (MessageBaseActivity). */
@RunWith(RobolectricTestRunner.class)
public class FriendListRulesTest {

	private final MessageBaseActivity base = new MessageBaseActivity();

	private static String person(String name, String nick) {
		return "{\"username\":\"" + name + "\",\"usernick\":\"" + nick + "\",\"userpic\":\"002\"}";
	}

	@Test
	public void friendListPutsTheServiceAccountsFirstInTheirOrder() {
		List<ContactsPeople> list = base.createFriendList("[" + person("a", "Anna") + "," + person("k1", "艺控一") + ","
				+ person("b", "Bob") + "," + person("k2", "艺控二") + "]");
		String order = "";
		for (ContactsPeople people : list) {
			order += people.getUserName() + " ";
		}
		assertEquals("k1 k2 a b ", order);
		assertEquals("Anna", list.get(2).getRealName());
		assertEquals("002", list.get(2).getCoding());
		assertEquals("0", list.get(2).getNoReadMsgCount());
		assertTrue(base.createFriendList("").isEmpty());
		assertTrue(base.createFriendList("{not a list").isEmpty());
	}

	@Test
	public void aRecycledRowOfAContactWithNoAvatarShowsNone() {
		List<ContactsPeople> list = base.createFriendList("[" + person("a", "Anna") + ","
				+ person("b", "Bob").replace("002", "000") + "]");
		ContactsPeopleAdapter adapter = new ContactsPeopleAdapter(RuntimeEnvironment.getApplication(), list);
		View row = adapter.getView(0, null, null);
		ImageView avatar = row.findViewById(R.id.imageZailianId);
		assertNotNull(avatar.getDrawable());
		adapter.getView(1, row, null);
		assertNull(avatar.getDrawable());
	}

	@Test
	public void nicknameFilterIgnoresCase() {
		List<ContactsPeople> list = base.createFriendList("[" + person("a", "Anna") + "," + person("b", "Bob") + "]");
		assertEquals(2, base.filterFriendFromNick("", list).size());
		List<ContactsPeople> found = base.filterFriendFromNick("aNN", list);
		assertEquals(1, found.size());
		assertEquals("a", found.get(0).getUserName());
		assertTrue(base.filterFriendFromNick("zed", list).isEmpty());
	}

	@Test
	public void onlyFourPartRequestsAndAnswersAreSystemMessages() {
		assertTrue(base.isSpeci("{\"msg\":\"$@*@$:小王:wang01:$@*@$\",\"ruuid\":\"1\",\"suuid\":\"2\"}"));
		assertTrue(base.isSpeci("{\"msg\":\"@$*$@:1:小王:@$*$@\",\"ruuid\":\"1\",\"suuid\":\"2\"}"));
		assertFalse(base.isSpeci("{\"msg\":\"@$*$@:1:@$*$@\",\"ruuid\":\"1\",\"suuid\":\"2\"}"));
		assertFalse(base.isSpeci("{\"msg\":\"hello\",\"ruuid\":\"1\",\"suuid\":\"2\"}"));
		assertFalse(base.isSpeci("{\"msg\":\"$@*@$:小王:wang01:$@*@$\"}"));
	}
}
