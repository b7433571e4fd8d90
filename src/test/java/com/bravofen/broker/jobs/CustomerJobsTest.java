/*
 * Tests the customers tab, adding a customer, a customer's detail and editing it, by launching
 * real screens against the stub server started and stopped around each test. Data is set up on the
 * server through app calls and CustomerScreens helpers, with the server's clock shifted back and
 * forward so reports fall on chosen past days. Screens update after asynchronous replies, so
 * checks poll with expect or waitFor until the rendered text matches, and helpers turn list
 * adapters into one-line strings of view texts. The later tests pin down edge cases of the same
 * screens: paging, field rules, the any-district choice, failures after a screen is gone, and
 * adapter rows bound again.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.app;
import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.loggedInAgent;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.offline;
import static com.bravofen.broker.JobTestSupport.returnResult;
import static com.bravofen.broker.JobTestSupport.server;
import static com.bravofen.broker.JobTestSupport.toast;
import static com.bravofen.broker.JobTestSupport.type;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static com.bravofen.broker.jobs.CustomerScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.R;
import com.bravofen.broker.adapter.CustomerDetailAdapter;
import com.bravofen.broker.adapter.CustomerDetailLogAdpter;
import com.bravofen.broker.bean.CustomerBean;
import com.bravofen.broker.bean.HouseLogBean;
import com.bravofen.broker.bean.ReturnIntBean;
import com.bravofen.broker.fragment.CustomrFragment;
import com.bravofen.broker.ui.AddCustomerActivity;
import com.bravofen.broker.ui.ContactsActivity;
import com.bravofen.broker.ui.CustomerDetailActivity;
import com.bravofen.broker.ui.MainActivity;
import com.bravofen.broker.ui.UpdateCustomerActivity;
import com.edmodo.rangebar.RangeBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The customers tab, adding a customer, a customer's detail, editing it; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

	@Before
	public void setUp() throws Exception {
		JobTestSupport.startServer();
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	/** Rows grouped by report date, the days-left badges of states 1 and 2, a search, the state filter. */
	@Test
	public void customersAreGroupedByDateAndFiltered() throws Exception {
		String key = loggedInAgent("13811110010");
		// The clock goes back ten days, then forward seven and three, so the three reports fall on
		// day -10, day -3 and today, giving three date groups.
		server.passDays(-10);
		customers(key, "赵二", "13900000102", 2);
		// Gives the oldest report a state other than its initial one, so two different states and
		// badges are shown.
		server.setReportState(cid(key, "13900000102"), 2, 2);
		server.passDays(7);
		customers(key, "钱一", "13900000101", 3);
		server.passDays(3);
		customers(key, "孙三", "13900000103", 0);
		View tab = customersTab(launch(MainActivity.class));
		ExpandableListView lv = customerList(tab);
		// Groups come newest date first, each holding its rows' name, state and, for states 1 and
		// 2, the days left.
		expect(day(0) + "[孙三 报备楼盘] " + day(-3) + "[钱一 已报备 只剩4天] " + day(-10) + "[赵二 已看房 只剩5天]", () -> groups(lv));
		((EditText) tab.findViewById(R.id.edt_search)).setText("孙");
		tab.findViewById(R.id.btn_search).performClick();
		expect(day(0) + "[孙三 报备楼盘]", () -> groups(lv));
		// Tapping the title opens a popup window; its first type entry filters the list and
		// becomes the title.
		tab.findViewById(R.id.lv_title).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_ppw_type_1).performClick();
		expect(day(-3) + "[钱一 已报备 只剩4天]", () -> groups(lv));
		assertEquals("已报备", shown(tab, R.id.txt_title));
	}

	/** Name and phone from the contacts picker, a price range, three districts (a fourth refused), two house types. */
	@Test
	public void addACustomerWithPurposes() throws Exception {
		String key = loggedInAgent("13811110011");
		AddCustomerActivity add = openAdd();
		add.findViewById(R.id.btn_address_book).performClick();
		Intent picker = shadowOf(add).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(add).receiveResult(picker, ReturnIntBean.RETURN_CONTACTS, new Intent().putExtra("name", "周五").putExtra("phone", "139 0000 0111"));
		((RangeBar) add.findViewById(R.id.skBar_customer)).setThumbIndices(2, 6);
		AdapterView<?> areas = (AdapterView<?>) add.findViewById(R.id.gv_area);
		// The district grid fills only after the server's district list arrives.
		waitFor(() -> areas.getAdapter() != null);
		// Positions 6, 5 and 1 are taken and position 2 is refused as a fourth; the chips and the
		// stored area are in grid order (1, 5, 6), not in the order picked.
		pick(areas, 6, 5, 1, 2);
		assertEquals("您选择的区域够多了", toast());
		pick((AdapterView<?>) add.findViewById(R.id.gv_houseType), 2, 3);
		assertEquals("[￥3000-￥5000, 上城区, 西湖区, 滨江区, 二室, 三室]", texts((ViewGroup) add.findViewById(R.id.view_wordwrap)));
		add.findViewById(R.id.btn_done).performClick();
		waitFor(() -> add.isFinishing());
		// The screen closes with result code 106 once the server accepts the customer.
		assertEquals("添加成功 106", toast() + " " + shadowOf(add).getResultCode());
		// The customer is read back from the server, so the assertion checks what was saved, not
		// what was shown.
		JSONObject c = new JSONObject(app().getCustomerDetails(key, cid(key, "13900000111"))).getJSONObject("Result");
		assertEquals("周五 3000-5000 330102,330106,330108 二室,三室",
				c.getString("Nick") + " " + c.getString("Price") + " " + c.getString("Area") + " " + c.getString("HouseType"));
	}

	/** Facts and purposes, the matched-house count, the reported houses with progress and log, an expired one reported again, call, SMS. */
	@Test
	public void aCustomersDetail() throws Exception {
		purposefulCustomer();
		final CustomerDetailActivity detail = openDetail(launch(MainActivity.class));
		// The facts come from the server after the screen opens, so the joined texts are polled
		// until they match.
		expect("吴六 13900000121 9000-13000元,西湖区,二室 1楼盘可推荐",
				() -> shown(detail, R.id.txt_name, R.id.txt_phone, R.id.txt_havePurposes, R.id.txt_house_cuont));
		ExpandableListView houses = (ExpandableListView) detail.findViewById(R.id.ev_customer_detail);
		expect("[金色名苑 已报备, 东方府 重新报备 报备已过期]", () -> reported(houses));
		// The first reported house is expanded, so its progress log child can be read at once.
		assertTrue(houses.isGroupExpanded(0));
		// The child view is built directly from the adapter; its log list gets an adapter only
		// when its own reply arrives.
		AdapterView<?> log = (AdapterView<?>) houses.getExpandableListAdapter().getChildView(0, 0, true, null, houses).findViewById(R.id.lv_log);
		waitFor(() -> log.getAdapter() != null);
		// The log time varies, so only the state, a parenthesized time and the manager are
		// matched.
		assertTrue(rows(log, R.id.txt_state, R.id.txt_manager), rows(log, R.id.txt_state, R.id.txt_manager).matches("\\[已报备\\(.*\\) 项目经理张经理]"));
		// Pressing re-report on the expired house reports it again; it moves to the top with the
		// same state as the other house.
		houses.getExpandableListAdapter().getGroupView(1, false, null, houses).findViewById(R.id.btn_state).performClick();
		expect("[东方府 已报备, 金色名苑 已报备]", () -> reported(houses));
		assertEquals("报备成功", toast());
		detail.findViewById(R.id.img_phone).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		// Each click starts one activity, read right after it so the two intents are not confused.
		detail.findViewById(R.id.img_sms).performClick();
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals("android.intent.action.DIAL tel:13900000121 android.intent.action.SENDTO smsto:13900000121",
				dial.getAction() + " " + dial.getData() + " " + sms.getAction() + " " + sms.getData());
	}

	/** The edit screen shows the customer's facts and purposes; a new name and one more house type are saved and shown. */
	@Test
	public void editACustomer() throws Exception {
		purposefulCustomer();
		final CustomerDetailActivity detail = openDetail(launch(MainActivity.class));
		// The edit button gets its listener only once the customer has loaded, so clicking earlier
		// would do nothing.
		waitFor(() -> detail.findViewById(R.id.btn_done).hasOnClickListeners());
		detail.findViewById(R.id.btn_done).performClick();
		UpdateCustomerActivity update = next(detail, UpdateCustomerActivity.class);
		expect("[￥9000-￥13000, 西湖区, 二室]", () -> texts((ViewGroup) update.findViewById(R.id.view_wordwrap)));
		assertEquals("吴六 13900000121", shown(update, R.id.edt_name, R.id.edt_phone));
		type(update, R.id.edt_name, "吴七");
		// House-type position 3 is added to the type already held.
		pick((AdapterView<?>) update.findViewById(R.id.gv_houseType), 3);
		update.findViewById(R.id.btn_done).performClick();
		waitFor(() -> update.isFinishing());
		assertEquals("修改成功", toast());
		// Handing the edit screen's result back makes the detail screen reload and show the new
		// name and type.
		returnResult(detail, update);
		expect("吴七 9000-13000元,西湖区,二室,三室", () -> shown(detail, R.id.txt_name, R.id.txt_havePurposes));
	}

	/**
	 * Twenty rows a page; a pull up adds the next page to the same date's group, and one past the end says so; a page
	 * that failed or was empty is asked for again.
	 */
	@Test
	public void customersArePaged() throws Exception {
		String key = loggedInAgent("13811110016");
		// Names 10 to 31 (22 customers) are reported in one call for today; the builders then
		// restart at 0 and gather 0 plus 32 to 51 (21 customers) for later.
		StringBuilder names = new StringBuilder("客10"), tels = new StringBuilder("13900000310");
		for (int i = 11; i < 52; i++) {
			names.append(",客").append(i);
			tels.append(",139000003").append(i);
			if (i == 31) {
				customers(key, names.toString(), tels.toString(), 0);
				names = new StringBuilder("客0");
				tels = new StringBuilder("13900000300");
			}
		}
		MainActivity main = launch(MainActivity.class);
		ExpandableListView lv = customerList(customersTab(main));
		CustomrFragment tab = (CustomrFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
		// The first page holds 20 of the 22 rows, all in today's group.
		expect("1 20", () -> shape(lv));
		offline(true);
		// Pulling up while offline fails with a toast and must not skip the page.
		tab.onPullUpToRefresh(null);
		waitFor(() -> "网络异常，请稍后重试".equals(toast()));
		offline(false);
		tab.onPullUpToRefresh(null);
		// The retry loads the remaining 2 rows into the same group: 1 group, 22 rows.
		expect("1 22", () -> shape(lv));
		tab.onPullUpToRefresh(null);
		// A page past the end shows a toast and leaves the list unchanged.
		waitFor(() -> "无更多数据".equals(toast()));
		assertEquals("1 22", shape(lv));
		customers(key, names.toString(), tels.toString(), 0); // 21 more: 43 in all, three on the third page
		tab.onPullUpToRefresh(null);
		// The empty page is asked for again: with 43 customers, page three holds rows 41 to 43, so
		// 22 becomes 25.
		expect("1 25", () -> shape(lv));
	}

	/** Refused: an empty or non-Chinese name (the field takes four characters), an empty or short phone, and (by the server) a phone already the agent's. */
	@Test
	public void addRefusesBadNamesAndPhones() throws Exception {
		String key = loggedInAgent("13811110017");
		customers(key, "王一", "13900000131", 0);
		AddCustomerActivity add = openAdd();
		String[][] cases = { { "", "13900000132", "客户姓名不能为空" }, { "Tom", "13900000132", "客户姓名必须是中文名字" },
				{ "周五", "", "手机号码不能为空" }, { "周五", "1390000013", "手机号码位数不对" } };
		for (String[] c : cases) {
			type(add, R.id.edt_name, c[0]);
			type(add, R.id.edt_phone, c[1]);
			add.findViewById(R.id.btn_done).performClick();
			// Each refusal is local, so its toast is read at once, without polling.
			assertEquals(c[2], toast());
		}
		type(add, R.id.edt_phone, "13900000131");
		add.findViewById(R.id.btn_done).performClick();
		// The duplicate phone is refused only by the server, so the toast is polled and the screen
		// stays open.
		waitFor(() -> "周五(13900000131)已是您的客户".equals(toast()));
		assertFalse(add.isFinishing());
	}

	/** 不限 clears the districts picked, and picking one clears 不限; 不限 on and off again leaves room for three districts, or house types. */
	@Test
	public void anyClearsThePickedDistricts() throws Exception {
		loggedInAgent("13811110018");
		AddCustomerActivity add = openAdd();
		AdapterView<?> areas = (AdapterView<?>) add.findViewById(R.id.gv_area);
		waitFor(() -> areas.getAdapter() != null);
		// Districts 5 and 6 are picked, then position 0 clears them and leaves only the
		// any-district choice.
		pick(areas, 5, 6, 0);
		assertEquals("[不限]", texts((ViewGroup) add.findViewById(R.id.view_wordwrap)));
		// Picking a district clears the any-district choice.
		pick(areas, 1);
		assertEquals("[上城区]", texts((ViewGroup) add.findViewById(R.id.view_wordwrap)));
		// The any-district choice is turned on and off again; then 1, 2 and 3 are taken and 4 is
		// refused, so the limit of three still holds after the toggle.
		pick(areas, 0, 0, 1, 2, 3, 4);
		assertEquals("[上城区, 下城区, 江干区]", texts((ViewGroup) add.findViewById(R.id.view_wordwrap)));
		// House types keep their own limit of three, separate from the districts.
		pick((AdapterView<?>) add.findViewById(R.id.gv_houseType), 0, 0, 1, 2, 3, 4);
		assertEquals("[上城区, 下城区, 江干区, 一室, 二室, 三室]", texts((ViewGroup) add.findViewById(R.id.view_wordwrap)));
	}

	/** On the edit screen too, 不限 on and off again leaves room for three districts. */
	@Test
	public void anyOnAndOffLeavesRoomForThreeOnEdit() throws Exception {
		purposefulCustomer();
		CustomerDetailActivity detail = openDetail(launch(MainActivity.class));
		waitFor(() -> detail.findViewById(R.id.btn_done).hasOnClickListeners());
		detail.findViewById(R.id.btn_done).performClick();
		UpdateCustomerActivity update = next(detail, UpdateCustomerActivity.class);
		AdapterView<?> areas = (AdapterView<?>) update.findViewById(R.id.gv_area);
		waitFor(() -> areas.getAdapter() != null);
		// The customer's existing district is cleared by the toggle, so the limit of three is
		// reached with the new picks and the price and house type stay.
		pick(areas, 0, 0, 1, 2, 3, 4);
		assertEquals("[￥9000-￥13000, 上城区, 下城区, 江干区, 二室]", texts((ViewGroup) update.findViewById(R.id.view_wordwrap)));
	}

	/** A failure that comes back after the main screen has gone is shown, not a crash. */
	@Test
	public void aFailureAfterTheScreenHasGone() throws Exception {
		loggedInAgent("13811110019");
		// A controller is kept so the activity can be destroyed while its request is still out.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ExpandableListView lv = customerList(customersTab(main.get()));
		waitFor(() -> lv.getExpandableListAdapter() != null);
		offline(true);
		((CustomrFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content)).onPullUpToRefresh(null);
		// The screen is destroyed before the failed reply arrives; the test passes only if the
		// reply is still shown as a toast and nothing throws.
		main.pause().stop().destroy();
		waitFor(() -> "网络异常，请稍后重试".equals(toast()));
	}

	/** With the district list failed, an edit is saved and the customer keeps the districts. */
	@Test
	public void anEditIsSavedWithoutTheDistrictList() throws Exception {
		String key = purposefulCustomer();
		// The customer is handed in as the intent extra the detail screen would pass, so the edit
		// screen needs no server read for its facts.
		CustomerBean c = new CustomerBean();
		c.setCid(cid(key, "13900000121"));
		c.setName("吴六");
		c.setTel("13900000121");
		c.setPrice("9000-13000");
		c.setArea("330106");
		c.setHousetype("二室");
		// Going offline before setup makes the district list request fail when the screen is
		// created.
		offline(true);
		UpdateCustomerActivity update = Robolectric.buildActivity(UpdateCustomerActivity.class,
				new Intent(app(), UpdateCustomerActivity.class).putExtra("customerBean", c)).setup().get();
		waitFor(() -> "网络异常，请稍后重试".equals(toast()));
		offline(false);
		type(update, R.id.edt_name, "吴七");
		update.findViewById(R.id.btn_done).performClick();
		waitFor(() -> update.isFinishing());
		JSONObject saved = new JSONObject(app().getCustomerDetails(key, c.getCid())).getJSONObject("Result");
		// The name change is saved while the area and house type are kept as handed in.
		assertEquals("修改成功 吴七 330106 二室", toast() + " " + saved.getString("Nick") + " " + saved.getString("Area") + " " + saved.getString("HouseType"));
	}

	/**
	 * A reported house's row bound again shows only its new record: the log that comes back for the earlier house is
	 * dropped, an abandoned report's progress is not the earlier one's, and a log line without a manager names none.
	 */
	@Test
	public void reboundRowsShowTheirOwnRecord() throws Exception {
		String key = purposefulCustomer();
		List<CustomerBean> reports = new ArrayList<CustomerBean>();
		// Two reports for the same customer: one for house 2 in state 2 and one for house 14 in
		// state 4.
		for (int[] fidState : new int[][] { { 2, 2 }, { 14, 4 } }) {
			CustomerBean r = new CustomerBean();
			r.setCid(cid(key, "13900000121"));
			r.setFid(fidState[0]);
			r.setState(fidState[1]);
			reports.add(r);
		}
		// The adapter is used without a list, so rows are bound directly and their reuse can be
		// driven by hand.
		CustomerDetailAdapter a = new CustomerDetailAdapter(app(), reports);
		View child = a.getChildView(0, 0, true, null, null);
		AdapterView<?> log = (AdapterView<?>) child.findViewById(R.id.lv_log);
		// Running until the main looper has queued work lets the first row's log request start
		// before the row is bound again.
		runUntil(() -> !shadowOf(Looper.getMainLooper()).isIdle());
		// The first row's view is passed back as the reused view for the second row.
		a.getChildView(1, 0, true, child, null);
		runUntil(() -> log.getAdapter() != null);
		// Both log lines name the second house's manager and the progress text has the colour for
		// the second report, so nothing from the first binding is left.
		assertEquals("[项目经理陈经理, 项目经理陈经理] " + app().getResources().getColor(R.color.txt_log1),
				rows(log, R.id.txt_manager) + " " + ((TextView) child.findViewById(R.id.txt_see)).getCurrentTextColor());
		List<HouseLogBean> lines = new ArrayList<HouseLogBean>();
		for (String manager : new String[] { "张经理", "" }) {
			HouseLogBean line = new HouseLogBean();
			line.setLogTime("2026-01-01 09:30:00");
			line.setState("已报备");
			line.setManager(manager);
			lines.add(line);
		}
		CustomerDetailLogAdpter logs = new CustomerDetailLogAdpter(app(), lines);
		// Row 1 has an empty manager and reuses row 0's view; only the state with its formatted
		// time is shown, with no manager text from row 0.
		assertEquals("已报备(01月01日  09时30分)", shown(logs.getView(1, logs.getView(0, null, null), null), R.id.txt_state, R.id.txt_manager));
	}

	/** 吴六: 9000-13000 yuan in 西湖区, 二室; reported to 东方府 eight days ago (expired since) and to 金色名苑 now. */
	static String purposefulCustomer() throws Exception {
		String key = loggedInAgent("13811110012");
		// The customer's purposes are reported directly through the app's server call before any
		// house report.
		assertTrue(new JSONObject(app().report(key, "13900000121", "吴六", "", 0, "9000-13000", "330106", "二室")).getBoolean("Success"));
		// The clock goes back eight days for the report to house 14 and forward eight for the
		// report to house 2, so the first report is old enough to show as expired.
		server.passDays(-8);
		customers(key, "吴六", "13900000121", 14);
		server.passDays(8);
		customers(key, "吴六", "13900000121", 2);
		return key;
	}

	static String day(int offset) {
		// The offset is multiplied by a long day length, so large offsets cannot overflow int;
		// e.g. -10 moves 864,000,000 ms back before formatting in local time.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	/** The customers as shown: each group's date, then its rows' names, states and badges. */
	static String groups(ExpandableListView lv) {
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		// A list without an adapter yet gives an empty string, so polling callers keep waiting.
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			sb.append(g > 0 ? " " : "").append(shown(a.getGroupView(g, true, null, lv), R.id.txt_date)).append('[');
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				sb.append(c > 0 ? ", " : "").append(shown(a.getChildView(g, c, false, null, lv), R.id.txt_name, R.id.txt_state, R.id.txt_ReportLimitTime));
			}
			sb.append(']');
		}
		return sb.toString();
	}

	/** groups, rows */
	static String shape(ExpandableListView lv) {
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		int rows = 0;
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			rows += a.getChildrenCount(g);
		}
		// Gives "groups rows", e.g. "1 22" for one date group of 22 rows, and "0 0" before an
		// adapter is set.
		return (a == null ? 0 : a.getGroupCount()) + " " + rows;
	}

	/** The reported houses as shown: house, state button, and the expiry text when shown. */
	static String reported(ExpandableListView lv) {
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder("[");
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			// Group views are built collapsed, and the state text appears only when the view shows
			// it.
			sb.append(g > 0 ? ", " : "").append(shown(a.getGroupView(g, false, null, lv), R.id.txt_floor, R.id.btn_state, R.id.txt_state));
		}
		return sb.append(']').toString();
	}
}
