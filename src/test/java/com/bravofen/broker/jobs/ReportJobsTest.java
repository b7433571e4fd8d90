/*
 * Runs the two report screens end to end: ReportCustomerActivity, where an agent picks customers
 * to report to a house, and ReportHouseActivity, where a house is picked for a customer. Each test
 * seeds the server with customers, elsewhere, registerAgent or purposefulCustomer, opens a screen
 * with a helper from CustomerScreens or openReportHouse, and drives its two lists with type and
 * pick. Results are checked both on the screen and on the server, through row and
 * getCustomerReportHouseList. NAME_TEL and HOUSE tell rows which text views of each list item to
 * print.
 */
package com.bravofen.broker.jobs;

import static com.bravofen.broker.JobTestSupport.app;
import static com.bravofen.broker.JobTestSupport.launch;
import static com.bravofen.broker.JobTestSupport.loggedInAgent;
import static com.bravofen.broker.JobTestSupport.next;
import static com.bravofen.broker.JobTestSupport.registerAgent;
import static com.bravofen.broker.JobTestSupport.returnResult;
import static com.bravofen.broker.JobTestSupport.toast;
import static com.bravofen.broker.JobTestSupport.type;
import static com.bravofen.broker.JobTestSupport.waitFor;
import static com.bravofen.broker.jobs.CustomerScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.R;
import com.bravofen.broker.ui.AddCustomerActivity;
import com.bravofen.broker.ui.CustomerDetailActivity;
import com.bravofen.broker.ui.HouseDetailActivity;
import com.bravofen.broker.ui.MainActivity;
import com.bravofen.broker.ui.ReportCustomerActivity;
import com.bravofen.broker.ui.ReportHouseActivity;
import com.bravofen.broker.widget.CustomDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Customers reported to a house, a house reported for a customer; then the rules of those two screens. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

	/**
	 * The order here is the order rows prints each item in: name then phone.
	 */
	static final int[] NAME_TEL = { R.id.txt_name, R.id.txt_phone };
	/**
	 * House name then district, in that order.
	 */
	static final int[] HOUSE = { R.id.txt_house_name, R.id.txt_house_area_name };

	/**
	 * A new server per test, so the customer lists start empty and the expected rows hold exactly
	 * the seeded ones.
	 */
	@Before
	public void setUp() throws Exception {
		JobTestSupport.startServer();
	}

	@After
	public void tearDown() {
		JobTestSupport.stopServer();
	}

	/** From the first house's detail, a customer found by name and by digits is picked and reported; the house's detail opens again. */
	@Test
	public void reportACustomerFoundBySearchToAHouse() throws Exception {
		String key = loggedInAgent("13811110001");
		// Two customers with no report (last argument 0) who match the first house, and one
		// through elsewhere who does not; they land in the matched and the other list
		// respectively.
		customers(key, "王一,王二", "13900000001,13900000002", 0);
		elsewhere(key, "李三", "13900000003");
		ReportCustomerActivity screen = openReport();
		ListView matched = (ListView) screen.findViewById(R.id.lv_customer), other = (ListView) screen.findViewById(R.id.lv_customer_other);
		assertEquals("[王一 13900000001, 王二 13900000002] [李三 13900000003]", rows(matched, NAME_TEL) + " " + rows(other, NAME_TEL));
		// The search filters both lists at once: a name character keeps rows whose name has it, a
		// run of digits keeps rows whose phone has it.
		type(screen, R.id.edt_search, "李");
		assertEquals("[] [李三 13900000003]", rows(matched, NAME_TEL) + " " + rows(other, NAME_TEL));
		type(screen, R.id.edt_search, "0002");
		assertEquals("[王二 13900000002] []", rows(matched, NAME_TEL) + " " + rows(other, NAME_TEL));
		// Picks are made in the filtered list, so position 0 here is the one remaining matched
		// row.
		pick(matched, 0);
		assertEquals("(已选择1个)", shown(screen, R.id.txt_report_customer));
		screen.findViewById(R.id.btn_report).performClick();
		waitFor(() -> screen.isFinishing());
		Intent house = shadowOf(screen).getNextStartedActivity();
		// After reporting, the screen finishes and starts the house's detail again with fid 1, the
		// house it was opened from.
		assertEquals("报备成功 " + HouseDetailActivity.class.getName() + " 1", toast() + " " + house.getComponent().getClassName() + " " + house.getIntExtra("fid", 0));
		// The reported customer's last house is now the reported one, with state 1.
		assertEquals("翠苑公馆 1", row(key, "13900000002"));
	}

	/** From a customer's detail, the matched and the other houses; one of the others is picked and reported; the detail opens again. */
	@Test
	public void reportAHouseForACustomer() throws Exception {
		String key = CustomerJobsTest.purposefulCustomer();
		ReportHouseActivity screen = openReportHouse();
		ListView matched = (ListView) screen.findViewById(R.id.lv_house), other = (ListView) screen.findViewById(R.id.lv_house_other);
		// The count label and the matched list agree on one house, while the other list holds 24
		// rows.
		assertEquals("可匹配楼盘（1) [绿城一品 西湖区] 24", shown(screen, R.id.txt_num) + " " + rows(matched, HOUSE) + " " + other.getCount());
		// Passing the rows as the message shows the whole list when the prefix check fails.
		assertTrue(rows(other, HOUSE), rows(other, HOUSE).startsWith("[翠苑公馆 滨江区, 金色名苑 西湖区, "));
		pick(other, 0);
		screen.findViewById(R.id.lv_report).performClick();
		waitFor(() -> screen.isFinishing());
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals("报备成功 " + CustomerDetailActivity.class.getName(), toast() + " " + detail.getComponent().getClassName());
		JSONArray houses = new JSONObject(app().getCustomerReportHouseList(key, detail.getIntExtra("cid", 0))).getJSONArray("Result");
		// The house just reported is first, with state 1, among three reports in all for this
		// customer.
		assertEquals("翠苑公馆 1 3", houses.getJSONObject(0).getString("Floor") + " " + houses.getJSONObject(0).getInt("State") + " " + houses.length());
	}

	/** Nothing picked is refused; five is the most, counted over both lists; a pick can be taken back. */
	@Test
	public void atMostFiveCustomersArePicked() throws Exception {
		String key = loggedInAgent("13811110002");
		customers(key, "客一,客二,客三,客四", "13900000011,13900000012,13900000013,13900000014", 0);
		elsewhere(key, "客五", "13900000015");
		elsewhere(key, "客六", "13900000016");
		ReportCustomerActivity screen = openReport();
		ListView matched = (ListView) screen.findViewById(R.id.lv_customer), other = (ListView) screen.findViewById(R.id.lv_customer_other);
		screen.findViewById(R.id.btn_report).performClick();
		// With nothing picked the report is refused before anything is sent.
		assertEquals("请选择报备客户", toast());
		// The limit counts picks over both lists: four plus two is six, so the sixth is refused
		// with a toast and the count stays at five.
		pick(matched, 0, 1, 2, 3);
		pick(other, 0, 1);
		assertEquals("一次最多只能选取5个客户报备 (已选择5个)", toast() + " " + shown(screen, R.id.txt_report_customer));
		// Tapping a picked row takes it back (five to four), and the row refused above can then be
		// picked, back to five.
		pick(matched, 0);
		pick(other, 1);
		assertEquals("(已选择5个)", shown(screen, R.id.txt_report_customer));
	}

	/** Customers another agent has reported to the house fail, a line each in the dialog; after it the lists reload. */
	@Test
	public void failuresAreShownPerCustomerAndTheListsReload() throws Exception {
		// Another agent reports two of the phones to house 1 first (last argument 1); the
		// logged-in agent then adds the same three phones unreported, so all three match house 1.
		customers(registerAgent("李四", "13811110003", "abc123"), "王二,李三", "13900000022,13900000023", 1);
		customers(loggedInAgent("13811110004"), "王一,王二,李三", "13900000021,13900000022,13900000023", 0);
		ReportCustomerActivity screen = openReport();
		ListView matched = (ListView) screen.findViewById(R.id.lv_customer), other = (ListView) screen.findViewById(R.id.lv_customer_other);
		// All three picked: one is reported and the two already reported elsewhere are refused.
		pick(matched, 0, 1, 2);
		screen.findViewById(R.id.btn_report).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The server's failures are shown one per customer, a line each.
		assertEquals("王二(13900000022)已报备过翠苑公馆\n李三(13900000023)已报备过翠苑公馆", shown(dialog.getWindow().getDecorView(), R.id.message));
		dialog.findViewById(R.id.confirm_btn).performClick();
		// The reported customer moves from the matched list to the other list, the two refused
		// stay matched, and the picks are cleared.
		expect("[王二 13900000022, 李三 13900000023] [王一 13900000021] (已选择0个)",
				() -> rows(matched, NAME_TEL) + " " + rows(other, NAME_TEL) + " " + shown(screen, R.id.txt_report_customer));
	}

	/** A customer added from the screen is reported to the house with it, and the lists reload. */
	@Test
	public void aCustomerAddedFromTheScreenIsReportedAndListed() throws Exception {
		String key = loggedInAgent("13811110005");
		customers(key, "王一", "13900000031", 0);
		ReportCustomerActivity screen = openReport();
		ListView matched = (ListView) screen.findViewById(R.id.lv_customer), other = (ListView) screen.findViewById(R.id.lv_customer_other);
		// The add row opens AddCustomerActivity from the report screen; returning its result both
		// reports the new customer to the house and reloads the lists.
		screen.findViewById(R.id.lv_add_customer).performClick();
		AddCustomerActivity add = next(screen, AddCustomerActivity.class);
		type(add, R.id.edt_name, "周八");
		type(add, R.id.edt_phone, "13900000032");
		add.findViewById(R.id.btn_done).performClick();
		waitFor(() -> add.isFinishing());
		returnResult(screen, add);
		expect("[王一 13900000031] [周八 13900000032]", () -> rows(matched, NAME_TEL) + " " + rows(other, NAME_TEL));
		// The customer added from the screen was reported to the screen's house, state 1.
		assertEquals("翠苑公馆 1", row(key, "13900000032"));
	}

	/** Nothing picked is refused; a pick in one list clears the other's; the server's refusal is shown and the screen stays. */
	@Test
	public void oneHouseIsPickedAndARefusalIsShown() throws Exception {
		// Another agent reports the customer's phone first, to the house passed as the last
		// argument; this is the house the matched list offers, as the refusal text below names it.
		customers(registerAgent("李四", "13811110006", "abc123"), "吴六", "13900000121", 8);
		String key = CustomerJobsTest.purposefulCustomer();
		ReportHouseActivity screen = openReportHouse();
		screen.findViewById(R.id.lv_report).performClick();
		// With nothing picked the report is refused before anything is sent.
		assertEquals("请选择楼盘", toast());
		// One house at most: picking in the matched list after the other list leaves only the
		// matched pick, so the report goes to the matched house and is refused.
		pick((ListView) screen.findViewById(R.id.lv_house_other), 0);
		pick((ListView) screen.findViewById(R.id.lv_house), 0);
		screen.findViewById(R.id.lv_report).performClick();
		waitFor(() -> "吴六(13900000121)已报备过绿城一品".equals(toast()));
		// A refusal keeps the screen open, and the customer's report count stays at two, so
		// nothing was added.
		assertFalse(screen.isFinishing());
		assertEquals(2, new JSONObject(app().getCustomerReportHouseList(key, cid(key, "13900000121"))).getJSONArray("Result").length());
	}

	/** A customer picked from the other list's rows after a search is the one reported. */
	@Test
	public void aCustomerPickedFromTheOtherListAfterASearchIsReported() throws Exception {
		String key = loggedInAgent("13811110007");
		elsewhere(key, "李三", "13900000041");
		elsewhere(key, "赵四", "13900000042");
		ReportCustomerActivity screen = openReport();
		// The search narrows the other list, so position 0 is the customer found, not the first
		// one added.
		type(screen, R.id.edt_search, "赵");
		pick((ListView) screen.findViewById(R.id.lv_customer_other), 0);
		screen.findViewById(R.id.btn_report).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals("翠苑公馆 1", row(key, "13900000042"));
	}

	/** A matched house tapped before the other houses are there is picked, and reported. */
	@Test
	public void aHouseIsPickedBeforeTheOtherHousesAreThere() throws Exception {
		String key = CustomerJobsTest.purposefulCustomer();
		CustomerDetailActivity detail = openDetail(launch(MainActivity.class));
		waitFor(() -> detail.findViewById(R.id.lv_report).hasOnClickListeners());
		detail.findViewById(R.id.lv_report).performClick();
		// Only create runs, and the pick is made as soon as the matched list has an adapter,
		// before the other list's adapter is checked; the report must still go to the picked house
		// once the other list arrives.
		ReportHouseActivity screen = Robolectric.buildActivity(ReportHouseActivity.class, shadowOf(detail).getNextStartedActivity()).create().get();
		ListView matched = (ListView) screen.findViewById(R.id.lv_house);
		runUntil(() -> matched.getAdapter() != null);
		pick(matched, 0);
		waitFor(() -> ((ListView) screen.findViewById(R.id.lv_house_other)).getAdapter() != null);
		screen.findViewById(R.id.lv_report).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals("报备成功 绿城一品 1", toast() + " " + row(key, "13900000121"));
	}

	/** A customer whose purpose is 上城区 alone: not matched to the first house (滨江区). */
	static void elsewhere(String key, String name, String tel) throws Exception {
		// Success is asserted here, so a seeding failure such as a duplicate phone stops the test
		// at this line rather than later on screen.
		assertTrue(new JSONObject(app().report(key, tel, name, "", 0, "", "330102", "")).getBoolean("Success"));
	}

	/** The customer's row in the agent's list: the house last reported to, and the state. */
	static String row(String key, String tel) throws Exception {
		// Searches the agent's list by phone (type 0, first page of 20) and takes the first row,
		// so the phone must pick out one customer.
		JSONObject row = new JSONObject(app().getCustomerList(key, 0, 1, 20, tel)).getJSONArray("Result").getJSONObject(0);
		return row.getString("Floor") + " " + row.getInt("State");
	}

	/** The first customer's detail, then its 报备楼盘 row; returns when both house lists are there. */
	static ReportHouseActivity openReportHouse() throws Exception {
		CustomerDetailActivity detail = openDetail(launch(MainActivity.class));
		// The report row gets its listener only once the detail has loaded; clicking it earlier
		// would do nothing.
		waitFor(() -> detail.findViewById(R.id.lv_report).hasOnClickListeners());
		detail.findViewById(R.id.lv_report).performClick();
		ReportHouseActivity screen = next(detail, ReportHouseActivity.class);
		// Returns only when the other list has an adapter, the list the tests read last.
		waitFor(() -> ((ListView) screen.findViewById(R.id.lv_house_other)).getAdapter() != null);
		return screen;
	}
}
