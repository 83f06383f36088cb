package stubserver;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Backend stand-in: account cmds on /posp/webapp (crash log, SMS captcha, register, login, user status,
 * passwords, version check and apk, share content and the share red packet).
 */
public class Account {

	private static final SecureRandom RND = new SecureRandom();

	static Object handle(Store s, Req r, String cmd) {
		switch (cmd) {
		case "crash": return crash(s, r);
		case "getCaptcha": return getCaptcha(s, r);
		case "regUser": return regUser(s, r);
		case "login": return login(s, r);
		case "getUserStatus": return getUserStatus(s, r);
		case "initPwd": return initPwd(s, r);
		case "updatePwd": return updatePwd(s, r);
		case "initPayPwd": return initPayPwd(s, r);
		case "checkVersion": return checkVersion(s, r);
		case "getApk": return new StubServer.Raw("application/vnd.android.package-archive", (byte[]) s.release.get("apk"));
		case "getShareContent": return getShareContent(s, r);
		case "shareSuccess": return shareSuccess(s, r);
		default: return null;
		}
	}

	/** Makes a 4-digit code (the register and reset screens take four), keeps it under key and prints the SMS that would carry it. */
	static String sendCaptcha(Store s, String key, String tel) {
		String code = String.format("%04d", RND.nextInt(10000));
		String text = "您的验证码是" + code + "，请勿泄露。";
		synchronized (s) {
			s.captchas.put(key, code);
			s.messages.add(Store.rec("tel", tel, "content", text, "createDate", Store.isoDate(Store.today(), Store.now())));
		}
		System.out.println("[SMS to " + tel + "] " + text);
		return code;
	}

	/** True, and the code used up, when code is the one sent under key. */
	static boolean checkCaptcha(Store s, String key, String code) {
		synchronized (s) {
			String sent = s.captchas.get(key);
			if (sent == null || !sent.equals(code)) return false;
			s.captchas.remove(key);
			return true;
		}
	}

	private static Object crash(Store s, Req r) {
		synchronized (s) {
			s.crashes.add(r.params.toString() + " files=" + r.files.keySet());
		}
		return Json.ok("", null);
	}

	private static Object getCaptcha(Store s, Req r) {
		String tel = r.get("tel"), type = r.get("type");
		if (tel.isEmpty()) return Json.fail("请输入手机号码");
		boolean known = s.users.containsKey(tel);
		if (type.equals("1") && known) return Json.fail("该手机号已注册");
		if (!type.equals("1") && !known) return Json.fail("该手机号未注册");
		sendCaptcha(s, tel + "/" + type, tel);
		return Json.ok("验证码已发送", null);
	}

	private static Object regUser(Store s, Req r) {
		String tel = r.get("tel");
		if (tel.isEmpty() || r.get("password").isEmpty()) return Json.fail("手机号和密码不能为空");
		if (!r.get("password").equals(r.get("confirmPwd"))) return Json.fail("两次输入的密码不一致");
		synchronized (s) {
			if (s.users.containsKey(tel)) return Json.fail("该手机号已注册");
			if (!checkCaptcha(s, tel + "/1", r.get("captcha"))) return Json.fail("验证码错误");
			s.users.put(tel, Store.rec("tel", tel, "password", r.get("password"), "payPassword", "",
					"merchantNo", "", "clientId", ""));
		}
		return Json.ok("注册成功", null);
	}

	private static Object login(Store s, Req r) {
		Map<String, Object> u = s.users.get(r.get("tel"));
		if (u == null || !Store.str(u, "password").equalsIgnoreCase(r.get("password"))) return Json.fail("手机号或密码错误");
		synchronized (s) {
			u.put("clientId", r.get("clientId"));
		}
		return Json.ok("登录成功", userData(s, u));
	}

	private static Object getUserStatus(Store s, Req r) {
		Map<String, Object> u = s.users.get(r.get("tel"));
		if (u == null) return Json.fail("用户不存在");
		return Json.ok("", userData(s, u));
	}

