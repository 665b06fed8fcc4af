/*
 * Drives the auto-answer menu screen and the service-desk screen through Robolectric against the
 * local HTTP server that TestSupport runs. Each test signs in a fresh user and builds the
 * activity. Replies arrive asynchronously, so each test types into the chat box and then waits for
 * the chat ListView's adapter or for a toast to change. The desk test also starts the polling
 * service that the screen requests. It queues agent answers on the server and routes picture picks
 * through GalleryProvider's static path. Both tests set static fields of Constant directly.
 */
package com.obdelia.customerservice;

import static com.obdelia.customerservice.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdelia.customerservice.activity.ImageViewerActivity;
import com.obdelia.customerservice.activity.OnlineCustomerActivity;
import com.obdelia.customerservice.activity.OtherQuestionActivity;
import com.obdelia.customerservice.bean.ChatMsgEntity;
import com.obdelia.customerservice.service.PollService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Auto Q&A and the service desk. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

	/**
	 * Rule shared by every test; services that a screen only requests are started through
	 * session.startService.
	 */
	@Rule
	public final TestSupport.Session session = new TestSupport.Session();

	/**
	 * Activity under test that list(), last() and type() all read, so it must be assigned, and
	 * reassigned after a recreate, before they are called.
	 */
	private Activity screen;

	private ListView list() {
		return screen.findViewById(R.id.listview);
	}

	/**
	 * On an empty list the index is -1, so callers first wait until at least one row exists.
	 */
	private String last() {
		return ((ChatMsgEntity) list().getAdapter().getItem(list().getCount() - 1)).getText();
	}

	/**
	 * Simulates one send; the toast is cleared before the click so that a later
	 * getTextOfLatestToast can only report something caused by this send.
	 */
	private void type(String text) throws Exception {
		Thread.sleep(600); // the app ignores a second tap within half a second
		((EditText) screen.findViewById(R.id.et_chat_content)).setText(text);
		ShadowToast.reset();
		screen.findViewById(R.id.bt_chat_send).performClick();
	}

	@Test
	public void questionMenuAnswersAndLevels() throws Exception {
		TestSupport.signIn(TestSupport.newUser("auto"));
		screen = Robolectric.buildActivity(OnlineCustomerActivity.class).setup().get();
		waitFor(() -> list().getCount() == 1);
		assertTrue(last().contains("【1】如何开户？\n【2】交易时间是什么时候？\n【0】其他问题"));

		type("1");
		waitFor(() -> list().getCount() == 3);
		assertEquals("【1】如何开户？", ((ChatMsgEntity) list().getAdapter().getItem(1)).getText());
		assertEquals("携带身份证到营业部或在网上开户。", last());

		// 0 opens a sub-menu that has its own return entry; 2 inside it gives an answer, and 0
		// there leads back to the top menu.
		type("0");
		waitFor(() -> last().contains("【0】返回上级问题"));
		assertTrue(last().contains("【1】忘记密码怎么办？"));
		type("2");
		waitFor(() -> last().equals("在“关于”页点击设置头像和昵称。"));
		type("0");
		waitFor(() -> last().contains("【0】其他问题"));

		// Non-digit input and a number with no menu entry both only toast; after 300 ms and an
		// idle of the main looper, the row count must still equal the value recorded here.
		int shown = list().getCount();
		type("a");
		assertEquals("请输入问题对应的数字", ShadowToast.getTextOfLatestToast());
		type("7");
		assertEquals("请输入问题对应的数字", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(shown, list().getCount());

		// when the server gives back nothing, an answer or a menu says so
		Constant.BASE_URL = "http://127.0.0.1:8080/aerial/none.action";
		// BASE_URL now points at an endpoint that answers with nothing; each wait can pass only on
		// its own failure toast, since type() cleared the earlier one.
		type("1");
		waitFor(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
		type("0");
		waitFor(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void deskMessagesPhotosAndAgentAnswers() throws Exception {
		String me = TestSupport.newUser("desk");
		TestSupport.signIn(me);
		ActivityController<OtherQuestionActivity> desk = Robolectric.buildActivity(OtherQuestionActivity.class).setup();
		screen = desk.get();
		Intent poll = shadowOf(screen).getNextStartedService();
		assertEquals(PollService.class.getName(), poll.getComponent().getClassName());
		session.startService(poll);
		assertEquals("您好 ! \n我是小艺，很高兴为您服务.", last());

		// answerId is emptied so the wait can see the conversation id created by the first send;
		// the server then records id, first text, second text, three entries, beside three rows
		// (greeting plus two sends).
		Constant.answerId = "";
		type("我的账户被冻结了[微笑]");
		waitFor(() -> !Constant.answerId.isEmpty());
		String conversation = Constant.answerId;
		type("请帮忙看看");
		waitFor(() -> TestSupport.server().conversation(me).size() == 3);
		assertEquals(Arrays.asList(conversation, "我的账户被冻结了[微笑]", "请帮忙看看"), TestSupport.server().conversation(me));
		assertEquals(3, list().getCount());

		// two answers given at the stand-in's console reach the list in the order they were given
		TestSupport.server().answer(me, "请提供您的身份证号");
		TestSupport.server().answer(me, "我们会尽快处理");
		// Both answers are queued before the wait; finding the earlier answer in the row just
		// before the later one proves the order was kept.
		waitFor(() -> last().equals("我们会尽快处理"));
		assertEquals("请提供您的身份证号",
				((ChatMsgEntity) list().getAdapter().getItem(list().getCount() - 2)).getText());

		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "desk.jpg");
		Files.write(picture.toPath(), TestSupport.jpeg(300, 200, 0xFFC62828));
		GalleryProvider.picture = picture.getPath();
		Robolectric.setupContentProvider(GalleryProvider.class, "media");
		screen.findViewById(R.id.ib_type_select).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_select_photo3).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// Once the upload toast shows, the copy served under files/desk.jpg must match the local
		// file byte for byte.
		try (InputStream kept = new URL("http://127.0.0.1:8080/aerial/files/desk.jpg").openStream()) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()), kept.readAllBytes());
		}
		assertFalse(Constant.userId.isEmpty());

		// The newest row is the uploaded picture; its view is inflated straight from the adapter,
		// and tapping its content must start ImageViewerActivity, whose image view then holds a
		// drawable.
		int row = list().getCount() - 1;
		list().getAdapter().getView(row, null, list()).findViewById(R.id.tv_chatcontent).performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
		assertTrue(((ImageView) viewer.findViewById(R.id.iv_image)).getDrawable() != null);

		// a picture the gallery gives no file path for is refused, not uploaded
		int shown = list().getCount();
		// With picture null the query returns a cursor with only an _ID column and no rows, so no
		// path is found; the toast is synchronous and no row is added.
		GalleryProvider.picture = null;
		screen.findViewById(R.id.ib_type_select).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_select_photo3).performClick();
		pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/4")));
		assertEquals("选择图片文件出错", ShadowToast.getTextOfLatestToast());
		assertEquals(shown, list().getCount());

		// a photo taken while the screen was rebuilt is still uploaded
		GalleryProvider.picture = picture.getPath();
		// After the capture intent is recorded the activity is recreated, so screen is reassigned
		// and the result, with null data, goes to the new instance; the toast is reset so the
		// earlier success cannot satisfy the wait.
		screen.findViewById(R.id.ib_type_select).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_take_photo3).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		screen = desk.recreate().get();
		ShadowToast.reset();
		shadowOf(screen).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}
