package com.obdelia.customerservice;

import android.app.AlertDialog;
import android.widget.EditText;

import com.obdelia.customerservice.activity.LoginActivity;
import com.obdelia.customerservice.activity.SetingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start of the app: the server setting is saved as 127.0.0.1 on SetingActivity,
 * then LoginActivity, the launcher, starts, checks for an update on the running stand-in server
 * and its screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		SetingActivity seting = Robolectric.buildActivity(SetingActivity.class).setup().get();
		((EditText) seting.findViewById(R.id.shuruipId)).setText("127.0.0.1");
		seting.findViewById(R.id.btn).performClick();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The wait is capped at five seconds. The screen is printed whether or not an update
		// dialog appeared.
		long end = System.currentTimeMillis() + 5000;
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				|| System.currentTimeMillis() > end);
		System.out.println("==== " + login.getTitle() + " (server " + Constant.BASE_URL + ")");
		System.out.print(TestSupport.screen(login.getWindow().getDecorView()));
		// Only an AlertDialog is printed. Other dialog types are left out.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
			System.out.println("---- dialog");
			System.out.print(TestSupport.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		}
	}
}
