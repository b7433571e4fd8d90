/*
 * Exercises the server's API rules directly through ApiClient.request, with no screens involved.
 * startServer and stopServer share one server across the whole class, so each test makes its own
 * agents and customers with fresh numbers from phone to keep apart from the others. call asserts
 * the Success flag each step expects and returns the reply; agent, customer, report, row and
 * houses wrap the calls most tests repeat. server's lastCode, setReportState and passDays reach
 * into its state where the API has no call for it, and a day moved on by passDays stays moved for
 * the tests that run after.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravofen.broker.JobTestSupport;
import com.bravofen.broker.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stand-in server's rules, called the way the app calls them (ApiClient through the JVM's proxy settings).
 */
public class BrokerServerTest {

	/**
	 * One server for the class; seq only grows, so phone never repeats within a run.
	 */
	static BrokerServer server;
	static int seq;

	@BeforeClass
	public static void startServer() throws Exception {
		JobTestSupport.startServer();
		server = JobTestSupport.server;
	}

	@AfterClass
	public static void stopServer() {
		JobTestSupport.stopServer();
	}

	/**
	 * The method and the whole reply go into the failure message, so a wrong Success flag shows
	 * what the server answered.
	 */
	static JSONObject call(boolean success, String method, Object... nameValues) throws Exception {
		JSONObject o = new JSONObject(ApiClient.request(method, nameValues));
		assertEquals(method + " " + o, success, o.getBoolean("Success"));
		return o;
	}

	static String phone() {
		// seq is padded to eight digits after 139, so seq 7 gives 13900000007.
		return String.format("139%08d", ++seq);
	}

	/** registers an agent with that phone and password "secret1"; returns its key */
	static String agent(String tel) throws Exception {
		// A code must be requested before registering; lastCode reads the one the server issued
		// for this phone.
		call(true, "Agent.GetRegisterCode", "tel", tel);
		return call(true, "Agent.Register", "realname", "王测", "tel", tel, "pwd", "secret1",
				"validatecode", server.lastCode(tel), "code", "", "areacode", "").getString("Result");
	}

	/** adds a customer (fid 0: no report); returns its cid */
	static int customer(String key, String tel, String price, String area) throws Exception {
		// Result is an array of new cids, one per phone, so with one phone its entry 0 is this
		// customer.
		return call(true, "Customer.Report", "key", key, "tel", tel, "name", "李客", "areacode", "", "fid", 0,
				"price", price, "area", area, "houseType", "").getJSONArray("Result").getInt(0);
	}

	static JSONObject report(String key, String tels, String names, int fid) throws Exception {
		// Returns the reply unchecked, so tests can inspect partial failures; tels and names are
		// comma lists paired by position.
		return new JSONObject(ApiClient.request("Customer.Report", "key", key, "tel", tels, "name", names, "areacode", "",
				"fid", fid, "price", "", "area", "", "houseType", ""));
	}

	static JSONObject row(String key, String tel) throws Exception {
		JSONArray rows = call(true, "Customer.GetCustomerList", "key", key, "type", 0, "pageIndex", 1, "pageSize", 20,
				"search", tel).getJSONArray("Result");
		// Exactly one row must match the search, or the test fails here.
		assertEquals(1, rows.length());
		return rows.getJSONObject(0);
	}

	static JSONArray houses(String areacode, String area, int page, int size) throws Exception {
		return call(true, "House.GetHouseList", "areacode", areacode, "area", area, "pageIndex", page, "pageSize", size)
				.getJSONArray("Result");
	}

