// The freight server's small working replacement: state in memory from seed.txt beside it, every reply computed from it.
package com.valrolor.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

/**
 * Serves /android/{iwly,iapp,app}/&lt;endpoint&gt; by the last path segment; params come from the query and
 * the body (form or multipart, UTF-8). An endpoint returns a Map (sent as JSON) or a String (sent as HTML).
 * Seed lines: {@code table|key=value|key=value}; '#' starts a comment line.
 * Run alone: {@code java stubs/server/FreightServer.java [port]} from the project root; it prints the port.
 */
public class FreightServer {
	static final Path SEED = Paths.get("stubs/server/seed.txt");
	static final int PAGE = 10;

	/** Tables by name (area, user, goods, notice, ...); each row is a field map. */
	public final Map<String, List<Map<String, String>>> db = new HashMap<>();
	/** Endpoints by name: params in, reply out. */
	final Map<String, Function<Map<String, String>, Object>> api = new HashMap<>();
	/** Uploaded files of the last multipart request, by part name. */
	Map<String, byte[]> files = new HashMap<>();
	private volatile String lastSms;
	private final HttpServer http;

	public static FreightServer start(int port) throws IOException {
		return new FreightServer(port, SEED);
	}

	public static void main(String[] args) throws IOException {
		FreightServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("FreightServer listening on port " + s.port());
	}

