/*
 * Robolectric tests of the About screen's version check, the avatar and nickname dialog, and two
 * screens that only show views. Each test runs inside TestSupport.Session. Peer acts as the other
 * accounts against the server, so the saved avatar and nickname are checked from a friend's friend
 * list. The port changed through TestSupport.station is restored to 5469 in a finally block.
 */
package com.obdelia.customerservice;

import static com.obdelia.customerservice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdelia.customerservice.activity.AboutActivity;
import com.obdelia.customerservice.activity.DialogActivity;
import com.obdelia.customerservice.activity.DialogActivity1;
import com.obdelia.customerservice.activity.SetNickAndPicDialog;
import com.obdelia.customerservice.activity.SetUserInfoActivity;
import com.obdelia.customerservice.adapter.MyGifViewAdapterJingTai;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** About, avatar and nickname, and the screens that only show. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Rule
	public final TestSupport.Session session = new TestSupport.Session();

	@Test
	public void versionCheckPromptsForTheNewerVersionOrSaysUpToDate() throws Exception {
		TestSupport.signIn(TestSupport.newUser("about"));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Taken before the click and handed to TestSupport.newDialog together with the expected
		// title.
		AlertDialog signInPrompt = ShadowAlertDialog.getLatestAlertDialog();
		about.findViewById(R.id.jianceID).performClick();
		waitFor(() -> TestSupport.newDialog(signInPrompt, "软件版本更新"));

		String app = RuntimeEnvironment.getApplication().getPackageName();
		// With the installed versionName raised to 2.0, the same check reports that there is no
		// newer version.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(app).versionName = "2.0";
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Clears earlier toasts so the wait below only sees one from this check.
		ShadowToast.reset();
		about.findViewById(R.id.jianceID).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该版本号：2.0已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void avatarAndNicknameAreSavedForFriendsToSee() throws Exception {
		String me = TestSupport.newUser("nick"), friend = TestSupport.newUser("nick");
		// The friendship is made from the friend's side before sign-in.
		Peer.ask(new JSONObject().put("dohandle", "addfriend_2").put("src_username", friend).put("dst_username", me));
		TestSupport.signIn(me);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.touxiangID).performClick();
		Intent open = shadowOf(about).getNextStartedActivity();
		DialogActivity1 settings = Robolectric.buildActivity(DialogActivity1.class, open).setup().get();
		assertEquals("请设置头像和昵称", ((TextView) settings.findViewById(R.id.tagId)).getText().toString());

		settings.findViewById(R.id.btnxuanzeId).performClick();
		Intent choose = shadowOf(settings).getNextStartedActivityForResult().intent;
		DialogActivity grid = Robolectric.buildActivity(DialogActivity.class, choose).setup().get();
		GridView avatars = grid.findViewById(R.id.gridview);
		// Looked up by name, because the avatar's position depends on the adapter's list.
		int index = ((MyGifViewAdapterJingTai) avatars.getAdapter()).getListName().indexOf("004");
		avatars.performItemClick(null, index, index);
		assertEquals("004", shadowOf(grid).getResultIntent().getStringExtra("STEP1RESULT"));
		// Hands the grid's result back to the settings dialog, as the framework would when the
		// grid returns.
		shadowOf(settings).receiveResult(choose, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		assertNotNull(((ImageView) settings.findViewById(R.id.imageviewId)).getDrawable());

		EditText nick = settings.findViewById(R.id.nichengId);
		nick.setText("艺控小李");
		settings.findViewById(R.id.saveId).performClick();
		// Checked with no wait, so the nickname is refused synchronously on the click.
		assertEquals("昵称请不要设置艺控字样", ShadowToast.getTextOfLatestToast());
		nick.setText("小李");
		settings.findViewById(R.id.saveId).performClick();
		waitFor(() -> "头像和昵称设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// Read through the friend's friend list to show that the server stored both values.
		JSONObject seen = new JSONArray(new JSONObject(Peer.ask(new JSONObject().put("dohandle", "friendlist")
				.put("src_user", friend))).getString("friends")).getJSONObject(0);
		assertEquals("小李", seen.getString("usernick"));
		assertEquals("004", seen.getString("userpic"));

		// a reply whose errcode is not the string the app reads is told as a failure
		Constant.STATION_PORT = TestSupport.station("{\"errcode\":0}");
		try {
			settings = Robolectric.buildActivity(DialogActivity1.class, open).setup().get();
			((EditText) settings.findViewById(R.id.nichengId)).setText("小王");
			settings.findViewById(R.id.saveId).performClick();
			waitFor(() -> "头像和昵称设置失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored even when the wait fails, so later tests use the normal port.
			Constant.STATION_PORT = 5469;
		}

		// back on the avatar grid returns the stored avatar, "000" (none) as "098"
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("touxiang", "000").commit();
		grid = Robolectric.buildActivity(DialogActivity.class).setup().get();
		// The back key alone produces a result, without an avatar being picked.
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("098", shadowOf(grid).getResultIntent().getStringExtra("STEP1RESULT"));
	}

	@Test
	public void userInfoScreensShowTheirViews() {
		SetUserInfoActivity info = Robolectric.buildActivity(SetUserInfoActivity.class).setup().get();
		assertEquals("股东大汇", ((TextView) info.findViewById(R.id.tv_title)).getText().toString());
		info.findViewById(R.id.tv_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		SetNickAndPicDialog pic = Robolectric.buildActivity(SetNickAndPicDialog.class).setup().get();
		assertEquals(2, ((Spinner) pic.findViewById(R.id.spinner_piclist)).getAdapter().getCount());
	}
}
