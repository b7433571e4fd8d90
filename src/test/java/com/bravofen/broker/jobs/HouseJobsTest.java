/*
 * Robolectric tests that start at the launcher and drive the houses tab and a house's detail
 * against a local server. They cover paging by pull gestures, the district filter through
 * AreaActivity, the banner, a city change on the Me tab, load failures while offline, and the
 * detail's follow, call, share, rules, map and report actions. Every test starts the server in
 * setUp and stops it in tearDown, and it logs in an agent with its own phone number before
 * launching MainActivity. openHouse, houses and text are package-level so that other job tests can
 * reach the same screens.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.returnResult;
import static com.bravofen.broker.JobTestSupport.toast;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.HouseAdapter;
import com.bravofen.broker.ui.AreaActivity;
import com.bravofen.broker.ui.CityListActivity;
import com.bravofen.broker.ui.HouseAddressActivity;
import com.bravofen.broker.ui.HouseDetailActivity;
import com.bravofen.broker.ui.HouseIntroductionActivity;
import com.bravofen.broker.ui.MainActivity;
import com.bravofen.broker.ui.ReportCustomerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The houses tab and a house's detail, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HouseJobsTest {

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server run, and JUnit calls tearDown to stop it even when the
		// test fails.
		JobTestSupport.startServer();
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	/** The houses of the agent's city page by page, filtered by district and back to all, under the city's banner. */
	@Test
	public void housesPageFilterByDistrictAndShowTheCitysBanner() throws Exception {
		// A phone number used by no other test keeps this agent's data apart from theirs.
		JobTestSupport.loggedInAgent("13800000061");
		MainActivity main = launch(MainActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.lv_house);
		HouseAdapter houses = houses(main);
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewPager);
		// The first page holds 20 houses; the banner's adapter appears only once the banner data
		// has loaded.
		waitFor(() -> houses.getCount() == 20 && banner.getAdapter() != null);
		assertEquals(3, banner.getAdapter().getCount());
		// The app's update check runs at launch and logs under this tag.
		assertFalse(ShadowLog.getLogsForTag("UmengUpdateAgent").isEmpty());

		// A pull up at the end asks for the next page: 20 rows become 25, which is every house of
		// the city.
		pull(pull, false);
		waitFor(() -> houses.getCount() == 25 && !pull.isRefreshing());
		// A further pull up finds nothing more, so a toast is shown and the count stays at 25.
		pull(pull, false);
		waitFor(() -> "无更多数据".equals(toast()));
		assertEquals(25, houses.getCount());
		// A pull down reloads from the first page, so the list drops back to 20.
		pull(pull, true);
		waitFor(() -> houses.getCount() == 20 && !pull.isRefreshing());

		pickBinjiang(main, houses);
		for (int i = 0; i < 5; i++) {
			assertEquals("滨江区", houses.getItem(i).getAreaName());
		}

		// txt_area on the district screen stands for no district, so the result brings back the
		// unfiltered first page of 20.
		main.findViewById(R.id.btn_done).performClick();
		AreaActivity areas = next(main, AreaActivity.class);
		areas.findViewById(R.id.txt_area).performClick();
		// returnResult hands the district screen's result to the main screen, which reloads the
		// list.
		returnResult(main, areas);
		waitFor(() -> houses.getCount() == 20);
	}

	/** A house's facts, matched-customer count, follow kept on reopening, unfollow, and each of its actions. */
	@Test
	public void houseDetailShowsFactsFollowsAndOpensItsActions() throws Exception {
		String key = JobTestSupport.loggedInAgent("13800000071");
		// One customer reported with no house (id 0) is enough for the matched count to read 1.
		JobTestSupport.app().report(key, "13900000071", "李四", "", 0, "", "", "");
		MainActivity main = launch(MainActivity.class);
		HouseDetailActivity detail = openHouse(main, 0);
		TextView count = (TextView) detail.findViewById(R.id.txt_customers_num);
		View follow = detail.findViewById(R.id.lv_collect);
		// The count is shown in the report row's label; the follow button gets its listener only
		// after the detail loads.
		waitFor(() -> "报备客户(1潜客)".equals(count.getText().toString()) && follow.hasOnClickListeners());
		assertEquals("翠苑公馆", text(detail, R.id.txt_title));
		assertEquals("截止时间：2027.02.11", text(detail, R.id.txt_huose_etime));
		assertEquals("均价：9500.0元/㎡", text(detail, R.id.txt_house_avg_price));
		// Before following, the star is drawn from lpxq_sc; after a follow, the reopened screen
		// draws lpxq_star.
		assertEquals(R.drawable.lpxq_sc, star(detail));
		follow.performClick();
		waitFor(() -> "已关注，将在动态中推送该楼盘动态".equals(toast()));

		// The detail is opened a second time from the same main screen, so the follow state is
		// read again from the server, not kept on the first screen.
		HouseDetailActivity again = openHouse(main, 0);
		waitFor(() -> again.findViewById(R.id.lv_collect).hasOnClickListeners());
		assertEquals(R.drawable.lpxq_star, star(again));
		again.findViewById(R.id.lv_collect).performClick();
		waitFor(() -> "取消关注成功".equals(toast()));
		assertEquals(R.drawable.lpxq_sc, star(again));

		again.findViewById(R.id.lv_managerTel).performClick();
		// getNextStartedActivity removes the intent it returns, so each later call sees only
		// intents started after it.
		Intent dial = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13905710037", dial.getDataString());

		again.findViewById(R.id.btn_done).performClick();
		// The share menu is a PopupWindow; the application shadow keeps the latest one shown.
		PopupWindow share = shadowOf(JobTestSupport.app()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.lv_sms).performClick();
		Intent sms = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").startsWith("我在好房购上发现一个很好的楼盘：翠苑公馆，"));
		// The shared link ends with the house id and the agent's phone.
		assertTrue(sms.getStringExtra("sms_body").endsWith("task.aspx?id=1&tel=13800000071"));

		again.findViewById(R.id.lv_memo).performClick();
		HouseIntroductionActivity rules = next(again, HouseIntroductionActivity.class);
		assertEquals("合作规则", text(rules, R.id.txt_title));
		// The rules row loads the house's memo page in the WebView.
		assertEquals("http://page.broker.example/house/1/memo.html",
				shadowOf((WebView) rules.findViewById(R.id.wv_house)).getLastLoadedUrl());
		again.findViewById(R.id.lv_house_introduction).performClick();
		assertEquals("楼盘介绍", text(next(again, HouseIntroductionActivity.class), R.id.txt_title));

		again.findViewById(R.id.lv_house_address).performClick();
		HouseAddressActivity map = next(again, HouseAddressActivity.class);
		map.findViewById(R.id.lv_house_address).performClick();
		// The map screen's address row starts a geo intent that carries the house's latitude and
		// longitude.
		assertTrue(shadowOf(map).getNextStartedActivity().getDataString().startsWith("geo:30.21,120.16?q=30.21,120.16("));

		again.findViewById(R.id.lv_report_customer).performClick();
		ReportCustomerActivity report = next(again, ReportCustomerActivity.class);
		ListView matched = (ListView) report.findViewById(R.id.lv_customer);
		// The report screen's matched list holds exactly the one customer reported above.
		waitFor(() -> matched.getAdapter() != null && matched.getAdapter().getCount() == 1);
		assertEquals("翠苑公馆", text(report, R.id.txt_floor));
	}

	// ---------------------------------------------------------------- HouseFragment

	/** A city changed on the Me tab takes effect when the houses tab shows again: all its houses, whatever district was picked before, and its banner. */
	@Test
	public void aCityChangeReloadsTheHousesAndTheBannerWhenTheTabReturns() throws Exception {
		JobTestSupport.loggedInAgent("13800000062");
		MainActivity main = launch(MainActivity.class);
		HouseAdapter houses = houses(main);
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewPager);
		// A nonzero colour means that the banner's first picture has been drawn, which gives the
		// city's banner to compare with after the change.
		waitFor(() -> houses.getCount() == 20 && bannerColour(banner) != 0);
		int hangzhou = bannerColour(banner);
		pickBinjiang(main, houses);

		// home_4 is the Me tab; rv_city exists and takes clicks only after that tab's view is
		// built.
		main.findViewById(R.id.home_4).performClick();
		waitFor(() -> main.findViewById(R.id.rv_city) != null && main.findViewById(R.id.rv_city).hasOnClickListeners());
		main.findViewById(R.id.rv_city).performClick();
		CityListActivity cities = next(main, CityListActivity.class);
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(1); // 宁波
		returnResult(main, cities);
		// The toast confirms that the server stored the new city before the houses tab is shown
		// again.
		waitFor(() -> "修改成功".equals(toast()));

		main.findViewById(R.id.home_1).performClick();
		// The other city has 4 houses and a banner of another colour; the district picked before
		// no longer applies.
		waitFor(() -> houses.getCount() == 4 && bannerColour(banner) != 0 && bannerColour(banner) != hangzhou);
		assertEquals("宁波", houses.getItem(0).getAreaCodeName());
	}

	/**
	 * The server out of reach: the error view replaces the list, and a tap on it loads again; a later page that fails
	 * keeps the rows and is asked for again; a district picked empties the list at once, before the server answers.
	 */
	@Test
	public void anUnreachableServerShowsTheErrorViewWhichRetries() throws Exception {
		JobTestSupport.loggedInAgent("13800000063");
		// Offline before launch, so the very first load fails and shows the error view.
		JobTestSupport.offline(true);
		MainActivity main = launch(MainActivity.class);
		View mistake = main.findViewById(R.id.mistake);
		waitFor(() -> mistake.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.lv_house).getVisibility());

		JobTestSupport.offline(false);
		// A tap on the error view retries; with the server reachable again, the list returns and
		// the error view goes.
		mistake.performClick();
		waitFor(() -> main.findViewById(R.id.lv_house).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, mistake.getVisibility());

		PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.lv_house);
		HouseAdapter houses = houses(main);
		waitFor(() -> houses.getCount() == 20 && !pull.isRefreshing());
		JobTestSupport.offline(true);
		// The next-page request fails while offline: a toast is shown, the list stays visible and
		// its 20 rows stay.
		pull(pull, false);
		waitFor(() -> "网络异常，请稍后重试".equals(toast()) && !pull.isRefreshing());
		assertEquals(View.VISIBLE, pull.getVisibility());
		assertEquals(20, houses.getCount());
		JobTestSupport.offline(false);
		// The same page is asked for again once online and arrives, so the count becomes 25.
		pull(pull, false);
		waitFor(() -> houses.getCount() == 25 && !pull.isRefreshing());

		main.findViewById(R.id.btn_done).performClick();
		AreaActivity areas = next(main, AreaActivity.class);
		ListView districts = (ListView) areas.findViewById(R.id.lv_area);
		waitFor(() -> districts.getAdapter().getCount() == 6);
		// The port of a bound socket that nobody answers goes into http.proxyPort, so requests
		// that go through that proxy setting wait without a reply while the socket is open;
		// try-with-resources closes it at the end.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			shadowOf(districts).performItemClick(5);
			returnResult(main, areas);
			// The list is emptied as soon as the district result arrives, before any answer comes.
			assertEquals(0, houses.getCount());
			// 100 ms of idle time lets the scroll below act on a laid-out, empty list.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			pull.getRefreshableView().scrollListBy(-280); // back up the list while the server has not answered yet
		}
	}

	/** The colour of the banner's first picture once it has loaded (the stand-in's pictures are one colour each), else 0. */
	private static int bannerColour(ViewPager banner) {
		// With no adapter or no page yet there is no picture to read, so 0 stands for not loaded;
		// a fully transparent pixel also reads as 0.
		if (banner.getAdapter() == null || banner.getChildCount() == 0) {
			return 0;
		}
		Drawable picture = ((ImageView) banner.getChildAt(0)).getDrawable();
		// The top-left pixel is enough, since each picture is one colour; a drawable that is not a
		// bitmap still counts as not loaded.
		return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getPixel(0, 0) : 0;
	}

	// ---------------------------------------------------------------- HouseDetailActivity

	/** With no matching customer the report button shows no count; following from a screen opened before another one followed fails. */
	@Test
	public void aFollowFromAStaleScreenFailsAndNoMatchShowsNoCount() throws Exception {
		JobTestSupport.loggedInAgent("13800000072");
		MainActivity main = launch(MainActivity.class);
		// Both screens are opened over the same house before either follows, so the second still
		// holds the state from before the first follow.
		HouseDetailActivity first = openHouse(main, 0), second = openHouse(main, 0);
		waitFor(() -> first.findViewById(R.id.lv_collect).hasOnClickListeners()
				&& second.findViewById(R.id.lv_collect).hasOnClickListeners());
		// With no matched customer the label carries no count in brackets.
		assertEquals("报备客户", text(first, R.id.txt_customers_num));
		first.findViewById(R.id.lv_collect).performClick();
		waitFor(() -> "已关注，将在动态中推送该楼盘动态".equals(toast()));
		second.findViewById(R.id.lv_collect).performClick();
		waitFor(() -> "关注失败".equals(toast()));
		// After the failure the second screen's star stays the not-followed one.
		assertEquals(R.drawable.lpxq_sc, star(second));
	}

	/** From the houses tab, a tap on a house's picture opens its detail. */
	static HouseDetailActivity openHouse(MainActivity main, int row) throws Exception {
		HouseAdapter houses = houses(main);
		// row is 0-based, so the list must hold at least row + 1 houses.
		waitFor(() -> houses.getCount() > row);
		// A fresh row is built for the position, and the click goes to its picture, which opens
		// the detail.
		houses.getView(row, null, null).findViewById(R.id.rv_house_img).performClick();
		return next(main, HouseDetailActivity.class);
	}

	/** 筛选 → 滨江区 on the houses tab, then waits for its 5 houses. */
	private static void pickBinjiang(MainActivity main, HouseAdapter houses) throws Exception {
		main.findViewById(R.id.btn_done).performClick();
		AreaActivity areas = next(main, AreaActivity.class);
		ListView districts = (ListView) areas.findViewById(R.id.lv_area);
		// The district list holds 6 entries once it has loaded; position 5 is the district that
		// this helper picks.
		waitFor(() -> districts.getAdapter().getCount() == 6);
		shadowOf(districts).performItemClick(5);
		returnResult(main, areas);
		waitFor(() -> houses.getCount() == 5);
	}

	/** The houses tab's adapter (the pull-to-refresh list wraps it with its header and footer). */
	static HouseAdapter houses(MainActivity main) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.lv_house)).getRefreshableView();
		// Because the pull-to-refresh list adds a header and a footer, getAdapter returns a
		// HeaderViewListAdapter, and the houses' own adapter sits inside it.
		return (HouseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int star(HouseDetailActivity detail) {
		// getCreatedFromResId gives the drawable resource the star was loaded from, which is
		// compared with R.drawable ids.
		return shadowOf(((ImageView) detail.findViewById(R.id.img_attention)).getDrawable()).getCreatedFromResId();
	}

	/** A pull gesture on the list: down from the top (reload) or up at the end (next page). */
	private static void pull(PullToRefreshListView view, boolean down) throws Exception {
		ListView list = view.getRefreshableView();
		list.setSelection(down ? 0 : list.getCount() - 2); // the last house (the footer row cannot be selected)
		// Idling 100 ms lets the selection scroll the list before the gesture starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The finger goes down at the centre of the widget.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		int dir = down ? 1 : -1;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 60 px each, 10 ms apart; dir +1 moves the finger down from the top, and
			// -1 moves it up at the end.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dir * i * 60, 0));
		}
		// The finger lifts 600 px from where it started, 200 ms after touching down: for a pull up
		// that is y - 600.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dir * 600, 0));
		// A gesture too short or started at the wrong scroll position would leave no refresh
		// running, which would make the waits that follow time out.
		assertTrue("the pull started no refresh", view.isRefreshing());
	}
}
