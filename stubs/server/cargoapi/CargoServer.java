package cargoapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the cargo API server the app calls at ContextProvider.getBaseURL(): a small
 * replacement on the JDK's HTTP server that keeps its state in memory. Replies are {code, msg,
 * data} with HTTP 200; code 0 is success and 401 a missing or expired login (session cookie SID).
 * The SMS gateway is a stand-in too: it prints each code to the log. What the platform's
 * reviewer and the drivers do is done through the public methods below, not over HTTP.
 */
public class CargoServer {
	static final String REGION_FILE = "src/main/res/raw/regions.db3";
	static final String OPERATOR = "平台调度", OPERATOR_MOBILE = "4008005656";
	static final String MOBILE = "1\\d{10}";
	static final String[] VALIDATION = {"", "未填写", "等待审核", "未通过", "已通过"};
	static final String[] TYPES = {"", "煤炭", "钢铁", "天然气", "石材", "设备", "矿产", "建材", "食品", "蔬菜", "生鲜",
			"药品", "化工", "木材", "家畜", "纺织品", "日用品", "电子电器", "农副产品"};
	static final List<String> FIELDS = Arrays.asList("send_city_id", "send_county_id", "send_address", "send_lng",
			"send_lat", "consignor", "consignor_mobile", "consignor_mobile_bak", "take_city_id", "take_county_id",
			"take_address", "take_lng", "take_lat", "consignee", "consignee_mobile", "consignee_mobile_bak",
			"start_time", "end_time", "type", "weight", "transport_price", "vehicle_required", "load_price",
			"unload_price", "remark");
	static final List<String> INTS = Arrays.asList("send_city_id", "send_county_id", "take_city_id",
			"take_county_id", "type", "vehicle_required");
	static final List<String> NUMBERS = Arrays.asList("weight", "transport_price", "load_price", "unload_price");
	// Order states: the tab a state shows under is its /order/manage cargo_status.
	static final int APPLIED = 1, ACCEPTED = 2, TRANSIT = 5, ARRIVED = 6, UNLOADED = 8, REFUSED = -1;
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static class Auth {
		String name = "", number = "", image = "", remark = "";
		int status = 1;
	}

	static class User {
		int uid;
		String mobile, password, avatar = "";
		Auth owner = new Auth(), company = new Auth();
		List<Contact> contacts = new ArrayList<>();
	}

	static class Contact {
		int id;
		String name, mobile;
	}

	static class Driver {
		int id;
		String realname, mobile, mobileBak, vehicleNumber, type, length, height, weight;
	}

	static class Cargo {
		int id, owner, status = 1;
		long cid;
		Map<String, String> f = new HashMap<>();
		Set<String> sharedWith = new HashSet<>();
	}

	static class Order {
		int id, status = APPLIED;
		Cargo cargo;
		Driver driver;
		String canWeight, lat, lng;
		double loadTare, loadTotal, unloadTare, unloadTotal, loss, transportTotal;
		LocalDateTime loadedAt, unloadedAt;
		List<String[]> records = new ArrayList<>();
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}