	FreightServer(int port, Path seed) throws IOException {
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 1; i < f.length; i++) {
				int eq = f[i].indexOf('=');
				row.put(f[i].substring(0, eq).trim(), f[i].substring(eq + 1).trim());
			}
			rows(f[0].trim()).add(row);
		}
		endpoints();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.createContext("/files/", this::file);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The code last sent through the SMS stand-in. */
	public String lastSmsCode() {
		return lastSms;
	}

	/** SMS gateway stand-in: prints and keeps the code. */
	String sms(String phone) {
		lastSms = String.format("%06d", new Random().nextInt(1000000));
		System.out.println("SMS " + phone + " " + lastSms);
		return lastSms;
	}

	// ---------------------------------------------------------------- endpoints

	void endpoints() {
		api.put("doLogin4Com", p -> {
			Map<String, String> u = find("user", "username", p.get("username"));
			if (u == null || !u.get("password").equals(p.get("password"))) return reply(false, "用户名或密码错误");
			Map<String, Object> r = reply(true, "登录成功");
			r.put("user_roles", u.get("roleId"));
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("id", u.get("id"));
			info.put("username", v(u, "realName"));
			info.put("phone", v(u, "phone"));
			info.put("address", v(u, "address"));
			info.put("email", v(u, "email"));
			info.put("prov", areaName(u.get("province")));
			info.put("city", areaName(u.get("city")));
			info.put("dist", areaName(u.get("area")));
			r.put("userinfo", info);
			return r;
		});
		api.put("listAreaAllforAndroid", p -> listReply("sea_result", rows("area")));
		api.put("listHyxxforAndroid", p -> {
			String kw = v(p, "goodsName").isEmpty() ? v(p, "keyWord") : v(p, "goodsName");
			String end = v(p, "endCityNames"), end1 = v(p, "endCity1Names");
			List<Map<String, String>> hits = new ArrayList<>();
			for (Map<String, String> g : rows("goods")) {
				if (g.get("hyzt").equals("发布中") && has(g, "hycfd", v(p, "startCityNames"))
						&& (end.isEmpty() && end1.isEmpty() || !end.isEmpty() && has(g, "hyddd", end) || !end1.isEmpty() && has(g, "hyddd", end1))
						&& has(g, "ysfs", v(p, "transType")) && has(g, "hwlx", v(p, "goodsType"))
						&& (has(g, "hymc", kw) || has(g, "hysm", kw)) && has(g, "clxx", v(p, "carlong")))
					hits.add(g);
			}
			return pageReply(hits, p);
		});
		api.put("viewHyxxInfo", p -> {
			Map<String, String> g = find("goods", "hybh", sourceOf(v(p, "sourceId")));
			if (g == null) return html("货源详情", "<p>货源不存在</p>");
			return html(g.get("hymc"), "<p>" + esc(g.get("hycfd")) + " → " + esc(g.get("hyddd")) + "</p><p>"
					+ esc(v(g, "hyzl")) + "吨 " + esc(v(g, "hytj")) + "立方米 " + esc(v(g, "clxx")) + "</p><p>"
					+ esc(v(g, "hysm")) + "</p><p>联系人: " + esc(v(g, "hylxr")) + " " + esc(v(g, "hylxdh")) + "</p><p>"
					+ esc(v(g, "fbsj")) + " " + esc(v(g, "hyzt")) + "</p>");
		});
		api.put("listNotice4Android", p -> listReply("dtNotices", rows("notice")));
		// Maps (CarHistoryInMap): the track of the vehicle whose plate the order row sends as carId, oldest first.
		api.put("getBusLocationById", p -> {
			Map<String, String> car = find("vehicle", "cphm", v(p, "carId"));
			List<Map<String, String>> points = car == null ? new ArrayList<>() : select("track", "clbh", car.get("clbh"));
			points.sort(Comparator.comparing(t -> v(t, "createtime")));
			return listReply("list", points);
		});
		// Register and recover a password (RegisterFirst, RegisterActivity, GetPwd): codes go out through sms().
		api.put("getCode", p -> {
			codes.put(v(p, "phone"), sms(v(p, "phone")));
			return reply(true, "验证码已发送");
		});
		api.put("checkCode", p -> codeSent(p) ? reply(true, "验证成功") : reply(false, "验证码错误"));
		api.put("doRegUser4Com", p -> {
			if (find("user", "username", v(p, "username")) != null) return reply(false, "该账号已注册");
			Map<String, String> u = new LinkedHashMap<>();
			// RegisterActivity keeps the login name as the user id of the session it opens, so that is the new id.
			u.put("id", v(p, "username"));
			for (String k : new String[] { "username", "password", "roleId", "realName", "phone", "qq", "email", "address", "comend" })
				u.put(k, v(p, k));
			u.put("province", areaId(v(p, "province"), "0"));
			u.put("city", areaId(v(p, "city"), u.get("province")));
			u.put("area", areaId(v(p, "area"), u.get("city")));
			u.put("pic1", files.containsKey("pic1") ? keep("U" + u.get("id") + "-pic1.jpg", files.get("pic1")) : "");
			rows("user").add(u);
			Map<String, Object> r = reply(true, "注册成功");
			r.put("pic1", u.get("pic1"));
			return r;
		});
		api.put("checkCode4Zhmm", p -> {
			if (find("user", "username", v(p, "number")) == null) return reply(false, "该账号不存在");
			if (!codeSent(p)) return reply(false, "验证码错误");
			pwdChecked.add(v(p, "number"));
			return reply(true, "验证成功");
		});
		api.put("doChangePwd", p -> {
			Map<String, String> u = find("user", "username", v(p, "number"));
			if (u == null || !pwdChecked.remove(v(p, "number"))) return reply(false, "请先验证手机号码");
			u.put("password", v(p, "newPwd"));
			return reply(true, "密码已修改");
		});
		// Source detail, my posts and orders (ComWebViewPage, SystemCommon.showSelectOrder, ShipInfoActivity, CarOrderActivity).
		api.put("doCreateGZ", p -> {
			if (source(v(p, "CYHYLB"), v(p, "CYHYBH")) == null) return reply(false, "信息不存在");
			if (followOf(v(p, "USERID"), v(p, "CYHYBH"), v(p, "CYHYLB")) != null) return reply(false, "您已关注过该信息");
			Map<String, String> f = new LinkedHashMap<>();
			f.put("gzbh", newKey("follow", "gzbh", "GZ"));
			f.put("userid", v(p, "USERID"));
			f.put("cyhybh", v(p, "CYHYBH"));
			f.put("gzlx", v(p, "GZLX"));
			f.put("cyhylb", v(p, "CYHYLB"));
			f.put("gzsj", now());
			rows("follow").add(f);
			return reply(true, "关注成功");
		});
		api.put("isGzHy_Android", p -> reply(followOf(v(p, "userId"), sourceOf(v(p, "sourceId")), "0") != null, ""));
		api.put("isGzCy_Android", p -> reply(followOf(v(p, "userId"), sourceOf(v(p, "sourceId")), "1") != null, ""));
		api.put("listUserCyxxforAndroid", p -> {
			List<Map<String, String>> cars = new ArrayList<>();
			for (Map<String, String> c : select("carsrc", "userid", v(p, "userId"))) {
				Map<String, String> row = new LinkedHashMap<>(c);
				for (String k : new String[] { "cybh", "cphm", "xslx", "cycfd", "cyddd", "userid" }) row.put(k.toUpperCase(), v(c, k));
				row.put("USER_NAME", realName(c.get("userid")));
				cars.add(row);
			}
			return listReply("sea_result", cars);
		});
		api.put("doCreateDDInfo", p -> {
			Map<String, String> g = find("goods", "hybh", v(p, "HYBH")), c = find("carsrc", "cybh", v(p, "CYBH"));
			if (g == null || c == null) return reply(false, "货源或车源不存在");
			if (!g.get("hyzt").equals("发布中")) return reply(false, "该货源" + g.get("hyzt") + "，不能下单");
			if (!v(p, "HZ_USERID").equals(g.get("userid")) || !v(p, "CZ_USERID").equals(c.get("userid")))
				return reply(false, "货主或车主与信息不符");
			Map<String, String> o = new LinkedHashMap<>();
			o.put("ddbh", newKey("orders", "ddbh", "DD"));
			o.put("hybh", g.get("hybh"));
			o.put("cybh", c.get("cybh"));
			o.put("hz_userid", g.get("userid"));
			o.put("cz_userid", c.get("userid"));
			o.put("ddzt", "待确认");
			o.put("is_imp", "0");
			o.put("scsj", now());
			for (String k : new String[] { "hycfd", "hyddd", "hymc", "hwlx", "zysx", "hylxr", "hylxdh" }) o.put(k, v(g, k));
			Map<String, String> car = find("vehicle", "clbh", v(c, "clbh")), owner = find("user", "id", c.get("userid"));
			o.put("cphm", v(c, "cphm"));
			o.put("cllxr", car != null ? v(car, "cllxr") : v(owner, "realName"));
			o.put("clllhm", car != null ? v(car, "clllhm") : v(owner, "username"));
			rows("orders").add(o);
			g.put("hyzt", "已生成订单");
			return reply(true, "下单成功");
		});
		for (String side : new String[] { "hz", "cz" })
			api.put("listMyOrders" + (side.equals("hz") ? "Hz" : "Cz"), p -> {
				String zt = v(p, "DDZT");
				List<Map<String, String>> hits = new ArrayList<>();
				for (Map<String, String> o : rows("orders"))
					if (o.get(side + "_userid").equals(v(p, "USERID")) && (zt.isEmpty() || zt.equals("所有") || zt.equals(o.get("ddzt")))
							&& inDays(o.get("scsj"), p))
						hits.add(0, o);
				return totalReply(hits, p);
			});
		api.put("doModifyOrderforHz", p -> orMissing(find("orders", "ddbh", v(p, "DDBH")), "订单不存在", o -> {
			if (!o.get("hz_userid").equals(v(p, "USERID"))) return reply(false, "只有货主能确认该订单");
			if (!o.get("ddzt").equals("待确认")) return reply(false, "该订单" + o.get("ddzt"));
			o.put("ddzt", "已确认");
			return reply(true, "订单已确认");
		}));
		api.put("viewOrderInfo", p -> {
			Map<String, String> o = find("orders", "ddbh", p.get("sourceId"));
			if (o == null) return html("货单详情", "<p>订单不存在</p>");
			return html("订单 " + o.get("ddbh"), "<p>" + esc(o.get("hycfd")) + " → " + esc(o.get("hyddd")) + "</p><p>"
					+ esc(o.get("hymc")) + " " + esc(o.get("hwlx")) + " 注意事项: " + esc(o.get("zysx")) + "</p><p>货主: "
					+ esc(o.get("hylxr")) + " " + esc(o.get("hylxdh")) + "</p><p>车辆: " + esc(o.get("cphm")) + " "
					+ esc(o.get("cllxr")) + " " + esc(o.get("clllhm")) + "</p><p>" + esc(o.get("scsj")) + " " + esc(o.get("ddzt")) + "</p>");
		});
		api.put("listMyHyxx4Android", p -> pageReply(select("goods", "userid", v(p, "userId")), p));
		api.put("doRemoveHyxx4Android", p -> orMissing(find("goods", "hybh", v(p, "hybh")), "信息不存在", g -> {
			if (!g.get("hyzt").equals("发布中")) return reply(false, "该信息" + g.get("hyzt") + "，不能删除");
			rows("goods").remove(g);
			return reply(true, "删除成功");
		}));
		api.put("doSubmitHyxx4Android", p -> orMissing(find("goods", "hybh", v(p, "hybh")), "信息不存在", g -> {
			if (g.get("hyzt").equals("已成交")) return reply(false, "该信息已成交");
			g.put("hyzt", "已成交");
			return reply(true, "已成交");
		}));
		api.put("doReCreateHyxx4Android", p -> orMissing(find("goods", "hybh", v(p, "hybh")), "信息不存在", g -> {
			g.put("hyzt", "发布中");
			g.put("fbsj", now());
			return reply(true, "重发成功");
		}));
		// Vehicles, car sources and car search (CarManageList, CarManagePublish, CarManageEdit, CarPublishActivity,
		// CarSourceManageList, CarSourceEditActivity, CarSearchListActivity, CarSearchActivity)
		api.put("listParamsforAndroid", p -> {
			Map<String, Object> r = reply(true, "");
			for (String type : new String[] { "CLLX", "CLZK", "CLPP" })
				r.put("sea_params_" + type, list(select("param", "type", type)));
			return r;
		});
		api.put("listClxxforAndroid", p -> pageReply(select("vehicle", "userid", v(p, "userid")), p));
		api.put("findMyClxxforAndroid", p -> listReply("sea_result", select("vehicle", "userid", v(p, "userid"))));
		api.put("createUserCLxxAndroid", p -> {
			Map<String, String> c = new LinkedHashMap<>();
			c.put("clbh", newKey("vehicle", "clbh", "CL"));
			c.put("userid", v(p, "userId"));
			c.put("clgsd", place(p, "province", "city", "area"));
			c.put("cphm", v(p, "carNo"));
			rows("vehicle").add(vehicle(c, p));
			return reply(true, "车辆信息添加成功");
		});
		// A blank plate or home place leaves the kept one.
		api.put("doModifyUserCLxxAndroid", p -> orMissing(owned("vehicle", "clbh", v(p, "clbh"), v(p, "userId")), "车辆不存在", c -> {
			if (!v(p, "carNo").isEmpty()) c.put("cphm", p.get("carNo"));
			String home = place(p, "province", "city", "area");
			if (!home.isEmpty()) c.put("clgsd", home);
			vehicle(c, p);
			return reply(true, "车辆信息修改成功");
		}));
		api.put("viewCLxxInfoAndroid", p -> orMissing(owned("vehicle", "clbh", v(p, "id"), v(p, "userid")), "车辆不存在",
				FreightServer::seaRow));
		api.put("createCyxxAndroid", p -> {
			Map<String, String> s = new LinkedHashMap<>();
			s.put("cybh", newKey("carsrc", "cybh", "CY"));
			s.put("userid", v(p, "userId"));
			s.put("fbsj", now());
			rows("carsrc").add(carSource(s, p));
			return reply(true, "车源信息发布成功");
		});
		api.put("doModifyCyxxAndroid", p -> orMissing(owned("carsrc", "cybh", v(p, "sourceId"), v(p, "userId")), "车源不存在", s -> {
			carSource(s, p);
			return reply(true, "车源信息修改成功");
		}));
		api.put("listMyCyxxforAndroid", p -> pageReply(published("carsrc", p), p));
		api.put("doRemoveCyxxAndroid", p -> orMissing(owned("carsrc", "cybh", v(p, "sourceId"), v(p, "userid")), "车源不存在",
				s -> reply(rows("carsrc").remove(s), "车源信息已删除")));
		api.put("viewCyClxxInfoAndroid", p -> orMissing(owned("carsrc", "cybh", v(p, "sourceId"), v(p, "userid")), "车源不存在",
				FreightServer::seaRow));
		// Car sources being published, with their vehicle's fields; cylx (回程车/本地车) is matched against xslx,
		// cllx and clzk (param_id) against the vehicle.
		api.put("listCyxxforAndroid", p -> {
			List<Map<String, String>> hits = new ArrayList<>();
			for (Map<String, String> s : rows("carsrc")) {
				Map<String, String> row = withVehicle(s);
				if (v(s, "cyzt").equals("发布中") && has(s, "cycfd", v(p, "cycfd")) && has(s, "cyddd", v(p, "cyddd"))
						&& has(s, "xslx", v(p, "cylx")) && (v(p, "cllx").isEmpty() || v(row, "cllx").equals(p.get("cllx")))
						&& (v(p, "clzk").isEmpty() || v(row, "clzk").equals(p.get("clzk"))))
					hits.add(row);
			}
			return pageReply(hits, p);
		});
		api.put("viewCyClxxInfo", p -> {
			Map<String, String> s = find("carsrc", "cybh", sourceOf(v(p, "sourceId")));
			if (s == null) return html("车源详情", "<p>车源不存在</p>");
			Map<String, String> c = withVehicle(s);
			return html(v(c, "cphm"), "<p>" + esc(v(c, "cycfd")) + " → " + esc(v(c, "cyddd")) + "</p><p>" + esc(v(c, "xslx"))
					+ " " + esc(v(c, "cylx")) + " " + esc(v(c, "clcd")) + "米 " + esc(v(c, "czzl")) + "吨</p><p>"
					+ esc(v(c, "fcsj")) + " ~ " + esc(v(c, "ddsj")) + "</p><p>" + esc(v(c, "cysm")) + "</p><p>联系人: "
					+ esc(v(c, "cllxr")) + " " + esc(v(c, "clllhm")) + "</p><p>" + esc(v(c, "fbsj")) + " " + esc(v(c, "cyzt")) + "</p>");
		});
		// Version check and update (BaseLoading, CheckVersion, AutoUpdate): the document at /android/app/checkVersion
		// gives the version row's CODE and MSG; the apk it stands for is served at /files/<apk>.
		Map<String, String> version = rows("version").get(0);
		keep(version.get("apk"), new byte[Integer.parseInt(version.get("size"))]);
		api.put("checkVersion", p -> {
			Map<String, Object> r = reply(true, "");
			r.put("CODE", version.get("CODE"));
			r.put("MSG", version.get("MSG"));
			return r;
		});
		// Freight lines, home, more tab and follows (ZxListActivity, ZxView, PersonalView, MainActivity, KeepListActivity).
		for (Map<String, String> f : rows("file")) keep(f.get("name"), java.util.Base64.getDecoder().decode(f.get("data")));
		api.put("listZxxx", p -> {
			String ddd = v(p, "zxddd");
			List<Map<String, String>> hits = new ArrayList<>();
			for (Map<String, String> z : rows("line"))
				if (has(z, "zxcfd", v(p, "zxcfd")) && (has(z, "zxddd", ddd) || has(z, "zxddd1", ddd) || has(z, "zxddd2", ddd))) hits.add(z);
			List<Map<String, String>> rows = page(hits, p);
			Map<String, Object> r = reply(true, "");
			r.put("tNum", String.valueOf(rows("line").size()));
			r.put("cNum", String.valueOf(rows.size()));
			r.put("dtZxs", list(rows));
			return r;
		});
		api.put("viewZxxx", p -> orMissing(find("line", "zxbh", v(p, "zxbh")), "专线不存在", z -> {
			z.put("zxdjnum", String.valueOf(Integer.parseInt("0" + v(z, "zxdjnum")) + 1));
			Map<String, Object> r = reply(true, "");
			r.put("drZx", z);
			return r;
		}));
		api.put("userInfo4Com", p -> orMissing(find("user", "id", v(p, "id")), "用户不存在", u -> {
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("title", v(u, "realName"));
			info.put("qq", v(u, "qq"));
			info.put("address", v(u, "address"));
			info.put("phone", v(u, "phone"));
			info.put("city", areaName(u.get("city")));
			info.put("dist", areaName(u.get("area")));
			info.put("picurl", v(u, "pic1").replace(SITE, ""));
			Map<String, Object> r = reply(true, "");
			r.put("drUserInfo", info);
			return r;
		}));
		for (String kind : new String[] { "0", "1" }) {
			api.put(kind.equals("0") ? "listHyxxAddforAndroid" : "listCyxxAddforAndroid",
					p -> listReply("sea_result", followed(v(p, "userId"), kind)));
			api.put(kind.equals("0") ? "listHyxxMyCzforAndroid" : "listCyxxMyHzforAndroid",
					p -> totalReply(upper(followed(v(p, "userId"), kind), "CL_CLLXR", s -> v(s, "cllxr")), p));
		}
		api.put("doRemoveGz_Android", p -> orMissing(find("follow", "gzbh", v(p, "GZBH")), "关注不存在",
				f -> reply(rows("follow").remove(f), "取消关注成功")));
		// Publish, manage and edit goods sources, pick an owner for an order (PublishActivity, GoodsPublishActivity,
		// GoodsSourceManageList, GoodsEditActivity, SelectOrderUser). The upload's photos are kept by the file route;
		// hyzp holds their paths joined by ";".
		Function<String, Map<String, String>> newGoods = userid -> {
			Map<String, String> g = new LinkedHashMap<>();
			g.put("hybh", newKey("goods", "hybh", "HY"));
			g.put("userid", userid);
			g.put("fbsj", now());
			g.put("fhzzsj", "");
			g.put("hyzt", "发布中");
			rows("goods").add(g);
			return g;
		};
		java.util.function.BiFunction<Map<String, String>, Map<String, String>, Map<String, Object>> saveGoods = (g, p) -> {
			for (String k : new String[] { "HYCFD", "HYDDD", "HYMC", "YSFS", "HWLX", "ZYSX", "FHZZSJ", "DDQWSJ", "HYLXR", "HYLXDH",
					"HYGDDH", "HYYJ", "HYTJ", "HYZL", "HYSL", "HYCYY", "HYSM" })
				g.put(k.toLowerCase(), v(p, k));
			if (!v(p, "HYZT").isEmpty()) g.put("hyzt", p.get("HYZT"));
			g.put("hyzp", carPhotos(g.get("hybh")));
			return reply(true, "货源信息已保存");
		};
		api.put("doCreateHyxx4Com", p -> {
			Map<String, String> g = newGoods.apply(v(p, "id"));
			g.put("hycfd", place(p, "prov1", "city1", "dist1"));
			g.put("hyddd", place(p, "prov2", "city2", "dist2"));
			for (String k : new String[] { "hymc", "hyzl", "hytj", "hysm", "hylxr", "hylxdh", "hygddh", "fs_count", "jg_time" })
				g.put(k, v(p, k));
			g.put("clxx", v(p, "clxx").isEmpty() ? "" : p.get("clxx") + "米");
			g.put("hyzp", carPhotos(g.get("hybh")));
			return reply(true, "发布成功");
		});
		api.put("createHyxxAndroid", p -> saveGoods.apply(newGoods.apply(v(p, "USERID")), p));
		api.put("doModifyHyxxAndroid", p -> orMissing(owned("goods", "hybh", v(p, "HYBH"), v(p, "USERID")), "货源不存在",
				g -> saveGoods.apply(g, p)));
		api.put("listMyHyxxforAndroid", p -> pageReply(published("goods", p), p));
		api.put("doRemoveHyxxAndroid", p -> orMissing(owned("goods", "hybh", v(p, "sourceId"), v(p, "userid")), "货源不存在",
				g -> reply(rows("goods").remove(g), "货源信息已删除")));
		api.put("viewHyxxInfoAndroid", p -> orMissing(owned("goods", "hybh", v(p, "sourceId"), v(p, "userid")), "货源不存在",
				FreightServer::seaRow));
		// Users following a source (CYHYLB 0 goods, 1 car source); NAME is the user's id, which listUserCyxxforAndroid takes.
		api.put("listGzUsers_android", p -> {
			List<Map<String, String>> users = new ArrayList<>();
			for (Map<String, String> f : rows("follow")) {
				Map<String, String> u = find("user", "id", v(f, "userid"));
				if (u != null && v(f, "cyhybh").equals(v(p, "sourceId")) && v(f, "cyhylb").equals(v(p, "CYHYLB")))
					users.add(Map.of("NAME", u.get("id"), "TRUENAME", v(u, "realName"), "PHONE", v(u, "phone")));
			}
			return listReply("sea_result", page(users, p));
		});
		// The car sources the user follows, with the upper-case fields SelectOrderUser reads.
		api.put("listCyxxUserforAndroid",
				p -> listReply("sea_result", upper(followed(v(p, "userId"), "1"), "USER_NAME", c -> realName(c.get("userid")))));
	}

	/** The user's follows of one kind (cyhylb "0" goods, "1" car sources), newest first: the source's fields (a car
	 * source's with its vehicle's) and the follow's gzbh. */
	List<Map<String, String>> followed(String userId, String kind) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> f : rows("follow")) {
			Map<String, String> s = source(kind, v(f, "cyhybh"));
			if (s == null || !v(f, "userid").equals(userId) || !v(f, "cyhylb").equals(kind)) continue;
			Map<String, String> row = kind.equals("0") ? new LinkedHashMap<>(s) : withVehicle(s);
			row.put("gzbh", f.get("gzbh"));
			out.add(0, row);
		}
		return out;
	}

	// ---------------------------------------------------------------- follows and orders

	/** The goods (cyhylb "0") or car source ("1") with this key, or null. */
	Map<String, String> source(String cyhylb, String id) {
		return cyhylb.equals("0") ? find("goods", "hybh", id) : find("carsrc", "cybh", id);
	}

	/** Each row's fields with upper-case keys, plus key = more(row). */
	static List<Map<String, String>> upper(List<Map<String, String>> rows, String key, Function<Map<String, String>, String> more) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> s : rows) {
			Map<String, String> row = new LinkedHashMap<>();
			s.forEach((k, x) -> row.put(k.toUpperCase(), x));
			row.put(key, more.apply(s));
			out.add(row);
		}
		return out;
	}

	/** True when the time's day lies between params starDate and endDate (days, either may be empty). */
	static boolean inDays(String time, Map<String, String> p) {
		String day = time.length() > 10 ? time.substring(0, 10) : time;
		return day.compareTo(v(p, "starDate")) >= 0 && (v(p, "endDate").isEmpty() || day.compareTo(p.get("endDate")) <= 0);
	}

	/** The user's (param userid) rows of the table published (fbsj) between starDate and endDate. */
	List<Map<String, String>> published(String table, Map<String, String> p) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : select(table, "userid", v(p, "userid")))
			if (inDays(v(row, "fbsj"), p)) out.add(row);
		return out;
	}

	/** The source a detail page or follow check means: KeepListActivity sends a follow's gzbh, which stands for the
	 * source it follows; any other id is the source's own. */
	String sourceOf(String id) {
		Map<String, String> f = find("follow", "gzbh", id);
		return f == null ? id : v(f, "cyhybh");
	}

	/** The user's follow of a source (cyhylb 0 goods, 1 car source), or null. */
	Map<String, String> followOf(String userId, String sourceId, String cyhylb) {
		for (Map<String, String> f : rows("follow"))
			if (v(f, "userid").equals(userId) && v(f, "cyhybh").equals(sourceId) && v(f, "cyhylb").equals(cyhylb)) return f;
		return null;
	}

	/** prefix + (the largest number behind prefix in the table's keys + 1). */
	String newKey(String table, String key, String prefix) {
		int max = 0;
		for (Map<String, String> row : rows(table))
			if (v(row, key).startsWith(prefix)) max = Math.max(max, Integer.parseInt(v(row, key).substring(prefix.length())));
		return prefix + (max + 1);
	}

	static String now() {
		return java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** Codes sent through sms(), by phone; numbers whose code checkCode4Zhmm accepted, until doChangePwd. */
	final Map<String, String> codes = new HashMap<>();
	final java.util.Set<String> pwdChecked = new java.util.HashSet<>();

	/** True when params number and code match the code last sent to that number. */
	boolean codeSent(Map<String, String> p) {
		return !v(p, "code").isEmpty() && v(p, "code").equals(codes.get(v(p, "number")));
	}

	/** Id of the area with this name under parentId, or "". */
	String areaId(String name, String parentId) {
		for (Map<String, String> a : rows("area"))
			if (v(a, "areaName").equals(name) && v(a, "parentId").equals(parentId)) return a.get("areaId");
		return "";
	}

	// ---------------------------------------------------------------- uploaded files

	/** Where the app fetches kept files from (below files/). */
	static final String SITE = "http://www.freight.example/";
	/** Uploaded files kept by name; served back at /files/&lt;name&gt;. */
	public final Map<String, byte[]> stored = new HashMap<>();

	/** Keeps the bytes under the name and returns the URL the app fetches them from. */
	String keep(String name, byte[] bytes) {
		stored.put(name, bytes);
		return SITE + "files/" + name;
	}

	void file(HttpExchange ex) throws IOException {
		byte[] out = stored.get(ex.getRequestURI().getPath().substring("/files/".length()));
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null) try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
		ex.close();
	}

	// ---------------------------------------------------------------- state helpers

	public List<Map<String, String>> rows(String table) {
		return db.computeIfAbsent(table, k -> new ArrayList<>());
	}

	Map<String, String> find(String table, String key, String value) {
		for (Map<String, String> row : rows(table))
			if (v(row, key).equals(value)) return row;
		return null;
	}

	String areaName(String id) {
		Map<String, String> a = find("area", "areaId", id);
		return a == null ? "" : a.get("areaName");
	}

	String realName(String userId) {
		return v(find("user", "id", userId), "realName");
	}

	static String v(Map<String, String> m, String key) {
		String s = m.get(key);
		return s == null ? "" : s;
	}

	/** True when the filter is empty or the row's field contains it. */
	static boolean has(Map<String, String> row, String key, String want) {
		return want.isEmpty() || v(row, key).contains(want);
	}

	static List<Map<String, String>> page(List<Map<String, String>> all, Map<String, String> p) {
		int from = (v(p, "page").isEmpty() ? 0 : Integer.parseInt(p.get("page"))) * PAGE;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(from + PAGE, all.size()));
	}

	static Map<String, Object> reply(boolean ok, String msg) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("success", String.valueOf(ok));
		r.put("msg", msg);
		return r;
	}

	/** Success with the rows under key. */
	static Map<String, Object> listReply(String key, List<Map<String, String>> rows) {
		Map<String, Object> r = reply(true, "");
		r.put(key, list(rows));
		return r;
	}

	/** One page of the rows, with the total. */
	static Map<String, Object> totalReply(List<Map<String, String>> rows, Map<String, String> p) {
		Map<String, Object> r = reply(true, "");
		r.put("total", String.valueOf(rows.size()));
		r.put("sea_result", list(page(rows, p)));
		return r;
	}

	/** Rows each marked success "true"; no rows gives the single row {"success":"false"}. */
	static List<Map<String, String>> list(List<Map<String, String>> rows) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : rows) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("success", "true");
			m.putAll(row);
			out.add(m);
		}
		if (out.isEmpty()) out.add(Map.of("success", "false"));
		return out;
	}

	static String html(String title, String body) {
		return "<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title)
				+ "</h3>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- vehicles and car sources

	List<Map<String, String>> select(String table, String key, String value) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : rows(table))
			if (v(row, key).equals(value)) out.add(row);
		return out;
	}

	/** The row whose key is value and whose owner is userid, or null. */
	Map<String, String> owned(String table, String key, String value, String userid) {
		Map<String, String> row = find(table, key, value);
		return row != null && v(row, "userid").equals(userid) ? row : null;
	}

	/** Non-empty place names joined by "-", e.g. 浙江-杭州-西湖区. */
	static String place(Map<String, String> p, String province, String city, String area) {
		List<String> names = new ArrayList<>();
		for (String k : new String[] { province, city, area })
			if (!v(p, k).isEmpty()) names.add(p.get(k));
		return String.join("-", names);
	}

	/** Newest first (fbsj), one page, with the total. */
	static Map<String, Object> pageReply(List<Map<String, String>> hits, Map<String, String> p) {
		hits.sort(Comparator.comparing((Map<String, String> g) -> v(g, "fbsj")).reversed());
		return totalReply(hits, p);
	}

	/** then(row), or the failure reply with the missing message when there is no row. */
	static Object orMissing(Map<String, String> row, String missing, Function<Map<String, String>, Object> then) {
		return row == null ? reply(false, missing) : then.apply(row);
	}

	static Map<String, Object> seaRow(Map<String, String> row) {
		Map<String, Object> r = reply(true, "");
		r.put("sea_row", row);
		return r;
	}

	/** The fields CarDal sends for a vehicle; photos listPhoto0..4 replace the kept ones (clzp1). */
	Map<String, String> vehicle(Map<String, String> c, Map<String, String> p) {
		c.put("clcd", v(p, "carLong"));
		c.put("clkd", v(p, "CLKD"));
		c.put("czzl", v(p, "carWeight"));
		c.put("cllx", v(p, "carType"));
		c.put("clpp", v(p, "carBoard"));
		c.put("clzk", v(p, "carState"));
		c.put("cllxr", v(p, "linkMan"));
		c.put("clllhm", v(p, "linkPhone"));
		c.put("sfzhm", v(p, "IdCard"));
		c.put("clzp1", carPhotos(c.get("clbh")));
		return c;
	}

	/** The fields CarDal sends for a car source; CYZT only comes with a change. */
	static Map<String, String> carSource(Map<String, String> s, Map<String, String> p) {
		s.put("clbh", v(p, "CLBH"));
		s.put("cphm", v(p, "carNo"));
		s.put("xslx", v(p, "travelType"));
		s.put("cylx", v(p, "realTime"));
		s.put("cycfd", place(p, "startProvince", "startCity", "startArea"));
		s.put("cyddd", place(p, "endProvince", "endCity", "endArea"));
		s.put("cytjd", v(p, "wayTo"));
		s.put("fcsj", v(p, "startDate"));
		s.put("ddsj", v(p, "endDate"));
		s.put("cyy", v(p, "useFul"));
		s.put("cysm", v(p, "remark"));
		s.put("cyzt", v(p, "CYZT").isEmpty() ? "发布中" : p.get("CYZT"));
		return s;
	}

	/** A car source with its vehicle's type, state, size and contact. */
	Map<String, String> withVehicle(Map<String, String> s) {
		Map<String, String> c = find("vehicle", "clbh", v(s, "clbh")), row = new LinkedHashMap<>();
		for (String k : new String[] { "cllx", "clzk", "clcd", "czzl", "cllxr", "clllhm" })
			row.put(k, c == null ? "" : v(c, k));
		row.putAll(s);
		return row;
	}

	/** Keeps each file of the current upload (listPhoto0..4) by the file route; their paths joined by ";". */
	String carPhotos(String name) {
		List<String> paths = new ArrayList<>();
		for (Map.Entry<String, byte[]> f : new java.util.TreeMap<>(files).entrySet())
			paths.add(keep(name + "_" + f.getKey() + ".jpg", f.getValue()).substring(SITE.length()));
		return String.join(";", paths);
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "application/json; charset=UTF-8";
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			Function<Map<String, String>, Object> h = api.get(path.substring(path.lastIndexOf('/') + 1));
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			files = new HashMap<>();
			if (ct.startsWith("multipart/form-data")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9), p);
			else form(new String(body, StandardCharsets.UTF_8), p);
			Object r = h == null ? null : h.apply(p);
			if (r == null) {
				status = 404;
				out = ("no endpoint " + path).getBytes(StandardCharsets.UTF_8);
			} else if (r instanceof String) {
				type = "text/html; charset=UTF-8";
				out = ((String) r).getBytes(StandardCharsets.UTF_8);
			} else {
				StringBuilder sb = new StringBuilder();
				json(r, sb);
				out = sb.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Text parts become params, parts with a filename go to {@link #files}. */
	void multipart(byte[] body, String boundary, Map<String, String> p) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary.replace("\"", ""))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split), data = part.substring(split + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			String name = attr(head, "name");
			if (name == null) continue;
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (attr(head, "filename") != null) files.put(name, bytes);
			else p.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) i = head.indexOf(";" + key + "=\"");
		if (i < 0) return null;
		int from = i + key.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	static void json(Object o, StringBuilder sb) {
		if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				json(String.valueOf(e.getKey()), sb);
				sb.append(':');
				json(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object e : (List<?>) o) {
				sb.append(sep);
				json(e, sb);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : String.valueOf(o == null ? "" : o).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}
}
