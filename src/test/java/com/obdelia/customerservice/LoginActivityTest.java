package com.obdelia.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.obdelia.customerservice.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginScreenShowsItsFields() {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("IP", "127.0.0.1").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.login_input_name));
		assertNotNull((EditText) activity.findViewById(R.id.login_input_password));
		assertEquals("http://127.0.0.1:8080/aerial/cell.action", Constant.BASE_URL);
		assertEquals("登录", ((Button) activity.findViewById(R.id.login_comfirm_button)).getText().toString());
	}
}