		Fail(String msg) {
			this(1, msg);
		}
	}

	private final HttpServer http;
	private final Map<Integer, String> regions;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, Integer> pushIds = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final List<User> users = new ArrayList<>();
	private final List<String[]> feedback = new ArrayList<>();
	private final List<Driver> drivers = new ArrayList<>();
	private final List<Cargo> cargos = new ArrayList<>();
	private final List<Order> orders = new ArrayList<>();
	private int seq;

	private CargoServer(int port) throws IOException {
		regions = Regions.read(Paths.get(REGION_FILE));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.createContext("/files/", this::serveFile);
	}

	/** Starts the server on the port, 0 for a free one. */
	public static CargoServer start(int port) throws IOException {
		CargoServer server = new CargoServer(port);
		server.http.start();
		return server;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The last SMS code sent to the mobile, null when none was. */
	public synchronized String lastSmsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** The uid whose session registered the push id (0 for none), null when it never was. */
	public synchronized Integer pushUser(String openid) {
		return pushIds.get(openid);
	}

	/** Ids of the cargo waiting for review, oldest first. */
	public synchronized List<Integer> pendingCargo() {
		return cargos.stream().filter(c -> c.status == 1).map(c -> c.id).collect(Collectors.toList());
	}

	/** The reviewer passes (status 3, in progress) or fails (status 2) a cargo waiting for review. */
	public synchronized void reviewCargo(int cargoId, boolean pass) {
		Cargo c = cargos.stream().filter(x -> x.id == cargoId && x.status == 1).findFirst()
				.orElseThrow(() -> new IllegalStateException("no cargo " + cargoId + " waiting for review"));
		c.status = pass ? 3 : 2;
	}

	/** The reviewer passes or fails the owner's identity validation, with a note for the owner. */
	public synchronized void reviewOwner(String mobile, boolean pass, String remark) {
		review(userByMobile(mobile).owner, pass, remark);
	}

	/** The reviewer passes or fails the owner's company validation, with a note for the owner. */
	public synchronized void reviewCompany(String mobile, boolean pass, String remark) {
		review(userByMobile(mobile).company, pass, remark);
	}

	/** A driver of the driver app, with the vehicle the order detail shows; returns the driver id. */
	public synchronized int addDriver(String realname, String mobile, String mobileBak, String vehicleNumber,
			String vehicleType, String length, String height, String weight) {
		Driver d = new Driver();
		d.id = ++seq;
		d.realname = realname;
		d.mobile = mobile;
		d.mobileBak = mobileBak;
		d.vehicleNumber = vehicleNumber;
		d.type = vehicleType;
		d.length = length;
		d.height = height;
		d.weight = weight;
		drivers.add(d);
		return d.id;
	}

	/** The driver applies for a cargo in progress, offering up to canWeight t; returns the order id. */
	public synchronized int driverApply(int driverId, int cargoId, String canWeight) {
		Driver d = drivers.stream().filter(x -> x.id == driverId).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no driver " + driverId));
		Cargo c = cargos.stream().filter(x -> x.id == cargoId && x.status == 3).findFirst()
				.orElseThrow(() -> new IllegalStateException("no cargo " + cargoId + " in progress"));
		if (orders.stream().anyMatch(o -> o.cargo == c && o.driver == d && o.status != REFUSED)) {
			throw new IllegalStateException("driver " + driverId + " already applied for cargo " + cargoId);
		}
		Order o = new Order();
		o.id = ++seq;
		o.cargo = c;
		o.driver = d;
		o.canWeight = canWeight;
		record(o, d.realname, "已报名");
		orders.add(o);
		return o.id;
	}

	/** The driver app reports where the driver of the order is. */
	public synchronized void driverLocation(int orderId, String lat, String lng) {
		Order o = orders.stream().filter(x -> x.id == orderId).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no order " + orderId));
		o.lat = lat;
		o.lng = lng;
	}

	private void review(Auth a, boolean pass, String remark) {
		if (a.status != 2) {
			throw new IllegalStateException("nothing waiting for review");
		}
		a.status = pass ? 4 : 3;
		a.remark = remark == null ? "" : remark;
	}

	private User userByMobile(String mobile) {
		return users.stream().filter(u -> u.mobile.equals(mobile)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no user " + mobile));
	}

	private void handle(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		Map<String, Object> reply;
		try {
			synchronized (this) {
				reply = route(r);
			}
		} catch (Fail f) {
			reply = map("code", f.code, "msg", f.getMessage(), "data", null);
		}
		byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
		if (r.setCookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private void serveFile(HttpExchange ex) throws IOException {
		byte[] data;
		synchronized (this) {
			data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
		}
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", "image/jpeg");
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
		}
		ex.close();
	}

	private Map<String, Object> route(Req r) {
		switch (r.path) {
			case "/getcode":
				return getCode(r);
			case "/register":
				return register(r);
			case "/login":
				return login(r);
			case "/find":
				return find(r);
			case "/push/reg":
				pushIds.put(r.get("openid"), sessions.getOrDefault(r.session, 0));
				return ok("推送注册成功", null);
		}
		Integer uid = sessions.get(r.session);
		if (uid == null) {
			throw new Fail(401, "登录已失效，请重新登录");
		}
		User u = users.get(uid - 1);
		switch (r.path) {
			case "/logout":
				sessions.remove(r.session);
				r.setCookie = "SID=; Path=/; Max-Age=0";
				return ok("已退出登录", null);
			case "/myinfo":
				return ok("获取成功", myInfo(u));
			case "/reset":
				failIf(!u.password.equals(r.get("oldpassword")), "原密码错误");
				u.password = password(r);
				return ok("修改成功", null);
			case "/feedback/store":
				failIf(r.get("content").isEmpty(), "请写点东西吧");
				feedback.add(new String[] {u.mobile, r.get("content")});
				return ok("提交成功", null);
			case "/uploadavatar":
				u.avatar = saveFile(r, "avatar");
				return ok("上传成功", map("avatar", u.avatar));
			case "/owner/show":
				return ok("获取成功", showAuth(u.owner, "realname", "idcard"));
			case "/owner/auth":
				return auth(r, u.owner, "realname", "idcard", "\\d{17}[\\dXx]", "请输入有效的身份证号码");
			case "/company/show":
				return ok("获取成功", showAuth(u.company, "name", "phone"));
			case "/company/auth":
				return auth(r, u.company, "name", "phone", MOBILE, "请输入有效的电话号码");
			case "/contact":
				return ok("获取成功", u.contacts.stream().map(c -> map("id", c.id, "name", c.name, "mobile", c.mobile))
						.collect(Collectors.toList()));
			case "/contact/store":
				return storeContact(r, u);
			case "/contact/destroy":
				List<String> ids = Arrays.asList(r.get("ids").split(","));
				u.contacts.removeIf(c -> ids.contains(String.valueOf(c.id)));
				return ok("删除成功", null);
			case "/cargo/share":
				return share(r, u);
			case "/cargo/store":
				return saveCargo(r, u, null);
			case "/cargo/update":
				return saveCargo(r, u, r.get("id").isEmpty() ? null : own(u, cargo(r.get("id"))));
			case "/cargo/manage":
				return ok("获取成功", page(r, cargos(c -> c.owner == u.uid && c.status < 4), c -> cargoRow(c, u)));
			case "/cargo":
				return ok("获取成功", page(r, cargos(c -> c.owner == u.uid), c -> cargoRow(c, u)));
			case "/cargo/sharemanage":
				return ok("获取成功", page(r, cargos(c -> c.sharedWith.contains(u.mobile)), c -> cargoRow(c, u)));
			case "/cargo/edit":
				return ok("获取成功", cargoFlat(own(u, cargo(r.get("id")))));
			case "/cargo/show":
				return ok("获取成功", map("cargo", cargoShow(cargo(r.get("id").isEmpty() ? r.get("cid") : r.get("id")), u)));
			case "/cargo/destroy":
				return destroy(r, u);
			case "/cargo/alter":
				return alter(r, u);
			case "/cargo/close":
				return close(r, u);
			case "/cargo/template":
				return ok("获取成功", template(u));
			case "/cargo/historytotal":
				return historyTotal(r, u);
			case "/order/manage":
				return orderManage(r, u);
		}
		String[] s = r.path.split("/");
		if (s.length == 4 && s[1].equals("order")) {
			return orderAction(r, u, s[2], s[3]);
		}
		if (s.length == 6 && s[1].equals("history")) {
			return historyList(r, u, s[2], s[3], s[4], s[5]);
		}
		if (s.length == 7 && s[1].equals("history") && s[3].equals("detail")) {
			return historyDetail(u, s[2], s[4], s[5], s[6]);
		}
		throw new Fail(404, "接口不存在");
	}

	// Account

	private Map<String, Object> getCode(Req r) {
		String mobile = r.get("mobile");
		failIf(!mobile.matches(MOBILE), "请输入正确的手机号");
		boolean known = users.stream().anyMatch(u -> u.mobile.equals(mobile));
		failIf("1".equals(r.get("op")) && known, "该手机号已注册");
		failIf("2".equals(r.get("op")) && !known, "该手机号未注册");
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		System.out.println("[sms] " + mobile + " 验证码 " + code);
		return ok("发送成功", null);
	}

	private void checkCode(Req r) {
		String code = smsCodes.get(r.get("mobile"));
		failIf(code == null || !code.equals(r.get("code")), "验证码错误");
	}

	private String password(Req r) {
		failIf(r.get("password").length() < 6, "密码不能小于6位数");
		return r.get("password");
	}

	private Map<String, Object> register(Req r) {
		String mobile = r.get("mobile");
		failIf(!mobile.matches(MOBILE), "请输入正确的手机号");
		failIf(users.stream().anyMatch(u -> u.mobile.equals(mobile)), "该手机号已注册");
		checkCode(r);
		User u = new User();
		u.password = password(r);
		u.uid = users.size() + 1;
		u.mobile = mobile;
		users.add(u);
		smsCodes.remove(mobile);
		return ok("注册成功", null);
	}

	private Map<String, Object> login(Req r) {
		User u = users.stream().filter(x -> x.mobile.equals(r.get("mobile"))).findFirst().orElse(null);
		failIf(u == null || !u.password.equals(r.get("password")), "手机号或密码错误");
		byte[] token = new byte[16];
		random.nextBytes(token);
		String sid = HexFormat.of().formatHex(token);
		sessions.put(sid, u.uid);
		r.setCookie = "SID=" + sid + "; Path=/";
		return ok("登录成功", null);
	}

	private Map<String, Object> find(Req r) {
		User u = users.stream().filter(x -> x.mobile.equals(r.get("mobile"))).findFirst()
				.orElseThrow(() -> new Fail("该手机号未注册"));
		checkCode(r);
		u.password = password(r);
		smsCodes.remove(u.mobile);
		return ok("修改成功", null);
	}

	private Map<String, Object> myInfo(User u) {
		Map<String, Object> company = showAuth(u.company, "name", "phone");
		// The unreached personal-info screen loads idcard as an image: the ID photo.
		return map("uid", u.uid, "realname", u.owner.name, "mobile", u.mobile, "avatar", u.avatar,
				"status", u.owner.status, "status_name", VALIDATION[u.owner.status], "remark", u.owner.remark,
				"idcard", u.owner.image, "company", company);
	}

	private Map<String, Object> showAuth(Auth a, String name, String number) {
		return map(name, a.name, number, a.number, "status", a.status, "status_name", VALIDATION[a.status],
				"remark", a.remark, "image", a.image);
	}

	private Map<String, Object> auth(Req r, Auth a, String name, String number, String pattern, String bad) {
		failIf(a.status == 2 || a.status == 4, a.status == 2 ? "认证信息正在审核中" : "已通过认证");
		failIf(r.get(name).isEmpty(), "请输入名字");
		failIf(!r.get(number).matches(pattern), bad);
		a.image = saveFile(r, "image");
		a.name = r.get(name);
		a.number = r.get(number);
		a.status = 2;
		a.remark = "";
		return ok("上传成功", null);
	}

	private String saveFile(Req r, String part) {
		byte[] data = r.files.get(part);
		failIf(data == null || data.length == 0, "请选择图片");
		String name = ++seq + ".jpg";
		files.put(name, data);
		return baseUrl() + "/files/" + name;
	}

	// Contacts

	private Map<String, Object> storeContact(Req r, User u) {
		failIf(r.get("name").isEmpty(), "请输入联系人姓名");
		String mobile = r.get("mobile").replaceAll("[\\s-]", "");
		failIf(!mobile.matches(MOBILE), "手机号码无效");
		failIf(u.contacts.stream().anyMatch(c -> c.mobile.equals(mobile)), "该联系人已存在");
		Contact c = new Contact();
		c.id = ++seq;
		c.name = r.get("name");
		c.mobile = mobile;
		u.contacts.add(c);
		return ok("添加成功", null);
	}

	private Map<String, Object> share(Req r, User u) {
		Cargo c = own(u, cargo(r.get("id")));
		failIf(c.status != 3, "只能分享进行中的货单");
		failIf(!r.get("mobile").matches(MOBILE) || r.get("mobile").equals(u.mobile), "手机号码无效");
		c.sharedWith.add(r.get("mobile"));
		return ok("分享成功", null);
	}

	// Cargo

	private Cargo cargo(String idOrCid) {
		long v;
		try {
			v = Long.parseLong(idOrCid);
		} catch (NumberFormatException e) {
			throw new Fail("货单不存在");
		}
		return cargos.stream().filter(c -> c.id == v || c.cid == v).findFirst().orElseThrow(() -> new Fail("货单不存在"));
	}

	private Cargo own(User u, Cargo c) {
		failIf(c.owner != u.uid, "无权操作该货单");
		return c;
	}

	private Cargo visible(User u, Cargo c) {
		failIf(c.owner != u.uid && !c.sharedWith.contains(u.mobile), "无权查看该货单");
		return c;
	}

	/** Cargo matching the filter, newest first. */
	private List<Cargo> cargos(Predicate<Cargo> filter) {
		List<Cargo> list = cargos.stream().filter(filter).collect(Collectors.toList());
		Collections.reverse(list);
		return list;
	}

	private Map<String, Object> saveCargo(Req r, User u, Cargo edited) {
		failIf(u.owner.status != 4 && u.company.status != 4, "个人信息未认证，需要验证");
		failIf(edited != null && edited.status != 2, "只能修改未通过审核的货单");
		Map<String, String> f = new HashMap<>();
		for (String key : FIELDS) {
			f.put(key, r.get(key));
			failIf(f.get(key).isEmpty() && !key.endsWith("_bak") && !key.equals("remark"), "请填写完整的货物信息");
		}
		for (String end : new String[] {"send", "take"}) {
			if (!regions.containsKey(integer(f.get(end + "_city_id")))
					|| integer(f.get(end + "_county_id")) != 0 && !regions.containsKey(integer(f.get(end + "_county_id")))) {
				throw new Fail(end.equals("send") ? "发货地无效" : "收货地无效");
			}
			number(f.get(end + "_lng"));
			number(f.get(end + "_lat"));
		}
		failIf(!f.get("consignor_mobile").matches(MOBILE), "发货人手机号码无效");
		failIf(!f.get("consignee_mobile").matches(MOBILE), "收货人手机号码无效");
		LocalDate start = date(f.get("start_time")), end = date(f.get("end_time"));
		failIf(!end.isAfter(start), "有效日期必须大于装车日期");
		f.put("start_time", start.toString());
		f.put("end_time", end.toString());
		int type = integer(f.get("type"));
		failIf((type < 1 || type >= TYPES.length) && type != 255, "请选择货物类型");
		failIf(integer(f.get("vehicle_required")) < 1, "请输入所需车辆");
		for (String key : NUMBERS) {
			f.put(key, num(number(f.get(key))));
		}
		Cargo c = edited;
		if (c == null) {
			c = new Cargo();
			c.id = ++seq;
			c.cid = Long.parseLong(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", c.id));
			c.owner = u.uid;
			cargos.add(c);
		}
		c.f = f;
		c.status = 1;
		return ok(edited == null ? "发布成功，等待审核" : "修改成功，等待审核", null);
	}

	private Map<String, Object> cargoRow(Cargo c, User u) {
		Map<String, Object> row = map("id", c.id, "cid", c.cid, "status", c.status, "send_name", city(c, "send"),
				"take_name", city(c, "take"), "vehicle_required", integer(c.f.get("vehicle_required")),
				"notice_amount", c.owner == u.uid ? orders(c, APPLIED).size() : 0);
		for (String key : new String[] {"send_city_id", "send_county_id", "take_city_id", "take_county_id"}) {
			row.put(key, integer(c.f.get(key)));
		}
		for (String key : new String[] {"send_address", "take_address", "start_time", "end_time"}) {
			row.put(key, c.f.get(key));
		}
		return row;
	}

	private Map<String, Object> cargoFlat(Cargo c) {
		Map<String, Object> flat = map("id", c.id);
		for (String key : FIELDS) {
			flat.put(key, INTS.contains(key) ? (Object) integer(c.f.get(key))
					: NUMBERS.contains(key) ? (Object) new BigDecimal(c.f.get(key)) : c.f.get(key));
		}
		return flat;
	}

	private Map<String, Object> cargoShow(Cargo c, User u) {
		visible(u, c);
		Map<String, Object> show = cargoFlat(c);
		int type = integer(c.f.get("type"));
		show.putAll(map("cid", c.cid, "status", c.status, "access", c.owner == u.uid ? "own" : "take",
				"send_name", city(c, "send"), "take_name", city(c, "take"),
				"type_name", type == 255 ? "其他类型" : TYPES[type],
				"consignor", person(c, "consignor"), "consignee", person(c, "consignee")));
		for (String key : NUMBERS) {
			show.put(key, c.f.get(key));
		}
		return show;
	}

	private Map<String, Object> person(Cargo c, String role) {
		String mobile = c.f.get(role + "_mobile");
		String avatar = users.stream().filter(u -> u.mobile.equals(mobile)).map(u -> u.avatar).findFirst().orElse("");
		return map("name", c.f.get(role), "mobile", mobile, "mobile_bak", c.f.get(role + "_mobile_bak"), "avatar", avatar);
	}

	private String city(Cargo c, String end) {
		return regions.getOrDefault(integer(c.f.get(end + "_city_id")), "");
	}

	private Map<String, Object> destroy(Req r, User u) {
		Cargo c = own(u, cargo(r.get("id")));
		failIf(c.status > 2, "只能删除未通过审核的货单");
		cargos.remove(c);
		return ok("删除成功", null);
	}

	private Map<String, Object> alter(Req r, User u) {
		Cargo c = own(u, cargo(r.get("id")));
		failIf(c.status == 4, "货单已结束");
		for (String role : new String[] {"consignor", "consignee"}) {
			if (r.get(role).isEmpty() || !r.get(role + "_mobile").matches(MOBILE)
					|| !r.get(role + "_mobile_bak").isEmpty() && !r.get(role + "_mobile_bak").matches(MOBILE)) {
				throw new Fail(role.equals("consignor") ? "发货人信息无效" : "收货人信息无效");
			}
		}
		for (String role : new String[] {"consignor", "consignee"}) {
			for (String key : new String[] {role, role + "_mobile", role + "_mobile_bak"}) {
				c.f.put(key, r.get(key));
			}
		}
		return ok("修改成功", null);
	}

	private Map<String, Object> close(Req r, User u) {
		Cargo c = own(u, cargo(r.get("id")));
		failIf(c.status == 4, "货单已结束");
		c.status = 4;
		for (Order o : orders(c, APPLIED)) {
			o.status = REFUSED;
			record(o, name(u), "货单已关闭");
		}
		return ok("货单已关闭", null);
	}

	/** The distinct send and take addresses of the user's cargo, newest first. */
	private List<Map<String, Object>> template(User u) {
		Map<List<Object>, Map<String, Object>> rows = new LinkedHashMap<>();
		for (Cargo c : cargos(c -> c.owner == u.uid)) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (String key : FIELDS.subList(0, FIELDS.indexOf("start_time"))) {
				row.put(key, INTS.contains(key) ? (Object) integer(c.f.get(key)) : c.f.get(key));
			}
			rows.putIfAbsent(new ArrayList<>(row.values()), row);
		}
		return new ArrayList<>(rows.values());
	}

	// Orders

	private List<Order> orders(Cargo c, int... states) {
		return orders.stream().filter(o -> o.cargo == c && Arrays.stream(states).anyMatch(s -> s == o.status))
				.collect(Collectors.toList());
	}

	private Map<String, Object> orderManage(Req r, User u) {
		Cargo c = visible(u, cargo(r.get("cargo_id")));
		int[][] tabs = {{APPLIED, ACCEPTED}, {TRANSIT}, {ARRIVED}, {UNLOADED}};
		int tab = integer(r.get("cargo_status"));
		failIf(tab < 1 || tab > 4, "参数错误");
		return ok("获取成功", orders(c, tabs[tab - 1]).stream().map(this::orderRow).collect(Collectors.toList()));
	}

	private Map<String, Object> orderRow(Order o) {
		Cargo c = o.cargo;
		Map<String, Object> order = map("id", o.id, "status", o.status, "operator", OPERATOR,
				"operator_mobile", OPERATOR_MOBILE, "load_tare", num(o.loadTare), "load_total", num(o.loadTotal),
				"unload_tare", num(o.unloadTare), "unload_total", num(o.unloadTotal),
				"transport_price", c.f.get("transport_price"), "transport_total", num(o.transportTotal));
		order.putAll(weights(o));
		Map<String, Object> row = map("order", order, "user", driver(o), "contact_url", contactUrl(o),
				"driver_location", map("lat", o.lat, "lng", o.lng),
				"cargo_location", map("lat", c.f.get("take_lat"), "lng", c.f.get("take_lng")));
		for (String action : new String[] {"detail", "consent", "refuse", "load", "arrive", "unload", "record"}) {
			row.put(action + "_url", url(o, action));
		}
		return row;
	}

	private Map<String, Object> weights(Order o) {
		return map("load_suttle", num(net(o.loadTotal, o.loadTare)), "unload_suttle", num(net(o.unloadTotal, o.unloadTare)),
				"loss_weight", num(o.loss));
	}

	/** A net weight exists only once both weights of that weighing are in. */
	private static double net(double total, double tare) {
		return total == 0 || tare == 0 ? 0 : total - tare;
	}

	private Map<String, Object> driver(Order o) {
		return map("realname", o.driver.realname, "mobile", o.driver.mobile, "vehicle_number", o.driver.vehicleNumber,
				"avatar", "");
	}

	private Map<String, Object> contactUrl(Order o) {
		return map("vehicle", url(o, "vehicle"), "backup", url(o, "backup"));
	}

	private String url(Order o, String action) {
		return baseUrl() + "/order/" + o.id + "/" + action;
	}

	private Map<String, Object> orderAction(Req r, User u, String id, String action) {
		Order o = orders.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst()
				.orElseThrow(() -> new Fail("订单不存在"));
		visible(u, o.cargo);
		Driver d = o.driver;
		switch (action) {
			case "detail":
				List<Order> mine = orders.stream().filter(x -> x.driver == d).collect(Collectors.toList());
				String finished = mine.stream().filter(x -> x.unloadedAt != null).map(x -> x.unloadedAt.format(TIME))
						.max(String::compareTo).orElse("暂无");
				Map<String, Object> order = map("type", d.type, "number", d.vehicleNumber, "length", d.length,
						"height", d.height, "weight", d.weight, "order_count", mine.size(), "finish_at", finished,
						"can_weight", o.canWeight, "transport_total", num(o.transportTotal), "operator", OPERATOR,
						"operator_mobile", OPERATOR_MOBILE);
				order.putAll(weights(o));
				return ok("获取成功", map("user", driver(o), "order", order, "record_url", url(o, "record"),
						"contact_url", contactUrl(o), "consent_url", url(o, "consent"), "refuse_url", url(o, "refuse")));
			case "vehicle":
				return ok("获取成功", map("mobile", d.mobile));
			case "backup":
				return ok("获取成功", map("mobile", d.mobileBak));
			case "record":
				return ok("获取成功", o.records.stream().map(x -> map("updated_at", x[0], "name", x[1], "status", x[2]))
						.collect(Collectors.toList()));
			case "consent":
				own(u, o.cargo);
				state(o, APPLIED);
				failIf(o.cargo.status != 3, "货单不在进行中");
				if (orders.stream().filter(x -> x.cargo == o.cargo && x.status >= ACCEPTED).count()
						>= integer(o.cargo.f.get("vehicle_required"))) {
					throw new Fail("所需车辆已满");
				}
				return move(o, u, ACCEPTED, "已同意报名");
			case "refuse":
				own(u, o.cargo);
				failIf(o.status != APPLIED && o.status != ACCEPTED, "订单状态已变更");
				return move(o, u, REFUSED, "已拒绝");
			case "load":
				own(u, o.cargo);
				state(o, ACCEPTED);
				o.loadTare = weigh(r.get("tare"), o.loadTare);
				o.loadTotal = weigh(r.get("total_weight"), o.loadTotal);
				if (o.loadTare == 0 || o.loadTotal == 0) {
					return ok("称重已记录", null);
				}
				failIf(o.loadTotal <= o.loadTare, "总重必须大于皮重");
				o.loadedAt = LocalDateTime.now();
				return move(o, u, TRANSIT, "已装货");
			case "arrive":
				state(o, TRANSIT);
				return move(o, u, ARRIVED, "已到达");
			case "unload":
				state(o, ARRIVED);
				o.unloadTare = weigh(r.get("tare"), o.unloadTare);
				o.unloadTotal = weigh(r.get("total_weight"), o.unloadTotal);
				if (o.unloadTare == 0 || o.unloadTotal == 0) {
					return ok("称重已记录", null);
				}
				failIf(o.unloadTotal <= o.unloadTare, "总重必须大于皮重");
				o.loss = number(r.get("loss_weight").isEmpty() ? "0" : r.get("loss_weight"));
				double unitPrice = number(r.get("unit_price").isEmpty() ? "0" : r.get("unit_price"));
				o.transportTotal = (o.unloadTotal - o.unloadTare) * number(o.cargo.f.get("transport_price"))
						- o.loss * unitPrice;
				o.unloadedAt = LocalDateTime.now();
				return move(o, u, UNLOADED, "已卸货");
		}
		throw new Fail(404, "接口不存在");
	}

	private void state(Order o, int status) {
		failIf(o.status != status, "订单状态已变更");
	}

	/** A weighing keeps the earlier value when this one is blank or 0. */
	private double weigh(String value, double earlier) {
		double w = number(value.isEmpty() ? "0" : value);
		failIf(w < 0, "请输入正确的数据");
		return w == 0 ? earlier : w;
	}

	private Map<String, Object> move(Order o, User u, int status, String what) {
		o.status = status;
		record(o, name(u), what);
		return ok(what, null);
	}

	private void record(Order o, String who, String what) {
		o.records.add(new String[] {LocalDateTime.now().format(TIME), who, what});
	}

	private String name(User u) {
		return u.owner.name.isEmpty() ? u.mobile : u.owner.name;
	}

	// History: send counts the orders loaded between the dates, take those unloaded.

	private List<Order> history(User u, String type, String scope, String from, String to) {
		LocalDate start = date(from), end = date(to);
		failIf(!type.equals("send") && !type.equals("take"), "参数错误");
		return orders.stream().filter(o -> {
			LocalDateTime at = type.equals("send") ? o.loadedAt : o.unloadedAt;
			return at != null && !at.toLocalDate().isBefore(start) && !at.toLocalDate().isAfter(end)
					&& (scope.equals("self") ? o.cargo.owner == u.uid : o.cargo.sharedWith.contains(u.mobile));
		}).collect(Collectors.toList());
	}

	private Map<String, Object> totals(List<Order> list) {
		double load = 0, unload = 0, loss = 0, transport = 0;
		for (Order o : list) {
			load += o.loadTotal - o.loadTare;
			unload += o.unloadedAt == null ? 0 : o.unloadTotal - o.unloadTare;
			loss += o.loss;
			transport += o.transportTotal;
		}
		return map("load_weight", num(load), "vehicle", String.valueOf(list.size()), "unload_weight", num(unload),
				"loss_weight", num(loss), "transport_total", num(transport));
	}

	private Map<String, Object> historyTotal(Req r, User u) {
		String type = r.get("type"), from = date(r.get("stime")).toString(), to = date(r.get("etime")).toString();
		List<Order> list = new ArrayList<>();
		if (r.get("isself").equals("y")) {
			list.addAll(history(u, type, "self", from, to));
		}
		if (r.get("isshare").equals("y")) {
			list.addAll(history(u, type, "share", from, to));
		}
		Map<String, Object> total = totals(list);
		String base = baseUrl() + "/history/" + type + "/";
		total.put("self_list", base + "self/" + from + "/" + to);
		total.put("share_list", base + "share/" + from + "/" + to);
		return ok("获取成功", total);
	}

	private Map<String, Object> historyList(Req r, User u, String type, String scope, String from, String to) {
		if (!scope.equals("self") && !scope.equals("share")) {
			throw new Fail(404, "接口不存在");
		}
		Map<Cargo, List<Order>> byCargo = history(u, type, scope, from, to).stream()
				.collect(Collectors.groupingBy(o -> o.cargo, LinkedHashMap::new, Collectors.toList()));
		List<Cargo> list = new ArrayList<>(byCargo.keySet());
		Collections.reverse(list);
		return ok("获取成功", page(r, list, c -> {
			Map<String, Object> row = cargoRow(c, u);
			Map<String, Object> total = totals(byCargo.get(c));
			total.put("vehicle", byCargo.get(c).size());
			row.putAll(total);
			row.put("find_type", scope);
			row.put("detail_url", baseUrl() + "/history/" + type + "/detail/" + c.id + "/" + from + "/" + to);
			return row;
		}));
	}

	private Map<String, Object> historyDetail(User u, String type, String id, String from, String to) {
		Cargo c = visible(u, cargo(id));
		List<Order> list = history(u, type, c.owner == u.uid ? "self" : "share", from, to).stream()
				.filter(o -> o.cargo == c).collect(Collectors.toList());
		return ok("获取成功", map("cargo", map("cid", c.cid, "send_name", city(c, "send"), "take_name", city(c, "take")),
				"total", totals(list), "orders", list.stream().map(o -> {
					Map<String, Object> row = map("user", driver(o), "contact_url", contactUrl(o),
							"transport_price", o.cargo.f.get("transport_price"), "record_url", url(o, "record"));
					row.putAll(totals(List.of(o)));
					return row;
				}).collect(Collectors.toList())));
	}

	// Helpers

	private static <T> List<Map<String, Object>> page(Req r, List<T> list, Function<T, Map<String, Object>> row) {
		int size = r.get("pagenum").isEmpty() ? Math.max(list.size(), 1) : integer(r.get("pagenum"));
		int from = (Math.max(r.get("page").isEmpty() ? 1 : integer(r.get("page")), 1) - 1) * size;
		return list.stream().skip(from).limit(size).map(row).collect(Collectors.toList());
	}

	static void failIf(boolean failed, String msg) {
		if (failed) {
			throw new Fail(msg);
		}
	}

	static Map<String, Object> ok(String msg, Object data) {
		return map("code", 0, "msg", msg, "data", data);
	}

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	static int integer(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail("请输入正确的数据");
		}
	}

	static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail("请输入正确的数据");
		}
	}

	/** A weight or an amount as the app parses it: "12.5", "0". */
	static String num(double d) {
		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** The app sends dates as yyyy-M-d; they are kept as yyyy-MM-dd. */
	static LocalDate date(String s) {
		try {
			return LocalDate.parse(s, DateTimeFormatter.ofPattern("y-M-d"));
		} catch (DateTimeParseException e) {
			throw new Fail("日期无效");
		}
	}

	/** The cargo holds no value for the field, as one entered elsewhere without it: its reply gives null. */
	public synchronized void dropCargoField(int cargoId, String key) {
		cargo(String.valueOf(cargoId)).f.remove(key);
	}
}
