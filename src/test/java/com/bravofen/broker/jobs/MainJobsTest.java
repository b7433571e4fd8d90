/*
 * Robolectric tests of the main screen: its four bottom tabs and their label colours, the double
 * back press that exits within 2 seconds, the messages tab's paging, type filter and read state,
 * and the main screen recreated while a load fails. Each test starts the server in setUp, stops it
 * in tearDown, logs in an agent and launches MainActivity. failing turns the server off around one
 * load and waits for the toast that reports the failure, so a test can check what a failed reload
 * or page leaves behind. shown checks that exactly one tab's content is visible.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.app;
import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.returnResult;
import static com.bravofen.broker.JobTestSupport.toast;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.MessageAdapter;
import com.bravofen.broker.fragment.MessageFragment;
import com.bravofen.broker.ui.MainActivity;
import com.bravofen.broker.ui.MessageDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs and the double back to exit, and messages. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	@Before
	public void setUp() throws Exception {
		JobTestSupport.startServer();
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	@Test
	public void tabsAndDoubleBackToExit() throws Exception {
		JobTestSupport.loggedInAgent("13800000005");
		MainActivity main = launch(MainActivity.class);
		int[] tabs = { R.id.home_1, R.id.home_2, R.id.home_3, R.id.home_4 };
		int[] labels = { R.id.txt_home_1, R.id.txt_home_2, R.id.txt_home_3, R.id.txt_home_4 };
		int[] contents = { R.id.lv_house, R.id.lv_customer, R.id.lv_message, R.id.txt_real_name };
		// The order visits tabs 1, 2 and 3 and then returns to 0, so every tab is switched to from
		// another tab.
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			main.findViewById(tabs[tab]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Each tab is checked by a view that only its content holds.
			assertNotNull(shown(main).findViewById(contents[tab]));
			for (int i = 0; i < 4; i++) {
				// Only the selected tab's label uses bottom_txt_color; the other three use
				// bottom_txt_color1.
				int color = main.getResources().getColor(i == tab ? R.color.bottom_txt_color : R.color.bottom_txt_color1);
				assertEquals(color, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
			}
		}

		// The first back only warns and leaves the screen open; the second, within the window,
		// finishes it.
		back(main);
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	/** The exit window lasts 2 s: a second back after it only warns again. */
	@Test
	public void aBackAfterTheTwoSecondsOnlyWarnsAgain() throws Exception {
		JobTestSupport.loggedInAgent("13800000005");
		MainActivity main = launch(MainActivity.class);
		back(main);
		// Idling 2100 ms moves the clock past the 2 s window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		// This back falls outside the window and starts a new one; the next back, right after it,
		// finishes.
		back(main);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void messages() throws Exception {
		String key = JobTestSupport.loggedInAgent("13800000006");
		// 17 customers reported to a house: 17 report messages beside the 3 system ones and the welcome
		StringBuilder tels = new StringBuilder(), names = new StringBuilder();
		// i runs from 10 to 26, giving 17 phones from 13700000010 to 13700000026 and names from
		// 客户10 to 客户26.
		for (int i = 10; i < 27; i++) {
			tels.append(tels.length() > 0 ? "," : "").append("137000000").append(i);
			names.append(names.length() > 0 ? "," : "").append("客户").append(i);
		}
		// All 17 customers are reported to house 1 at once, which makes 21 messages in all.
		app().report(key, tels.toString(), names.toString(), "", 1, "", "", "");
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.home_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MessageFragment fragment = (MessageFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		PullToRefreshListView pull = (PullToRefreshListView) fragment.getView().findViewById(R.id.lv_message);
		final ListView list = pull.getRefreshableView();
		final MessageAdapter adapter = (MessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The first page holds 20 of the 21 messages.
		waitFor(() -> adapter.getCount() == 20);
		// a reload that fails leaves the list empty, and a later page that fails is asked for again
		failing(() -> fragment.onPullDownToRefresh(pull));
		// The list's count includes the pull-to-refresh header and footer, so 2 means the adapter
		// is empty.
		assertEquals(2, list.getCount()); // the pull-to-refresh header and footer alone
		fragment.onPullDownToRefresh(pull);
		waitFor(() -> adapter.getCount() == 20);
		failing(() -> fragment.onPullUpToRefresh(pull));
		// After a failed next page the list keeps its rows, and the same page is asked for again
		// and now brings the 21st message.
		fragment.onPullUpToRefresh(pull);
		waitFor(() -> adapter.getCount() == 21);
		// Position 17 is the registration message, after the 17 report messages.
		assertEquals("注册成功", adapter.getItem(17).getTitle());

		fragment.getView().findViewById(R.id.lv_title).performClick();
		View types = shadowOf(app()).getLatestPopupWindow().getContentView();
		// The first type in the popup filters to system notices; the title changes at once, and
		// the list reloads to 3 messages.
		types.findViewById(R.id.lv_ppw_type_1).performClick();
		assertEquals("系统通知", ((TextView) fragment.getView().findViewById(R.id.txt_title)).getText().toString());
		waitFor(() -> adapter.getCount() == 3);
		assertEquals("注册成功", adapter.getItem(0).getTitle());
		// getIsRead is 0 while the message is unread.
		assertEquals(0, adapter.getItem(0).getIsRead());

		// ListView position 1 is the first message, because the header takes position 0; the id
		// comes from the wrapping adapter.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		final MessageDetailActivity detail = next(main, MessageDetailActivity.class);
		waitFor(() -> "注册成功".equals(((TextView) detail.findViewById(R.id.txt_message_title)).getText().toString()));
		assertTrue(((TextView) detail.findViewById(R.id.txt_message_content)).getText().toString().contains("张三"));
		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(detail.isFinishing());
		// Handing the detail's result to the main screen makes the tab reload, which now reports
		// the message as read.
		returnResult(main, detail);
		waitFor(() -> adapter.getCount() == 3 && adapter.getItem(0).getIsRead() == 1);
		// A read message hides its unread marker.
		assertEquals(View.INVISIBLE, adapter.getView(0, null, list).findViewById(R.id.img_read).getVisibility());
	}

	/**
	 * The main screen recreated (turned, or brought back after the system let it go) while a load of its
	 * messages tab fails: the restored tabs are the ones shown, one at a time.
	 */
	@Test
	public void aRecreatedMainScreenShowsOneTab() throws Exception {
		JobTestSupport.loggedInAgent("13800000007");
		// A controller is kept so that the same screen can be recreated later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.home_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MessageFragment old = (MessageFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
		PullToRefreshListView pull = (PullToRefreshListView) old.getView().findViewById(R.id.lv_message);
		// More than 2 rows means messages beyond the header and footer have arrived.
		waitFor(() -> pull.getRefreshableView().getAdapter().getCount() > 2);
		failing(() -> {
			// The reload is started and the screen recreated while the server is off, so the
			// failure arrives after the old fragment has gone.
			old.onPullDownToRefresh(pull);
			controller.recreate();
		});
		MainActivity main = controller.get();
		// After recreation the first tab is the one shown.
		assertNotNull(shown(main).findViewById(R.id.lv_house));
		main.findViewById(R.id.home_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shown(main).findViewById(R.id.lv_message));
		// Exactly two tab contents sit in content after showing the messages tab: the houses tab
		// and one messages tab.
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.content)).getChildCount());
	}

	/** Runs the load with the server out of reach (a closed port) and waits until a failure is told. */
	private static void failing(Runnable load) throws Exception {
		JobTestSupport.offline(true);
		// The toast count is taken before the load, so only a new toast ends the wait.
		int toasts = ShadowToast.shownToastCount();
		load.run();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		JobTestSupport.offline(false);
	}

	/** The back key, as the device sends it. */
	private static void back(MainActivity main) {
		// Only a key-down is sent; the app reacts to it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The content of the tab that is showing. */
	private static View shown(MainActivity main) {
		ViewGroup content = (ViewGroup) main.findViewById(R.id.content);
		View shown = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				// A second visible child fails the test, since only one tab may show at a time.
				assertNull(shown);
				shown = content.getChildAt(i);
			}
		}
		// null is returned when no child is visible.
		return shown;
	}
}
