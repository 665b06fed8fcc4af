/*
 * Checks sign-in, the rules for names and passwords, and the server-setting screen. openLogin
 * saves the server address on the setting screen and waits for the update prompt, so each sign-in
 * test starts with that dialog shown. Input rules are checked before any request and their toasts
 * appear at once, while replies from the server come from another thread and are waited for with
 * waitFor.
 */
package com.obdelia.customerservice;

import static com.obdelia.customerservice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obdelia.customerservice.activity.LoginActivity;
import com.obdelia.customerservice.activity.MainActivity;
import com.obdelia.customerservice.activity.SetingActivity;
import com.obdelia.customerservice.util.InputDataValidation;
import com.obdelia.customerservice.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in and the server setting. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Set by each test before tryLogin is used.
	 */
	private LoginActivity login;

	private void tryLogin(String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.login_input_name)).setText(name);
		((EditText) login.findViewById(R.id.login_input_password)).setText(password);
		// Clearing earlier toasts makes the latest toast belong to this attempt.
		ShadowToast.reset();
		login.findViewById(R.id.login_comfirm_button).performClick();
	}

	/**
	 * Used for errors the server reports, which arrive after the click returns.
	 */
	private String toastAfterLogin(String name, String password) throws Exception {
		tryLogin(name, password);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signInOpensMainAndRemembersThePassword() throws Exception {
		String name = TestSupport.newUser("sign");
		login = TestSupport.openLogin();
		// The server-setting screen shown by openLogin fills these shared values.
		assertEquals("http://127.0.0.1:8080/aerial/cell.action", Constant.BASE_URL);
		assertEquals("127.0.0.1", Constant.STATION_ADDRESS);
		// Dismisses the update prompt so the sign-in screen takes the clicks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		((CheckBox) login.findViewById(R.id.cb_remenber_pwd)).setChecked(true);
		tryLogin(name, TestSupport.PASSWORD);
		Intent[] started = new Intent[1];
		// getNextStartedActivity hands out each intent once, so the one found is kept in the array
		// for the asserts.
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(name, Constant.userName);
		// The user id comes from the server's login reply.
		assertFalse(Constant.userId.isEmpty());

		// the password is kept as its MD5, never in plain text, and the filled fields sign in again
		String kept = login.getSharedPreferences("userInfo", 0).getString("password", "");
		assertEquals(Utils.MD5Encrypt(TestSupport.PASSWORD), kept);
		login = TestSupport.openLogin();
		assertEquals(name, ((EditText) login.findViewById(R.id.login_input_name)).getText().toString());
		// The password field is filled with the stored hash, not the typed password.
		assertEquals(kept, ((EditText) login.findViewById(R.id.login_input_password)).getText().toString());
		login.findViewById(R.id.login_comfirm_button).performClick();
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
		// Still the same hash after signing in from the filled fields, so the stored value was not
		// hashed a second time.
		assertEquals(kept, login.getSharedPreferences("userInfo", 0).getString("password", ""));
	}

	@Test
	public void signInErrors() throws Exception {
		String name = TestSupport.newUser("errs");
		login = TestSupport.openLogin();
		// The checks up to the one on "abcdefg" fail before any request, so their toasts are read
		// without waiting.
		tryLogin("", "abc123");
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		tryLogin(name, "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		tryLogin("1abcdef", "abc123");
		assertEquals("用户名只能以字母开头,6到16位字母、数字和下划线", ShadowToast.getTextOfLatestToast());
		tryLogin(name, "abcdefg");
		assertEquals("密码为字母加数字的6到20位字符", ShadowToast.getTextOfLatestToast());
		// Prefixing the name gives an account that was never registered.
		assertEquals("账号不存在", toastAfterLogin("nob" + name, "abc123"));
		assertEquals("密码错误", toastAfterLogin(name, "abc124"));
	}

	@Test
	public void nameAndPasswordRules() {
		// A name starts with a letter and then has letters, digits or underscores, 6 to 16 in all:
		// "abcde" has 5, "abcdefghijklmnopq" has 17.
		assertTrue(InputDataValidation.isUserName("a_b123"));
		assertTrue(InputDataValidation.isUserName("abcdefghijklmnop"));
		assertFalse(InputDataValidation.isUserName("abcde"));
		assertFalse(InputDataValidation.isUserName("abcdefghijklmnopq"));
		assertFalse(InputDataValidation.isUserName("_abcdef"));
		assertFalse(InputDataValidation.isUserName("abc-def"));
		// A password needs both letters and digits, 6 to 20 characters: "ab12" has 4, and the last
		// one has 21.
		assertTrue(InputDataValidation.isPassword("abc123"));
		assertFalse(InputDataValidation.isPassword("123456"));
		assertFalse(InputDataValidation.isPassword("abcdef"));
		assertFalse(InputDataValidation.isPassword("ab12"));
		assertFalse(InputDataValidation.isPassword("abc123abc123abc123abc"));
	}

	@Test
	public void serverSettingRefusesAnEmptyIp() {
		SetingActivity seting = Robolectric.buildActivity(SetingActivity.class).setup().get();
		seting.findViewById(R.id.btn).performClick();
		assertEquals("请输入ip", ShadowToast.getTextOfLatestToast());
		// The screen stays open so the address can be typed.
		assertFalse(seting.isFinishing());
	}
}
