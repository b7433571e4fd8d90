// 经纪人服务器的替身（stand-in for the broker server）：状态和规则。
// 状态在内存中，从类路径上的 server/data.json 开始；每个应答都由状态和请求算出。
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Broker {

	static final long DAY = 24L * 60 * 60 * 1000;
	static final String[] STATE_TEXT = { "", "已报备", "已看房", "已成交", "已放弃", "已结算", "报备已过期", "带访已过期", "", "无效客户" };
	/** 有效的报备：同一楼盘同一手机号不能再报 */
	static final Set<Integer> STANDING = new HashSet<Integer>(Arrays.asList(1, 2, 3, 5));

	static class Agent {
		int id;
		String tel, pwd, realName, city, district = "", store = "", head = "", clientId = "", key;
		byte[] headJpeg;
	}

	static class Customer {
		int cid;
		Agent agent;
		String name, tel, price, area, houseType;
		long created;
	}

	static class Report {
		Customer customer;
		JSONObject house;
		int state;
		long reportTime, reportLimit, limit;
		List<String[]> log = new ArrayList<String[]>();
	}

	static class Msg {
		int id, type;
		Agent agent;
		String title, content;
		long time;
		boolean read;
	}

	final int reportDays, visitDays;
	final List<JSONObject> cities = new ArrayList<JSONObject>();
	final Map<String, JSONObject> districts = new HashMap<String, JSONObject>();
	final Map<String, String> stores = new HashMap<String, String>();
	final Map<Integer, JSONObject> houses = new LinkedHashMap<Integer, JSONObject>();
	final Map<String, String> pages = new HashMap<String, String>();
	final Set<String> pictures = new HashSet<String>();
	final JSONArray news, systemMessages;

	final List<Agent> agents = new ArrayList<Agent>();
	final List<Customer> customers = new ArrayList<Customer>();
	final List<Report> reports = new ArrayList<Report>();
	final List<Msg> messages = new ArrayList<Msg>();
	final Set<String> follows = new HashSet<String>();
	/** 短信网关：每个手机号待验证的码，和最后发出的码 */
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, String> sent = new HashMap<String, String>();
	final SecureRandom random = new SecureRandom();
	final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	long clockOffset;
	int nextId = 1;

	Broker() throws IOException, JSONException {
		InputStream in = Broker.class.getResourceAsStream("data.json");
		if (in == null) {
			throw new IOException("server/data.json is not on the class path");
		}
		JSONObject data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		reportDays = data.getInt("reportDays");
		visitDays = data.getInt("visitDays");
		JSONArray array = data.getJSONArray("cities");
		for (int i = 0; i < array.length(); i++) {
			JSONObject city = array.getJSONObject(i);
			cities.add(city);
			JSONArray ds = city.getJSONArray("districts");
			for (int k = 0; k < ds.length(); k++) {
				districts.put(ds.getJSONObject(k).getString("code"), ds.getJSONObject(k));
			}
		}
		array = data.getJSONArray("stores");
		for (int i = 0; i < array.length(); i++) {
			stores.put(array.getJSONObject(i).getString("code"), array.getJSONObject(i).getString("name"));
		}
		array = data.getJSONArray("houses");
		for (int i = 0; i < array.length(); i++) {
			JSONObject h = array.getJSONObject(i);
			houses.put(h.getInt("fid"), h);
			// 合作规则和楼盘介绍两页，由楼盘的数据写成
			page(h.getString("memo"), h.getString("floor") + "合作规则", "报备后" + reportDays + "天内带看有效，带看后" + visitDays
					+ "天内成交有效。成交佣金最高" + h.getString("topCommission") + "元/套，由项目经理" + h.getString("manager") + "确认。");
			page(h.getString("introduce"), h.getString("floor") + "楼盘介绍", h.getString("floor") + "位于" + city(h.getString("city")).getString("name")
					+ districts.get(h.getString("district")).getString("name") + "，均价" + h.getString("avgPrice") + "元/㎡，交通便利，配套齐全。");
		}
		news = data.getJSONArray("news");
		systemMessages = data.getJSONArray("messages");
		collectPictures(data);
	}

	/** 数据里所有 http://img.broker.example/ 的地址都是可取的图片 */
	private void collectPictures(Object node) throws JSONException {
		if (node instanceof JSONObject) {
			JSONArray names = ((JSONObject) node).names();
			for (int i = 0; names != null && i < names.length(); i++) {
				collectPictures(((JSONObject) node).get(names.getString(i)));
			}
		} else if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++) {
				collectPictures(((JSONArray) node).get(i));
			}
		} else if (node instanceof String && ((String) node).startsWith("http://img.broker.example/")) {
			pictures.add(((String) node).substring("http://img.broker.example".length()));
		}
	}

	long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	String time(long t) {
		return fmt.format(new Date(t));
	}

	// ---------------------------------------------------------------- 应答

	static JSONObject answer(boolean success, Object message, Object result) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("Success", success);
		o.put("Message", message == null ? JSONObject.NULL : message);
		o.put("Result", result == null ? JSONObject.NULL : result);
		return o;
	}

	static JSONObject ok(Object result) throws JSONException {
		return answer(true, null, result);
	}

	static JSONObject fail(String message) throws JSONException {
		return answer(false, message, null);
	}

	static int num(Map<String, String> p, String name) {
		try {
			return Integer.parseInt(p.get(name));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("参数错误：" + name);
		}
	}

	/** index 从1起 */
	static <T> List<T> page(List<T> all, int index, int size) {
		if (index < 1 || size < 1) {
			throw new IllegalArgumentException("参数错误：分页");
		}
		long from = (long) (index - 1) * size;
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return all.subList((int) from, (int) Math.min(all.size(), from + size));
	}

	synchronized JSONObject call(String method, Map<String, String> p, byte[] body) throws JSONException {
		expire();
		try {
			if ("Agent.Login".equals(method)) return login(p);
			if ("Agent.Register".equals(method)) return register(p);
			if ("Agent.GetRegisterCode".equals(method)) return registerCode(p.get("tel"));
			if ("Agent.GetFindPwdCode".equals(method)) return findPwdCode(p.get("tel"));
			if ("Agent.FindPwd".equals(method)) return findPwd(p);
			if ("Area.GetCityList".equals(method)) return cityList();
			if ("Area.GetAreaList".equals(method)) return areaList(p.get("areacode"));
			if ("Area.GetSlideShowList".equals(method)) return slideShowList(p.get("areacode"));
			if ("House.GetHouseList".equals(method)) return houseList(p);
			if ("House.GetHouseDetails".equals(method)) return houseDetails(num(p, "fid"));
			if ("House.GetHouseAlbumList".equals(method)) return pictureList(num(p, "fid"), "album");
			if ("House.GetHouseTypeList".equals(method)) return pictureList(num(p, "fid"), "types");
			Agent a = agentByKey(p.get("key"));
			if (a == null) {
				return fail("登录已失效，请重新登录");
			}
			if ("Agent.UpdateTel".equals(method)) return updateTel(a, p);
			if ("Agent.SetClientId".equals(method)) return setClientId(a, p.get("clientId"));
			if ("Agent.GetAgentInfo".equals(method)) return agentInfo(a);
			if ("Agent.ChangeArea".equals(method)) return changeArea(a, p.get("areacode"), p.get("area"));
			if ("Agent.UpdatePwd".equals(method)) return updatePwd(a, p.get("oldpwd"), p.get("newpwd"));
			if ("Agent.BindStore".equals(method)) return bindStore(a, p.get("storekey"));
			if ("Agent.Feedback".equals(method)) return feedback(a, p.get("content"));
			if ("Agent.SetAgentHead".equals(method)) return setHead(a, body);
			if ("House.SmartMatchCustomerPurposeCount".equals(method)) return houseMatch(a, num(p, "fid"), true);
			if ("House.SmartMatchCustomerPurpose".equals(method)) return houseMatch(a, num(p, "fid"), false);
			if ("House.ReportCustomer".equals(method)) return houseOthers(a, num(p, "fid"), num(p, "index"), num(p, "pagesize"));
			if ("House.Attention".equals(method)) return attention(a, num(p, "type"), num(p, "fid"));
			if ("Customer.GetCustomerList".equals(method)) return customerList(a, num(p, "type"), num(p, "pageIndex"), num(p, "pageSize"), p.get("search"));
			if ("Customer.GetCustomerDetails".equals(method)) return customerDetails(a, num(p, "cid"));
			if ("Customer.GetReportHouseList".equals(method)) return reportHouseList(a, num(p, "cid"));
			if ("Customer.SmartMatchHouseCount".equals(method)) return customerMatch(a, num(p, "cid"), p.get("areacode"), true);
			if ("Customer.SmartMatchHouse".equals(method)) return customerMatch(a, num(p, "cid"), p.get("areacode"), false);
			if ("Customer.ReportHouse".equals(method)) return customerOthers(a, num(p, "cid"), p.get("areacode"), num(p, "index"), num(p, "size"));
			if ("Customer.Report".equals(method)) return report(a, p);
			if ("Customer.UpdateCustomer".equals(method)) return updateCustomer(a, p);
			if ("Customer.GetReportHouseLogList".equals(method)) return logList(a, num(p, "cid"), num(p, "fid"));
			if ("Customer.RedoReport".equals(method)) return redoReport(a, num(p, "cid"), p.get("areacode"), num(p, "fid"));
			if ("Message.GetMessageList".equals(method)) return messageList(a, num(p, "type"), num(p, "pageIndex"), num(p, "pageSize"));
			if ("Message.GetMessageDetails".equals(method)) return messageDetails(a, num(p, "id"));
			return fail("未知的方法：" + method);
		} catch (IllegalArgumentException e) {
			return fail(e.getMessage());
		}
	}

	// ---------------------------------------------------------------- 经纪人

	Agent agentByKey(String key) {
		for (Agent a : agents) {
			if (a.key.equals(key)) return a;
		}
		return null;
	}

	Agent agentByTel(String tel) {
		for (Agent a : agents) {
			if (a.tel.equals(tel)) return a;
		}
		return null;
	}

	static boolean isPhone(String tel) {
		return tel.matches("1\\d{10}");
	}

	static boolean isPwd(String pwd) {
		return pwd.matches("[\\x21-\\x7E]{6,20}");
	}

	private JSONObject issueCode(String tel) throws JSONException {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(tel, code);
		sent.put(tel, code);
		System.out.println("[短信网关] " + tel + " 验证码 " + code);
		return ok(null);
	}

	/** 验证码只能用一次，且只对发给的手机号有效 */
	private boolean useCode(String tel, String code) {
		if (code.length() == 0 || !code.equals(codes.get(tel))) return false;
		codes.remove(tel);
		return true;
	}

	JSONObject registerCode(String tel) throws JSONException {
		if (!isPhone(tel)) return fail("手机号码不正确");
		if (agentByTel(tel) != null) return fail("该手机号已注册");
		return issueCode(tel);
	}

	JSONObject findPwdCode(String tel) throws JSONException {
		if (agentByTel(tel) == null) return fail("该手机号未注册");
		return issueCode(tel);
	}

	JSONObject login(Map<String, String> p) throws JSONException {
		Agent a = agentByTel(p.get("tel").trim());
		if (a == null) return fail("该手机号未注册");
		if (!a.pwd.equals(p.get("pwd"))) return fail("密码错误");
		// 手机上选的城市成为经纪人的城市，换了城市就清掉区域；空的不改
		String areacode = p.get("areacode");
		JSONObject city = areacode.length() == 0 ? null : city(areacode);
		if (city != null && !city.getString("code").equals(a.city)) {
			a.city = city.getString("code");
			a.district = "";
		}
		return ok(a.key);
	}

	JSONObject register(Map<String, String> p) throws JSONException {
		String realname = p.get("realname"), tel = p.get("tel"), pwd = p.get("pwd"), invite = p.get("code");
		JSONObject city = city(p.get("areacode"));
		if (realname.trim().length() == 0) return fail("真实姓名不能为空");
		if (!isPhone(tel)) return fail("手机号码不正确");
		if (agentByTel(tel) != null) return fail("该手机号已注册");
		if (!isPwd(pwd)) return fail("密码格式不对");
		if (city == null) return fail("城市不存在");
		if (invite.length() > 0 && agentByTel(invite) == null) return fail("邀请码不是经纪人的手机号");
		if (!useCode(tel, p.get("validatecode"))) return fail("验证码不正确");
		Agent a = new Agent();
		a.id = nextId++;
		a.realName = realname;
		a.tel = tel;
		a.pwd = pwd;
		a.city = city.getString("code");
		a.key = UUID.randomUUID().toString().replace("-", "");
		agents.add(a);
		for (int i = 0; i < systemMessages.length(); i++) {
			JSONObject m = systemMessages.getJSONObject(i);
			message(a, m.getInt("type"), m.getString("title"), m.getString("content"), parse(m.getString("time")));
		}
		message(a, 1, "注册成功", "欢迎" + realname + "加入，现在就可以报备客户了。", now());
		return ok(a.key);
	}

	long parse(String t) {
		try {
			return fmt.parse(t).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalStateException("data.json: bad time " + t);
		}
	}

	JSONObject findPwd(Map<String, String> p) throws JSONException {
		String tel = p.get("tel");
		Agent a = agentByTel(tel);
		if (a == null) return fail("该手机号未注册");
		if (!isPwd(p.get("pwd"))) return fail("密码格式不对");
		if (!useCode(tel, p.get("validatecode"))) return fail("验证码不正确");
		a.pwd = p.get("pwd");
		return ok(null);
	}

	JSONObject updateTel(Agent a, Map<String, String> p) throws JSONException {
		String tel = p.get("tel");
		if (!isPhone(tel)) return fail("手机号码不正确");
		if (agentByTel(tel) != null) return fail("该手机号已注册");
		if (!useCode(tel, p.get("validatecode"))) return fail("验证码不正确");
		a.tel = tel;
		return ok(null);
	}

	JSONObject setClientId(Agent a, String clientId) throws JSONException {
		if (clientId.length() == 0) return fail("推送clientId为空");
		a.clientId = clientId;
		return ok(null);
	}

	JSONObject agentInfo(Agent a) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("RealNm", a.realName);
		o.put("Tel", a.tel);
		o.put("AreaCode", a.city);
		o.put("AreaCodeName", city(a.city).getString("name"));
		o.put("Area", a.district);
		o.put("AreaName", a.district.length() == 0 ? "" : districts.get(a.district).getString("name"));
		o.put("StoreName", a.store.length() == 0 ? "" : stores.get(a.store));
		o.put("Head", a.head);
		return ok(o);
	}

	JSONObject changeArea(Agent a, String areacode, String area) throws JSONException {
		JSONObject city = city(areacode);
		if (city == null) return fail("城市不存在");
		if (area.length() > 0 && !inCity(area, city)) return fail("区域不存在");
		a.city = city.getString("code");
		a.district = area;
		return ok(null);
	}

	JSONObject updatePwd(Agent a, String oldpwd, String newpwd) throws JSONException {
		if (!a.pwd.equals(oldpwd)) return fail("原密码错误");
		if (!isPwd(newpwd)) return fail("新密码格式不对");
		a.pwd = newpwd;
		return ok(null);
	}

	JSONObject bindStore(Agent a, String storekey) throws JSONException {
		if (!stores.containsKey(storekey)) return fail("门店代码不存在");
		a.store = storekey;
		return ok(stores.get(storekey));
	}

	JSONObject feedback(Agent a, String content) throws JSONException {
		if (content.trim().length() == 0) return fail("反馈内容不能为空");
		System.out.println("[意见反馈] " + a.tel + ": " + content);
		return ok(null);
	}

	JSONObject setHead(Agent a, byte[] jpeg) throws JSONException {
		if (jpeg == null || jpeg.length == 0) return fail("头像图片为空");
		a.headJpeg = jpeg;
		a.head = "http://img.broker.example/head/" + a.id + ".jpg?v=" + now();
		return ok(a.head);
	}

	/** 图片：上传的头像，或数据里的图片地址（画一张占位图） */
	synchronized byte[] headPicture(String path) {
		for (Agent a : agents) {
			if (path.equals("/head/" + a.id + ".jpg")) return a.headJpeg;
		}
		return null;
	}

	boolean isPicture(String path) {
		return pictures.contains(path);
	}

	String page(String url) {
		return pages.get(url);
	}

	void page(String url, String title, String body) {
		pages.put(url, "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>"
				+ body + "</p></body></html>");
	}

	// ---------------------------------------------------------------- 城市和区域

	/** 空的 areacode 是数据里的第一个城市 */
	JSONObject city(String code) throws JSONException {
		if (code == null || code.length() == 0) return cities.get(0);
		for (JSONObject c : cities) {
			if (c.getString("code").equals(code)) return c;
		}
		return null;
	}

	boolean inCity(String district, JSONObject city) throws JSONException {
		JSONArray ds = city.getJSONArray("districts");
		for (int i = 0; i < ds.length(); i++) {
			if (ds.getJSONObject(i).getString("code").equals(district)) return true;
		}
		return false;
	}

	static JSONObject area(JSONObject a, int level) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("Aid", a.getString("aid"));
		o.put("AreaCode", a.getString("code"));
		o.put("AreaName", a.getString("name"));
		o.put("AreaLevel", level);
		o.put("AreaShow", a.getString("show"));
		o.put("SitePrefix", a.getString("prefix"));
		return o;
	}

	JSONObject cityList() throws JSONException {
		JSONArray r = new JSONArray();
		for (JSONObject c : cities) {
			r.put(area(c, 1));
		}
		return ok(r);
	}

	JSONObject areaList(String areacode) throws JSONException {
		JSONObject city = city(areacode);
		if (city == null) return fail("城市不存在");
		JSONArray r = new JSONArray();
		JSONArray ds = city.getJSONArray("districts");
		for (int i = 0; i < ds.length(); i++) {
			r.put(area(ds.getJSONObject(i), 2));
		}
		return ok(r);
	}

	JSONObject slideShowList(String areacode) throws JSONException {
		JSONObject city = city(areacode);
		if (city == null) return fail("城市不存在");
		JSONArray r = new JSONArray();
		JSONArray banners = city.getJSONArray("banners");
		for (int i = 0; i < banners.length(); i++) {
			r.put(new JSONObject().put("ImgUrl", banners.getString(i)));
		}
		return ok(r);
	}

	// ---------------------------------------------------------------- 楼盘

	JSONObject house(int fid) {
		JSONObject h = houses.get(fid);
		if (h == null) throw new IllegalArgumentException("楼盘不存在");
		return h;
	}

	List<JSONObject> housesOf(JSONObject city) throws JSONException {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject h : houses.values()) {
			if (h.getString("city").equals(city.getString("code"))) r.add(h);
		}
		return r;
	}

	JSONObject houseRow(JSONObject h) throws JSONException {
		int fid = h.getInt("fid");
		Set<Integer> agentIds = new HashSet<Integer>();
		int count = 0;
		for (Report r : reports) {
			if (r.house == h) {
				agentIds.add(r.customer.agent.id);
				count++;
			}
		}
		JSONObject o = new JSONObject();
		o.put("Fid", fid);
		o.put("Stime", h.getString("stime"));
		o.put("Etime", h.getString("etime"));
		o.put("Agents", agentIds.size());
		o.put("TopCommission", h.getDouble("topCommission"));
		o.put("Floor", h.getString("floor"));
		o.put("AreaCode", h.getString("city"));
		o.put("Area", h.getString("district"));
		o.put("AreaCodeName", city(h.getString("city")).getString("name"));
		o.put("AreaName", districts.get(h.getString("district")).getString("name"));
		o.put("Customers", count);
		o.put("FloorPic", h.getString("pic"));
		o.put("AvgPrice", h.getDouble("avgPrice"));
		return o;
	}

	JSONObject houseList(Map<String, String> p) throws JSONException {
		JSONObject city = city(p.get("areacode"));
		if (city == null) return fail("城市不存在");
		String area = p.get("area");
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject h : housesOf(city)) {
			if (area.length() == 0 || h.getString("district").equals(area)) all.add(h);
		}
		JSONArray r = new JSONArray();
		for (JSONObject h : page(all, num(p, "pageIndex"), num(p, "pageSize"))) {
			r.put(houseRow(h));
		}
		return ok(r);
	}

	JSONObject houseDetails(int fid) throws JSONException {
		JSONObject h = house(fid);
		JSONObject o = houseRow(h);
		String title = "", latest = "";
		for (int i = 0; i < news.length(); i++) {
			JSONObject n = news.getJSONObject(i);
			if (n.getInt("fid") == fid && n.getString("time").compareTo(latest) > 0) {
				latest = n.getString("time");
				title = n.getString("title");
			}
		}
		o.put("Title", title);
		o.put("Memo", h.getString("memo"));
		o.put("Introduce", h.getString("introduce"));
		o.put("Manager", h.getString("manager"));
		o.put("ManagerTel", h.getString("managerTel"));
		o.put("Lat", h.getDouble("lat"));
		o.put("Lng", h.getDouble("lng"));
		return ok(o);
	}

	JSONObject pictureList(int fid, String kind) throws JSONException {
		JSONArray pics = house(fid).getJSONArray(kind);
		JSONArray r = new JSONArray();
		for (int i = 0; i < pics.length(); i++) {
			JSONObject pic = pics.getJSONObject(i);
			r.put(new JSONObject().put("Name", pic.getString("name")).put("Type", pic.getString("type")).put("Url", pic.getString("url")));
		}
		return ok(r);
	}

	JSONObject attention(Agent a, int type, int fid) throws JSONException {
		house(fid);
		String f = a.id + "/" + fid;
		boolean followed = follows.contains(f);
		switch (type) {
		case 1:
			return ok(String.valueOf(followed));
		case 2:
			return ok(String.valueOf(follows.add(f)));
		case 3:
			return ok(String.valueOf(follows.remove(f)));
		default:
			return fail("参数错误：type");
		}
	}

	// ---------------------------------------------------------------- 匹配

	Report reportOf(Customer c, JSONObject h) {
		for (Report r : reports) {
			if (r.customer == c && r.house == h) return r;
		}
		return null;
	}

	/** 区域为空或含楼盘的区域，价格为空或含楼盘均价，且没报备过这个楼盘 */
	boolean matches(Customer c, JSONObject h) throws JSONException {
		if (reportOf(c, h) != null) return false;
		List<String> codes = purposeAreas(c.area);
		if (!codes.isEmpty() && !codes.contains(h.getString("district"))) return false;
		if (c.price.length() > 0) {
			String[] range = c.price.split("-");
			double avg = h.getDouble("avgPrice");
			if (avg < Double.parseDouble(range[0]) || avg > Double.parseDouble(range[1])) return false;
		}
		return true;
	}

	/** 客户意向的区域，“不限”(000000)不算 */
	static List<String> purposeAreas(String area) {
		List<String> r = new ArrayList<String>();
		for (String code : area.split(",")) {
			if (code.length() > 0 && !"000000".equals(code)) r.add(code);
		}
		return r;
	}

	List<Customer> customersOf(Agent a) {
		List<Customer> r = new ArrayList<Customer>();
		for (Customer c : customers) {
			if (c.agent == a) r.add(c);
		}
		return r;
	}

	static JSONObject nameTel(Customer c) throws JSONException {
		return new JSONObject().put("Cid", c.cid).put("Name", c.name).put("Tel", c.tel);
	}

	/** 经纪人的客户中与楼盘匹配的（matching）或其余的 */
	List<Customer> customersFor(Agent a, JSONObject h, boolean matching) throws JSONException {
		List<Customer> r = new ArrayList<Customer>();
		for (Customer c : customersOf(a)) {
			if (matches(c, h) == matching) r.add(c);
		}
		return r;
	}

	JSONObject houseMatch(Agent a, int fid, boolean count) throws JSONException {
		List<Customer> matched = customersFor(a, house(fid), true);
		if (count) return ok(matched.size());
		JSONArray r = new JSONArray();
		for (Customer c : matched) {
			r.put(nameTel(c));
		}
		return ok(r);
	}

	JSONObject houseOthers(Agent a, int fid, int index, int size) throws JSONException {
		JSONArray r = new JSONArray();
		for (Customer c : page(customersFor(a, house(fid), false), index, size)) {
			r.put(nameTel(c));
		}
		return ok(r);
	}

	Customer customer(Agent a, int cid) {
		for (Customer c : customers) {
			if (c.cid == cid && c.agent == a) return c;
		}
		throw new IllegalArgumentException("客户不存在");
	}

	JSONObject houseItem(JSONObject h) throws JSONException {
		return new JSONObject().put("Fid", h.getInt("fid")).put("Floor", h.getString("floor"))
				.put("AreaName", districts.get(h.getString("district")).getString("name"));
	}

	/** 城市的楼盘中与客户匹配的（matching）或其余的 */
	List<JSONObject> housesFor(Customer c, JSONObject city, boolean matching) throws JSONException {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject h : housesOf(city)) {
			if (matches(c, h) == matching) r.add(h);
		}
		return r;
	}

	JSONObject customerMatch(Agent a, int cid, String areacode, boolean count) throws JSONException {
		Customer c = customer(a, cid);
		JSONObject city = city(areacode);
		if (city == null) return fail("城市不存在");
		List<JSONObject> matched = housesFor(c, city, true);
		if (count) return ok(matched.size());
		JSONArray r = new JSONArray();
		for (JSONObject h : matched) {
			r.put(houseItem(h));
		}
		return ok(r);
	}

	JSONObject customerOthers(Agent a, int cid, String areacode, int index, int size) throws JSONException {
		Customer c = customer(a, cid);
		JSONObject city = city(areacode);
		if (city == null) return fail("城市不存在");
		JSONArray r = new JSONArray();
		for (JSONObject h : page(housesFor(c, city, false), index, size)) {
			r.put(houseItem(h));
		}
		return ok(r);
	}

	// ---------------------------------------------------------------- 客户和报备

	/** 检查意向：价格 "低-高"，区域是城市的区域代码（或"不限"） */
	String checkPurposes(String price, String area, JSONObject city) throws JSONException {
		if (price.length() > 0) {
			if (!price.matches("\\d+-\\d+")) return "价格区间不正确";
			String[] range = price.split("-");
			if (Long.parseLong(range[0]) > Long.parseLong(range[1])) return "价格区间不正确";
		}
		for (String code : purposeAreas(area)) {
			if (!inCity(code, city)) return "区域不存在：" + code;
		}
		return null;
	}

	Customer customerByTel(Agent a, String tel) {
		for (Customer c : customersOf(a)) {
			if (c.tel.equals(tel)) return c;
		}
		return null;
	}

	/** 别的有效报备：任何经纪人把这个手机号报备到这个楼盘，且未过期 */
	boolean standing(String tel, JSONObject h) {
		for (Report r : reports) {
			if (r.house == h && r.customer.tel.equals(tel) && STANDING.contains(r.state)) return true;
		}
		return false;
	}

	JSONObject report(Agent a, Map<String, String> p) throws JSONException {
		JSONObject city = city(p.get("areacode"));
		if (city == null) return fail("城市不存在");
		int fid = num(p, "fid");
		JSONObject h = fid == 0 ? null : house(fid);
		String[] tels = p.get("tel").split(","), names = p.get("name").split(",");
		if (p.get("tel").length() == 0 || tels.length != names.length) return fail("客户姓名和电话不对应");
		String bad = checkPurposes(p.get("price"), p.get("area"), city);
		if (bad != null) return fail(bad);
		List<String> failures = new ArrayList<String>();
		JSONArray done = new JSONArray();
		for (int i = 0; i < tels.length; i++) {
			String who = names[i] + "(" + tels[i] + ")";
			if (names[i].trim().length() == 0 || !isPhone(tels[i])) {
				failures.add(who + "姓名或手机号码不正确");
				continue;
			}
			Customer c = customerByTel(a, tels[i]);
			if (c != null && h == null) {
				failures.add(who + "已是您的客户");
				continue;
			}
			if (c == null) {
				c = new Customer();
				c.cid = nextId++;
				c.agent = a;
				c.name = names[i];
				c.tel = tels[i];
				c.price = p.get("price");
				c.area = p.get("area");
				c.houseType = p.get("houseType");
				c.created = now();
				customers.add(c);
			}
			if (h != null) {
				if (standing(c.tel, h)) {
					failures.add(who + "已报备过" + h.getString("floor"));
					continue;
				}
				Report r = reportOf(c, h);
				if (r == null) {
					r = new Report();
					r.customer = c;
					r.house = h;
					reports.add(r);
				}
				start(r, "已报备");
			}
			done.put(c.cid);
		}
		return answer(failures.isEmpty(), failures.isEmpty() ? null : String.join("|", failures), done);
	}

	/** 报备（或重新报备）：状态1，报备有效期从现在起算 */
	void start(Report r, String text) throws JSONException {
		r.state = 1;
		r.reportTime = now();
		r.reportLimit = r.reportTime + reportDays * DAY;
		r.limit = 0;
		log(r, text, r.reportTime);
		message(r.customer.agent, 2, "报备成功", "客户" + r.customer.name + "(" + r.customer.tel + ")已报备到"
				+ r.house.getString("floor") + "，请在" + time(r.reportLimit) + "前带看。", r.reportTime);
	}

	void log(Report r, String text, long t) throws JSONException {
		r.log.add(new String[] { time(t), text, r.house.getString("manager"), r.house.getString("managerTel") });
	}

	/** 状态变化：写日志和消息 */
	void change(Report r, int state, long t) throws JSONException {
		r.state = state;
		log(r, STATE_TEXT[state], t);
		message(r.customer.agent, 3, "报备进度", "客户" + r.customer.name + "(" + r.customer.tel + ")在"
				+ r.house.getString("floor") + "的报备：" + STATE_TEXT[state], t);
	}

	/** 过期由日期算出：1过了报备期成6，2过了带访期成7 */
	void expire() throws JSONException {
		long now = now();
		for (Report r : reports) {
			if (r.state == 1 && now > r.reportLimit) {
				change(r, 6, r.reportLimit);
			} else if (r.state == 2 && now > r.limit) {
				change(r, 7, r.limit);
			}
		}
	}

	/** 项目经理的操作（应用里没有这个调用）：带看2、成交3、放弃4、结算5、无效9 */
	synchronized void setState(int cid, int fid, int state) throws JSONException {
		expire();
		Report found = null;
		for (Report r : reports) {
			if (r.customer.cid == cid && r.house.getInt("fid") == fid) found = r;
		}
		if (found == null || !Arrays.asList(2, 3, 4, 5, 9).contains(state)) {
			throw new IllegalArgumentException("no report " + cid + "/" + fid + " or bad state " + state);
		}
		if (state == 2) {
			found.limit = now() + visitDays * DAY;
		}
		change(found, state, now());
	}

	Report latest(Customer c) {
		Report latest = null;
		for (Report r : reports) {
			if (r.customer == c && (latest == null || r.reportTime > latest.reportTime)) latest = r;
		}
		return latest;
	}

	JSONObject customerRow(Customer c) throws JSONException {
		Report r = latest(c);
		JSONObject o = new JSONObject();
		o.put("Cid", c.cid);
		o.put("Nick", c.name);
		o.put("Tel", c.tel);
		o.put("Fid", r == null ? 0 : r.house.getInt("fid"));
		o.put("Floor", r == null ? "" : r.house.getString("floor"));
		o.put("LimitTime", r == null || r.limit == 0 ? "" : time(r.limit));
		o.put("ReportLimitTime", r == null ? "" : time(r.reportLimit));
		o.put("ReportTime", time(r == null ? c.created : r.reportTime));
		o.put("State", r == null ? 8 : r.state);
		return o;
	}

	JSONObject customerList(Agent a, int type, int pageIndex, int pageSize, String search) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Customer c : customersOf(a)) {
			JSONObject row = customerRow(c);
			if (type != 0 && row.getInt("State") != type) continue;
			if (search.length() > 0 && !c.name.contains(search) && !c.tel.contains(search)) continue;
			rows.add(row);
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				int byTime = y.optString("ReportTime").compareTo(x.optString("ReportTime"));
				return byTime != 0 ? byTime : y.optInt("Cid") - x.optInt("Cid");
			}
		});
		JSONArray r = new JSONArray();
		for (JSONObject row : page(rows, pageIndex, pageSize)) {
			r.put(row);
		}
		return ok(r);
	}

	JSONObject customerDetails(Agent a, int cid) throws JSONException {
		Customer c = customer(a, cid);
		StringBuilder names = new StringBuilder();
		for (String code : c.area.split(",")) {
			if (code.length() == 0) continue;
			if (names.length() > 0) names.append(',');
			names.append("000000".equals(code) ? "不限" : districts.containsKey(code) ? districts.get(code).getString("name") : code);
		}
		JSONObject o = new JSONObject();
		o.put("Cid", c.cid);
		o.put("Nick", c.name);
		o.put("Tel", c.tel);
		o.put("Price", c.price);
		o.put("Area", c.area);
		o.put("AreaName", names.toString());
		o.put("HouseType", c.houseType);
		o.put("HavePurposes", c.price.length() + c.area.length() + c.houseType.length() > 0 ? 1 : 0);
		return ok(o);
	}

	JSONObject reportHouseList(Agent a, int cid) throws JSONException {
		Customer c = customer(a, cid);
		List<Report> mine = new ArrayList<Report>();
		for (Report r : reports) {
			if (r.customer == c) mine.add(r);
		}
		Collections.sort(mine, new Comparator<Report>() {
			public int compare(Report x, Report y) {
				return Long.compare(y.reportTime, x.reportTime);
			}
		});
		JSONArray r = new JSONArray();
		for (Report rep : mine) {
			r.put(new JSONObject().put("Cid", c.cid).put("Fid", rep.house.getInt("fid")).put("Floor", rep.house.getString("floor"))
					.put("ReportTime", time(rep.reportTime)).put("State", rep.state));
		}
		return ok(r);
	}

	JSONObject updateCustomer(Agent a, Map<String, String> p) throws JSONException {
		Customer c = customer(a, num(p, "cid"));
		JSONObject city = city(p.get("areacode"));
		if (city == null) return fail("城市不存在");
		String name = p.get("name"), tel = p.get("tel");
		if (name.trim().length() == 0) return fail("客户姓名不能为空");
		if (!isPhone(tel)) return fail("手机号码不正确");
		Customer other = customerByTel(a, tel);
		if (other != null && other != c) return fail("该手机号已是您的客户");
		String bad = checkPurposes(p.get("price"), p.get("area"), city);
		if (bad != null) return fail(bad);
		c.name = name;
		c.tel = tel;
		c.price = p.get("price");
		c.area = p.get("area");
		c.houseType = p.get("houseType");
		return ok(null);
	}

	JSONObject logList(Agent a, int cid, int fid) throws JSONException {
		Report rep = reportOf(customer(a, cid), house(fid));
		if (rep == null) return fail("该客户没有报备这个楼盘");
		JSONArray r = new JSONArray();
		for (int i = rep.log.size() - 1; i >= 0; i--) {
			String[] line = rep.log.get(i);
			r.put(new JSONObject().put("LogTime", line[0]).put("State", line[1]).put("Manager", line[2]).put("ManagerTel", line[3]));
		}
		return ok(r);
	}

	JSONObject redoReport(Agent a, int cid, String areacode, int fid) throws JSONException {
		Customer c = customer(a, cid);
		if (city(areacode) == null) return fail("城市不存在");
		Report r = reportOf(c, house(fid));
		if (r == null) return fail("该客户没有报备这个楼盘");
		if (r.state != 6 && r.state != 7) return fail("报备未过期，不能重新报备");
		if (standing(c.tel, r.house)) return fail(c.name + "(" + c.tel + ")已报备过" + r.house.getString("floor"));
		start(r, "重新报备");
		return ok(null);
	}

	// ---------------------------------------------------------------- 消息

	void message(Agent a, int type, String title, String content, long t) {
		Msg m = new Msg();
		m.id = nextId++;
		m.agent = a;
		m.type = type;
		m.title = title;
		m.content = content;
		m.time = t;
		messages.add(m);
	}

	JSONObject messageJson(Msg m) throws JSONException {
		return new JSONObject().put("Id", m.id).put("Type", m.type).put("Title", m.title).put("Content", m.content)
				.put("SendTime", time(m.time)).put("IsRead", m.read ? 1 : 0);
	}

	JSONObject messageList(Agent a, int type, int pageIndex, int pageSize) throws JSONException {
		List<Msg> mine = new ArrayList<Msg>();
		for (Msg m : messages) {
			if (m.agent == a && (type == 0 || m.type == type)) mine.add(m);
		}
		Collections.sort(mine, new Comparator<Msg>() {
			public int compare(Msg x, Msg y) {
				return x.time != y.time ? Long.compare(y.time, x.time) : y.id - x.id;
			}
		});
		JSONArray r = new JSONArray();
		for (Msg m : page(mine, pageIndex, pageSize)) {
			r.put(messageJson(m));
		}
		return ok(r);
	}

	JSONObject messageDetails(Agent a, int id) throws JSONException {
		for (Msg m : messages) {
			if (m.id == id && m.agent == a) {
				m.read = true;
				return ok(messageJson(m));
			}
		}
		return fail("消息不存在");
	}
}
