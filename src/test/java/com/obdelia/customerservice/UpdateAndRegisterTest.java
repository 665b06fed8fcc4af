/*
 * Covers the update prompt and registration. The first test accepts the update offered by the
 * local server and checks that the install intent points at a file with the same bytes as the
 * server's package. It then runs the same download from a local HTTP server that sends no length.
 * The registration test reads the drawn verification code from the screen's private field, so it
 * can type right and wrong codes. It walks through the field errors, a successful sign-up that
 * returns to sign-in with the name filled, and a second sign-up that the server refuses because
 * the name is taken.
 */
package com.obdelia.customerservice;

import static com.obdelia.customerservice.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdelia.customerservice.activity.LoginActivity;
import com.obdelia.customerservice.activity.RegisterActivity;
import com.obdelia.customerservice.util.UpdateManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Update prompt and registration. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndRegisterTest {

	@Test
	public void updatePromptDownloadsTheNewVersion() throws Exception {
		// openLogin returns only after the update prompt is shown, so the latest dialog is that
		// prompt.
		LoginActivity login = TestSupport.openLogin();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.1版：聊天可以发送图片和语音",
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// Accepting starts the download on another thread; the install intent comes once the file
		// is written.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/update.apk")),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

		// a download whose length the server does not tell still ends in the install
		byte[] apk = Files.readAllBytes(Paths.get("stubs/server/files/update.apk"));
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer unsized = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		unsized.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		unsized.start();
		try {
			// Builds the manager directly, with this server's address in place of the one from the
			// update check.
			new UpdateManager(login, "1.1", "http://127.0.0.1:" + unsized.getAddress().getPort() + "/update.apk")
					.checkUpdateInfo();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> (install[0] = shadowOf(login).getNextStartedActivity()) != null);
			assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		} finally {
			// Stopped in finally so the server thread ends even when an assert fails.
			unsized.stop(0);
		}
	}

	private RegisterActivity register;

	/**
	 * Types all four fields, clears old toasts and submits the form.
	 */
	private void fill(String name, String password, String again, String code) {
		((EditText) register.findViewById(R.id.register_name)).setText(name);
		((EditText) register.findViewById(R.id.register_first_password)).setText(password);
		((EditText) register.findViewById(R.id.register_second_password)).setText(again);
		((EditText) register.findViewById(R.id.register_validate_code)).setText(code);
		ShadowToast.reset();
		register.findViewById(R.id.register_confirm).performClick();
	}

	/**
	 * The screen keeps the drawn code in its private sBuilder field; reading it through reflection
	 * gives the code the form compares against.
	 */
	private String drawnCode() throws Exception {
		Field field = RegisterActivity.class.getDeclaredField("sBuilder");
		field.setAccessible(true);
		return field.get(register).toString();
	}

	@Test
	public void registerChecksItsFieldsThenGoesBackToSignIn() throws Exception {
		TestSupport.pointAtStandIn();
		Robolectric.buildActivity(LoginActivity.class).setup();
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// For example, a time of 1234567 ms gives "reg234567", which starts with a letter as the
		// name rule needs.
		String name = "reg" + System.currentTimeMillis() % 1000000;

		String code = drawnCode();
		assertEquals(4, code.length());
		// Clicking the code image draws a new code, still 4 characters long.
		register.findViewById(R.id.validateCode).performClick();
		assertEquals(4, drawnCode().length());

		fill("", "abc123", "abc123", drawnCode());
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		fill(name, "abc123", "abc124", drawnCode());
		assertEquals("确认密码和密码不一致", ShadowToast.getTextOfLatestToast());
		fill("9" + name, "abc123", "abc123", drawnCode());
		assertEquals("用户名只能以字母开头,6到16位字母、数字和下划线", ShadowToast.getTextOfLatestToast());
		code = drawnCode();
		// Always a wrong code: "0000", or "1111" when "0000" is the drawn code.
		fill(name, "abc123", "abc123", "0000".equals(code) ? "1111" : "0000");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

		// The lower-case code is accepted, so the code is compared without regard to case.
		fill(name, "abc123", "abc123", drawnCode().toLowerCase());
		Intent[] back = new Intent[1];
		waitFor(() -> (back[0] = shadowOf(register).getNextStartedActivity()) != null);
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), back[0].getComponent().getClassName());
		// Opening sign-in with the returned intent fills in the registered name.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back[0]).setup().get();
		assertEquals(name, ((EditText) login.findViewById(R.id.login_input_name)).getText().toString());

		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(name, "abc123", "abc123", drawnCode());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The same name a second time is refused by the server.
		assertEquals("账号已存在", ShadowToast.getTextOfLatestToast());
	}
}