	static Set<String> field(JSONArray array, String name) throws Exception {
		// A set drops order and duplicates, so comparisons built on it ignore both.
		Set<String> values = new HashSet<String>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.getJSONObject(i).getString(name));
		}
		return values;
	}

	@Test
	public void loginNeedsTheRightPassword() throws Exception {
		String tel = phone();
		String key = agent(tel);
		// A wrong password fails with a message, and the right one returns the same key as
		// registration did.
		assertEquals("密码错误", call(false, "Agent.Login", "tel", tel, "pwd", "secret2", "areacode", "").getString("Message"));
		assertEquals(key, call(true, "Agent.Login", "tel", tel, "pwd", "secret1", "areacode", "").getString("Result"));
	}

	@Test
	public void loginMovesTheAgentToThePhonesCityAndClearsTheOldDistrict() throws Exception {
		String tel = phone();
		String key = agent(tel);
		call(true, "Agent.ChangeArea", "key", key, "areacode", "330100", "area", "330108");
		// An empty areacode at login leaves the agent's city and district as they were.
		call(true, "Agent.Login", "tel", tel, "pwd", "secret1", "areacode", "");
		assertEquals("330108", call(true, "Agent.GetAgentInfo", "key", key).getJSONObject("Result").getString("Area"));
		// A city code at login moves the agent there and clears the district, which belonged to
		// the old city.
		call(true, "Agent.Login", "tel", tel, "pwd", "secret1", "areacode", "330200");
		JSONObject info = call(true, "Agent.GetAgentInfo", "key", key).getJSONObject("Result");
		assertEquals("330200", info.getString("AreaCode"));
		assertEquals("", info.getString("Area"));
		call(true, "Agent.ChangeArea", "key", key, "areacode", "330200", "area", "330212");
	}

	@Test
	public void smsCodeWorksOnceAndOnlyForItsPhone() throws Exception {
		String a = phone(), b = phone();
		call(true, "Agent.GetRegisterCode", "tel", a);
		call(true, "Agent.GetRegisterCode", "tel", b);
		// The code sent to a is not accepted for b.
		call(false, "Agent.Register", "realname", "王测", "tel", b, "pwd", "secret1", "validatecode", server.lastCode(a),
				"code", "", "areacode", "");
		call(true, "Agent.Register", "realname", "王测", "tel", b, "pwd", "secret1", "validatecode", server.lastCode(b),
				"code", "", "areacode", "");
		call(true, "Agent.GetFindPwdCode", "tel", b);
		String code = server.lastCode(b);
		call(true, "Agent.FindPwd", "tel", b, "validatecode", code, "pwd", "secret9");
		// The same code fails a second time, since the first FindPwd used it.
		call(false, "Agent.FindPwd", "tel", b, "validatecode", code, "pwd", "secret8");
		call(true, "Agent.Login", "tel", b, "pwd", "secret9", "areacode", "");
	}

	@Test
	public void aTakenPhoneGetsNoCodeAndCannotBeMovedTo() throws Exception {
		String taken = phone();
		agent(taken);
		// A phone already registered gets no register code.
		call(false, "Agent.GetRegisterCode", "tel", taken);
		String other = agent(phone());
		call(false, "Agent.UpdateTel", "key", other, "tel", taken, "validatecode", "123456");
	}

	@Test
	public void bindingNeedsAKnownStoreCode() throws Exception {
		String key = agent(phone());
		// A refused bind leaves StoreName empty; a known code returns the store's name, which the
		// profile then shows.
		call(false, "Agent.BindStore", "key", key, "storekey", "NO0000");
		assertEquals("", call(true, "Agent.GetAgentInfo", "key", key).getJSONObject("Result").getString("StoreName"));
		String name = call(true, "Agent.BindStore", "key", key, "storekey", "HZ1001").getString("Result");
		assertEquals(name, call(true, "Agent.GetAgentInfo", "key", key).getJSONObject("Result").getString("StoreName"));
	}

	@Test
	public void readingAMessageMarksItReadAndPagingEnds() throws Exception {
		String key = agent(phone());
		JSONArray all = call(true, "Message.GetMessageList", "key", key, "type", 0, "pageIndex", 1, "pageSize", 20)
				.getJSONArray("Result");
		// A new agent already has messages, the first of them unread.
		int id = all.getJSONObject(0).getInt("Id");
		assertEquals(0, all.getJSONObject(0).getInt("IsRead"));
		call(true, "Message.GetMessageDetails", "key", key, "id", id);
		assertEquals(1, call(true, "Message.GetMessageList", "key", key, "type", 0, "pageIndex", 1, "pageSize", 20)
				.getJSONArray("Result").getJSONObject(0).getInt("IsRead"));
		// Another agent may not read this agent's message.
		call(false, "Message.GetMessageDetails", "key", agent(phone()), "id", id);
		// The page count for a size of 2: with 5 messages, (5 + 1) / 2 = 3 pages, the last holding
		// 5 - 2 * 2 = 1, and page 4 is empty.
		int pages = (all.length() + 1) / 2;
		assertEquals(all.length() - 2 * (pages - 1), call(true, "Message.GetMessageList", "key", key, "type", 0,
				"pageIndex", pages, "pageSize", 2).getJSONArray("Result").length());
		assertEquals(0, call(true, "Message.GetMessageList", "key", key, "type", 0, "pageIndex", pages + 1, "pageSize", 2)
				.getJSONArray("Result").length());
	}

	@Test
	public void houseListFiltersByCityAndDistrictAndPages() throws Exception {
		// With 20 per page, page 1 is full, page 2 partly so and page 3 empty, so the list holds
		// between 21 and 39 houses.
		JSONArray first = houses("", "", 1, 20), second = houses("", "", 2, 20);
		assertEquals(20, first.length());
		assertTrue(second.length() > 0 && second.length() < 20);
		assertEquals(0, houses("", "", 3, 20).length());
		// No house appears on both pages.
		Set<String> fids = field(first, "Fid");
		fids.retainAll(field(second, "Fid"));
		assertTrue(fids.isEmpty());
		// Every first-page house carries the same codes as the 330100 filter returns, and the
		// 330200 filter returns that code alone.
		assertEquals(field(first, "AreaCode"), field(houses("330100", "", 1, 20), "AreaCode"));
		assertEquals(new HashSet<String>(Arrays.asList("330200")), field(houses("330200", "", 1, 20), "AreaCode"));
		String district = first.getJSONObject(0).getString("Area");
		// The district filter must return exactly the houses of that district found across both
		// pages, which together hold every house.
		JSONArray inDistrict = houses("", district, 1, 50);
		assertEquals(new HashSet<String>(Arrays.asList(district)), field(inDistrict, "Area"));
		int count = 0;
		for (JSONArray page : Arrays.asList(first, second)) {
			for (int i = 0; i < page.length(); i++) {
				count += district.equals(page.getJSONObject(i).getString("Area")) ? 1 : 0;
			}
		}
		assertEquals(count, inDistrict.length());
	}

	@Test
	public void followToggles() throws Exception {
		String key = agent(phone());
		// Pairs of a type sent for house 2 and the Result it must return, checked in order; step i
		// / 2 in the message points at the failing pair.
		String[] steps = { "1", "false", "2", "true", "1", "true", "2", "false", "3", "true", "3", "false", "1", "false" };
		for (int i = 0; i < steps.length; i += 2) {
			assertEquals("type " + steps[i] + " at step " + i / 2, steps[i + 1],
					call(true, "House.Attention", "type", steps[i], "key", key, "fid", 2).getString("Result"));
		}
		// This agent follows once more, yet a new agent reading the same house gets false: follows
		// are kept per agent.
		call(true, "House.Attention", "type", 2, "key", key, "fid", 2);
		assertEquals("false", call(true, "House.Attention", "type", 1, "key", agent(phone()), "fid", 2).getString("Result"));
	}

	@Test
	public void aHouseCanHaveNoPicturesInACategory() throws Exception {
		// data.json: house 3 has no 配套图 (type "2"), house 1 has
		assertTrue(field(call(true, "House.GetHouseAlbumList", "fid", 1).getJSONArray("Result"), "Type").contains("2"));
		// House 3 still has pictures, of type 0.
		Set<String> types = field(call(true, "House.GetHouseAlbumList", "fid", 3).getJSONArray("Result"), "Type");
		assertFalse(types.contains("2"));
		assertTrue(types.contains("0"));
	}

	@Test
	public void aPhoneReportedToAHouseFailsForThatCustomerByAnyAgent() throws Exception {
		String one = agent(phone()), two = agent(phone());
		String x = phone(), w = phone(), z = phone();
		JSONObject first = report(one, x + "," + w, "甲,乙", 5);
		assertTrue(first.getBoolean("Success"));
		// The Message of a full success is JSON null, which getString returns as the text null.
		assertEquals("null", first.getString("Message"));
		JSONObject second = report(two, x + "," + w + "," + z, "甲,乙,丙", 5);
		assertFalse(second.getBoolean("Success"));
		// Only the two phones already reported by the first agent fail, one message per phone,
		// separated by |, in the order sent.
		String[] failures = second.getString("Message").split("\\|");
		assertEquals(2, failures.length);
		assertTrue(failures[0].contains(x) && failures[1].contains(w));
		// The phone not reported before is reported for the second agent (state 1), and a refused
		// phone is still added, with state 8.
		assertEquals(1, row(two, z).getInt("State"));
		assertEquals(8, row(two, x).getInt("State"));
		// Even the agent who reported first is refused for the same house, while another house
		// accepts the phone.
		assertFalse(report(one, x, "甲", 5).getBoolean("Success"));
		assertTrue(report(two, x, "甲", 6).getBoolean("Success"));
	}

	@Test
	public void reportsExpireAndCanBeReportedAgain() throws Exception {
		String key = agent(phone());
		String p = phone(), q = phone();
		report(key, p + "," + q, "甲,乙", 7);
		int cidQ = row(key, q).getInt("Cid"), cidP = row(key, p).getInt("Cid");
		// Moves q's report on house 7 to state 2, a state the API has no call to set.
		server.setReportState(cidQ, 7, 2);
		JSONObject rowP = row(key, p), rowQ = row(key, q);
		assertEquals(1, rowP.getInt("State"));
		assertEquals(2, rowQ.getInt("State"));
		// Redoing a report that is still active (state 1) is refused.
		call(false, "Customer.RedoReport", "key", key, "cid", cidP, "areacode", "", "fid", 7);
		// Moves the clock just past p's report limit: days rounds the gap up, plus one day; p
		// turns to 6 while q, at state 2, keeps it.
		server.passDays(days(rowP.getString("ReportTime"), rowP.getString("ReportLimitTime")) + 1);
		assertEquals(6, row(key, p).getInt("State"));
		assertEquals(2, row(key, q).getInt("State"));
		JSONArray log = call(true, "Customer.GetReportHouseLogList", "key", key, "cid", cidP, "fid", 7).getJSONArray("Result");
		// The newest log entry tells of the expiry.
		assertEquals("报备已过期", log.getJSONObject(0).getString("State"));
		// Moves the clock on again by the gap to q's LimitTime, on top of the days already passed,
		// which turns q's state 2 into 7.
		server.passDays(days(rowQ.getString("ReportTime"), rowQ.getString("LimitTime")));
		assertEquals(7, row(key, q).getInt("State"));
		// Both expired reports can be redone, back to state 1.
		call(true, "Customer.RedoReport", "key", key, "cid", cidP, "areacode", "", "fid", 7);
		call(true, "Customer.RedoReport", "key", key, "cid", cidQ, "areacode", "", "fid", 7);
		assertEquals(1, row(key, p).getInt("State"));
		assertEquals(1, row(key, q).getInt("State"));
		// A redone report is active again, so a second redo is refused, as is a redo from state 4.
		call(false, "Customer.RedoReport", "key", key, "cid", cidP, "areacode", "", "fid", 7);
		server.setReportState(cidQ, 7, 4);
		call(false, "Customer.RedoReport", "key", key, "cid", cidQ, "areacode", "", "fid", 7);
	}

	static int days(String from, String to) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Whole days between two server times, rounded up: 36 hours gives 1.5, so 2.
		return (int) Math.ceil((f.parse(to).getTime() - f.parse(from).getTime()) / 86400000.0);
	}

	@Test
	public void matchingGoesByDistrictAndPriceAndSkipsReportedHouses() throws Exception {
		String key = agent(phone());
		JSONObject house = houses("", "", 1, 20).getJSONObject(0);
		int fid = house.getInt("Fid"), avg = house.getInt("AvgPrice");
		String district = house.getString("Area");
		// Some district other than the house's, for a customer who must not match.
		String otherDistrict = district.equals("330102") ? "330103" : "330102";
		String in = phone(), free = phone(), dear = phone(), away = phone();
		// in wants the house's district and a price range around its AvgPrice; free sets no
		// purpose; dear wants the district but only higher prices; away wants another district.
		int cidIn = customer(key, in, (avg - 500) + "-" + (avg + 500), district);
		customer(key, free, "", "");
		customer(key, dear, (avg + 500) + "-" + (avg + 1000), district);
		customer(key, away, "", otherDistrict);
		JSONArray matched = call(true, "House.SmartMatchCustomerPurpose", "key", key, "fid", fid).getJSONArray("Result");
		// A customer matches when the district and price fit or when no purpose is set, and the
		// count call agrees.
		assertEquals(new HashSet<String>(Arrays.asList(in, free)), field(matched, "Tel"));
		assertEquals(2, call(true, "House.SmartMatchCustomerPurposeCount", "key", key, "fid", fid).getInt("Result"));
		// The customers who do not match are the ones ReportCustomer lists.
		assertEquals(new HashSet<String>(Arrays.asList(dear, away)), field(call(true, "House.ReportCustomer", "key", key,
				"fid", fid, "index", 1, "pagesize", 20).getJSONArray("Result"), "Tel"));
		JSONArray forIn = call(true, "Customer.SmartMatchHouse", "key", key, "cid", cidIn, "areacode", "").getJSONArray("Result");
		assertTrue(field(forIn, "Fid").contains(String.valueOf(fid)));
		assertEquals(forIn.length(), call(true, "Customer.SmartMatchHouseCount", "key", key, "areacode", "", "cid", cidIn).getInt("Result"));
		// Every house matched for in shares the first house's AreaName.
		for (int i = 0; i < forIn.length(); i++) {
			assertEquals(house.getString("AreaName"), forIn.getJSONObject(i).getString("AreaName"));
		}
		// Once free is reported to the house it drops out of that house's matches.
		report(key, free, "李客", fid);
		assertEquals(new HashSet<String>(Arrays.asList(in)), field(call(true, "House.SmartMatchCustomerPurpose", "key", key,
				"fid", fid).getJSONArray("Result"), "Tel"));
	}

	@Test
	public void customerListFiltersByState() throws Exception {
		String key = agent(phone());
		String reported = phone(), visited = phone(), none = phone();
		report(key, reported + "," + visited, "甲,乙", 9);
		customer(key, none, "", "");
		server.setReportState(row(key, visited).getInt("Cid"), 9, 2);
		// Pairs of type and expected row count: type 0 lists all three customers, while the others
		// list only rows in that state.
		int[][] expected = { { 0, 3 }, { 1, 1 }, { 2, 1 }, { 8, 1 }, { 6, 0 } };
		List<String> states = new ArrayList<String>();
		for (int[] e : expected) {
			JSONArray rows = call(true, "Customer.GetCustomerList", "key", key, "type", e[0], "pageIndex", 1, "pageSize", 20,
					"search", "").getJSONArray("Result");
			assertEquals("type " + e[0], e[1], rows.length());
			// Type 0 is left out of the state check, since it lists every state.
			for (int i = 0; e[0] != 0 && i < rows.length(); i++) {
				assertEquals(e[0], rows.getJSONObject(i).getInt("State"));
			}
			states.add(field(rows, "Tel").toString());
		}
		// Entry 3 is type 8: the customer added without a report has state 8 and Fid 0.
		assertEquals("[" + none + "]", states.get(3));
		assertEquals(0, row(key, none).getInt("Fid"));
	}

	@Test
	public void aPhoneAlreadyAmongTheAgentsCustomersIsRefused() throws Exception {
		String key = agent(phone());
		String tel = phone(), other = phone();
		customer(key, tel, "", "");
		JSONObject again = call(false, "Customer.Report", "key", key, "tel", tel, "name", "李客", "areacode", "", "fid", 0,
				"price", "", "area", "", "houseType", "");
		// A phone already among this agent's customers is refused, and the message names it.
		assertTrue(again.getString("Message").contains(tel));
		int cid = customer(key, other, "", "");
		// Changing another customer to that phone is refused too, while a different agent may
		// still add it.
		call(false, "Customer.UpdateCustomer", "key", key, "cid", cid, "tel", tel, "name", "李客", "areacode", "",
				"price", "", "area", "", "houseType", "");
		assertNotNull(customer(agent(phone()), tel, "", ""));
	}
}
