/*
 * Checks MainActivity's tab host, the about screen's tab switching and exit, the heartbeat alarm
 * that MainActivityService sets, and log out by a double back press on the news list. openMain
 * signs in a fresh user and builds MainActivity with the intent that signIn returns. The other
 * activities are built separately, since their tabs are not launched.
 */
package com.obdelia.customerservice;

import static com.obdelia.customerservice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.obdelia.customerservice.activity.AboutActivity;
import com.obdelia.customerservice.activity.LatestDynamicActivity;
import com.obdelia.customerservice.activity.MainActivity;
import com.obdelia.customerservice.activity.MasterStationActivity;
import com.obdelia.customerservice.activity.OnlineCustomerActivity;
import com.obdelia.customerservice.activity.OtherQuestionActivity;
import com.obdelia.customerservice.bean.HeartBeatReceiver;
import com.obdelia.customerservice.service.MainActivityService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Main tabs, the heartbeat alarm and log out. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	/**
	 * Rule through which the tests start the services that the main screen only requests.
	 */
	@Rule
	public final TestSupport.Session session = new TestSupport.Session();

	private MainActivity openMain() throws Exception {
		Intent intent = TestSupport.signIn(TestSupport.newUser("tabs"));
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void mainOpensOnTheDeskTabAndAboutSwitchesTabs() throws Exception {
		MainActivity main = openMain();
		// Robolectric's TabHost keeps the tab specs; it does not start the tabs' activities
		Class<?>[] tabs = { LatestDynamicActivity.class, MasterStationActivity.class,
				OnlineCustomerActivity.class, OtherQuestionActivity.class };
		// Tags match tabs by index; the screen must open on index 3, the Other tab.
		String[] tags = { "Latest", "Master", "Online", "Other" };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i].getName(), shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tags[i]))
					.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals(3, main.getTabHost().getCurrentTab());

		// bt_1 and bt_3 must switch main to tabs 0 and 2 and finish the about screen; waits are
		// used because the switch need not be immediate.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.bt_1).performClick();
		waitFor(() -> main.getTabHost().getCurrentTab() == 0);
		assertTrue(about.isFinishing());
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.bt_3).performClick();
		waitFor(() -> main.getTabHost().getCurrentTab() == 2);
	}

	@Test
	public void mainServiceSetsTheHeartbeatAlarmAndAboutExitCancelsIt() throws Exception {
		MainActivity main = openMain();
		// The started service must schedule a repeating alarm every 120 * 1000 ms firing
		// HeartBeatReceiver, and keep its PendingIntent in Constant.pi.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(MainActivityService.class.getName(), started.getComponent().getClassName());
		session.startService(started);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(Constant.pi);
		assertEquals(120 * 1000, alarm.interval);
		assertEquals(HeartBeatReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// The news screen is built before exit so that exit can be seen finishing other open
		// screens as well as cancelling the only alarm.
		LatestDynamicActivity news = Robolectric.buildActivity(LatestDynamicActivity.class).setup().get();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.tv_exit).performClick();
		assertNull(alarms.getNextScheduledAlarm());
		assertTrue(news.isFinishing());
		assertTrue(about.isFinishing());
	}

	@Test
	public void doubleBackOnTheNewsListLogsOut() throws Exception {
		openMain();
		LatestDynamicActivity news = Robolectric.buildActivity(LatestDynamicActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press leaves the screen open; only the second finishes it, which is
		// waited for.
		news.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(!news.isFinishing());
		news.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitFor(() -> news.isFinishing());
	}
}
