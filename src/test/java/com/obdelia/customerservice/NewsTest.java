/*
 * Drives the news screen against the local test server. Cards load on background threads, so every
 * check first waits through waitFor, which runs the main looper, and only then reads the list
 * adapters. The first test opens the screen three times: each start adds the next batch and
 * records one update time per batch, and scrolling to the end brings older cards back from the
 * database. The second test pages the headline list, opens text, picture and video items, and
 * reopens the list.
 */
package com.obdelia.customerservice;

import static com.obdelia.customerservice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdelia.customerservice.activity.LatestDynamicActivity;
import com.obdelia.customerservice.activity.VideoPlayActivity;
import com.obdelia.customerservice.bean.DynamicCard;
import com.obdelia.customerservice.db.DaoFactory;
import com.obdelia.customerservice.db.UpdateTimeDao;
import com.obdelia.customerservice.view.RefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** News cards, stored batches, headlines, detail and video. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Destroys the screens and services each test started, and closes the app's sockets, so their
	 * threads and timers stop before the next test.
	 */
	@Rule
	public final TestSupport.Session session = new TestSupport.Session();

	/**
	 * The list carries header and footer views, so its adapter is a HeaderViewListAdapter; the
	 * wrapped adapter counts and returns cards only.
	 */
	private static ListAdapter items(RefreshListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * RefreshListView is its own scroll listener, so sending it the idle state at the end of the
	 * list is what starts loading more.
	 */
	private static void scrollToBottom(RefreshListView list) {
		list.setSelection(list.getCount() - 2); // the last item; the footer can't be selected
		// Runs the layout so the selection is in place before the scroll event is sent.
		shadowOf(Looper.getMainLooper()).idle();
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Builds the screen through create, start and resume, then waits for at least one card,
	 * because the first batch arrives on another thread.
	 */
	private LatestDynamicActivity open() throws Exception {
		LatestDynamicActivity news = Robolectric.buildActivity(LatestDynamicActivity.class).setup().get();
		RefreshListView cards = news.findViewById(R.id.lv_tab_dynamic);
		waitFor(() -> items(cards).getCount() > 0);
		return news;
	}

	@Test
	public void batchesBecomeCardsAndOlderOnesComeFromTheDatabase() throws Exception {
		TestSupport.signIn(TestSupport.newUser("news"));
		RefreshListView cards = open().findViewById(R.id.lv_tab_dynamic);
		DynamicCard first = (DynamicCard) items(cards).getItem(0);
		assertEquals("交易所发布上市公司年报披露安排", first.getTitle());
		// The head story plus three sub-stories come from one batch.
		assertEquals(3, first.getSubDynamics().size());
		assertEquals("新股申购提示", first.getSubDynamics().get(0).getTitle());

		// the next start asks for what is newer than the stored batch, then scrolling shows the stored one
		cards = open().findViewById(R.id.lv_tab_dynamic);
		assertEquals("股东大会现场图集", ((DynamicCard) items(cards).getItem(0)).getTitle());
		UpdateTimeDao times = DaoFactory.getInstance().getUpdateTimeDao();
		// One row per batch fetched: the first open stored one, the second open stored another.
		assertEquals(2, times.getCount());
		// With two rows, getUpdateTime(2) is the time of the second batch.
		assertEquals("2015-06-02 10:00:00.0", times.getUpdateTime(times.getCount()));
		// The lambdas need a variable that is never reassigned, and cards is reassigned above.
		RefreshListView list = cards;
		scrollToBottom(list);
		// Two cards: the newest batch, and below it the batch read back from the database.
		waitFor(() -> items(list).getCount() == 2);
		assertEquals("交易所发布上市公司年报披露安排", ((DynamicCard) items(list).getItem(1)).getTitle());

		// a recycled card row shows each card's own pictures
		ListAdapter older = items(list);
		RefreshListView newest = open().findViewById(R.id.lv_tab_dynamic);
		// With no row to reuse, a new row is inflated.
		View row = items(newest).getView(0, null, newest); // text news only
		assertEquals(View.GONE, row.findViewById(R.id.iv_news1_image).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.iv_news2_image).getVisibility());
		// Passing the same row in as convertView checks that each card sets the image visibility
		// again instead of keeping the last card's.
		older.getView(1, row, list); // a text head with a picture below it
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_news2_image).getVisibility());
		older.getView(0, row, list); // a picture head
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_news1_image).getVisibility());
	}

	@Test
	public void headlinesPageAndOpenTheirDetail() throws Exception {
		TestSupport.signIn(TestSupport.newUser("head"));
		LatestDynamicActivity news = open();
		// Switches the screen to the headline list.
		news.findViewById(R.id.rl_latestdynamic).performClick();
		RefreshListView top = news.findViewById(R.id.lv_top_dynamic);
		// The first page holds 10 headlines; scrolling to the end appends a second page of 2.
		waitFor(() -> items(top).getCount() == 10);
		scrollToBottom(top);
		waitFor(() -> items(top).getCount() == 12);
		View row = items(top).getView(0, null, top); // text news
		// Row 4 is a picture item; reusing the text row must turn its image on.
		items(top).getView(4, row, top); // a recycled row for a picture item shows it
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_news_image).getVisibility());

		// The detail shows in the same screen; no activity is started.
		top.performItemClick(null, 0, 0);
		View detail = news.findViewById(R.id.sv_news_detail_container);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals("季度经营数据公告", ((TextView) detail.findViewById(R.id.tv_new_title)).getText().toString());
		assertEquals("2015-06-03 09:00:00", ((TextView) detail.findViewById(R.id.tv_publish_time)).getText().toString());

		// Hides the detail so the next item click lands on the list.
		news.findViewById(R.id.ll_return_container).performClick();
		top.performItemClick(null, 4, 4);
		ImageView picture = detail.findViewById(R.id.iv_news_image);
		// The picture loads after the click, so the test waits for a drawable.
		waitFor(() -> picture.getDrawable() != null);

		news.findViewById(R.id.ll_return_container).performClick();
		// Item 5 is a video, which starts the player screen instead of the detail.
		top.performItemClick(null, 5, 5);
		Intent video = shadowOf(news).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
		// Starts the player with the very intent the news screen sent, so the video address it
		// plays comes from that intent.
		VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, video).setup().get();
		VideoView view = player.findViewById(R.id.vv_video_play);
		assertEquals("http://127.0.0.1:8080/aerial/files/speech.mp4", shadowOf(view).getVideoURIString());
		assertNotNull(video.getStringExtra("videoUrl"));

		// opening the headlines again shows the first page once
		news.findViewById(R.id.ll_return_container).performClick();
		news.findViewById(R.id.rl_latestdynamic).performClick();
		// If the earlier pages were appended again the count would pass 10, and this wait would
		// time out after 30 seconds.
		waitFor(() -> items(top).getCount() == 10);
	}
}