	/** The user fields UserUtils.parseUserInfo reads. */
	static Map<String, Object> userData(Store s, Map<String, Object> u) {
		Map<String, Object> m = s.merchants.get(Store.str(u, "merchantNo"));
		return Json.map("tel", u.get("tel"), "merchantId", Store.str(u, "merchantNo"), "status", m == null ? "0" : "1",
				"merchantName", Store.str(m, "merchantName"), "merchantStatus", Store.str(m, "merchantStatus"),
				"refuseReason", Store.str(m, "refuseReason"), "accNo", Store.str(m, "accNo"),
				"accName", Store.str(m, "accName"), "branchName", Store.str(m, "branchName"),
				"identityNo", Store.str(m, "identityNo"), "parentOrganId", Store.str(m, "organId"),
				"regOrganId", Store.str(m, "organId"), "merchantT0Status", m == null ? "0" : Store.str(m, "merchantT0Status"),
				"t0RefuseReason", Store.str(m, "t0RefuseReason"), "commissionType", "0", "commission", "0",
				"controlBitmap", "11111111111", "isOpenQuickPay", m == null ? "0" : Store.str(m, "isOpenQuickPay"),
				"isSetPayPwd", Store.str(u, "payPassword").isEmpty() ? "0" : "1", "olPayType", "0");
	}

	private static Object initPwd(Store s, Req r) {
		Map<String, Object> u = s.users.get(r.get("tel"));
		if (u == null) return Json.fail("该手机号未注册");
		if (r.get("password").isEmpty() || !r.get("password").equals(r.get("confirmPwd"))) return Json.fail("两次输入的密码不一致");
		synchronized (s) {
			if (!checkCaptcha(s, r.get("tel") + "/3", r.get("captcha"))) return Json.fail("验证码错误");
			u.put("password", r.get("password"));
		}
		return Json.ok("密码重置成功", null);
	}

	private static Object updatePwd(Store s, Req r) {
		Map<String, Object> u = s.users.get(r.get("tel"));
		if (u == null) return Json.fail("该手机号未注册");
		synchronized (s) {
			if (!Store.str(u, "password").equalsIgnoreCase(r.get("oldPwd"))) return Json.fail("原密码错误");
			if (!checkCaptcha(s, r.get("tel") + "/2", r.get("captcha"))) return Json.fail("验证码错误");
			u.put("password", r.get("newPwd"));
		}
		return Json.ok("密码修改成功", null);
	}

	private static Object initPayPwd(Store s, Req r) {
		Map<String, Object> u = s.users.get(r.get("tel"));
		if (u == null) return Json.fail("该手机号未注册");
		synchronized (s) {
			if (!Store.str(u, "password").equalsIgnoreCase(r.get("password"))) return Json.fail("登录密码错误");
			if (!checkCaptcha(s, r.get("tel") + "/4", r.get("captcha"))) return Json.fail("验证码错误");
			u.put("payPassword", r.get("payPassword"));
		}
		return Json.ok("支付密码设置成功", null);
	}

	/** data null when the app's version is the newest; else the newest release and where to fetch it. */
	private static Object checkVersion(Store s, Req r) {
		String newest = Store.str(s.release, "appVer");
		if (compare(r.get("version"), newest) >= 0) return Json.ok("", null);
		byte[] apk = (byte[]) s.release.get("apk");
		return Json.ok(Store.str(s.release, "description"), Json.map("appVer", newest,
				"updateType", Store.str(s.release, "updateType"), "fileSize", String.valueOf(apk.length),
				"url", r.base + "/posp/webapp?cmd=getApk"));
	}

	/** Compares dotted versions part by part. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Json.num(x[i], 0) : 0, q = i < y.length ? Json.num(y[i], 0) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	private static Object getShareContent(Store s, Req r) {
		return Json.ok("", Json.map("title", "一起来收款", "content", "手机收款，刷卡、手机支付、微信支付一步到位。",
				"imageUrl", r.base + "/posp/shop?cmd=getImage&name=share"));
	}

	/** The first share of a day earns a 10 yuan red packet. */
	private static Object shareSuccess(Store s, Req r) {
		String no = r.get("merchantId");
		if (!s.merchants.containsKey(no)) return Json.fail("商户不存在");
		synchronized (s) {
			for (Map<String, Object> w : s.wallet) {
				if (w.get("merchantNo").equals(no) && "分享红包".equals(w.get("remarks")) && Store.today().equals(w.get("date"))) {
					return Json.fail("今日任务已完成");
				}
			}
			s.move(no, "integral", 1000L, "分享红包", "");
		}
		return Json.ok("成功领取10元红包", null);
	}
}
