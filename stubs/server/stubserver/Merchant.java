/*
 * Answers merchant and card-reader commands by name, returning Json ok or fail results and null
 * for any name it does not handle, all kept in the shared Store's merchant, device and file maps.
 * Registration needs an existing user, a known organisation, every required field and four photos.
 * It creates the merchant record on first use, or resubmits one whose status is "1" or "2", and
 * then sets the status to "0". Changing the settlement account and binding a reader both need
 * status "4", and a reader bound to one merchant is refused to any other. Bank branches are made
 * up from a fixed bank table, giving a head office and two branches per bank.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: merchant cmds (organisation check, bank branches, real-name binding with its photos,
 * merchant data, settlement account change, T0 application and status, credit-card check) and the reader
 * cmds (terminal info, binding, the merchant's readers).
 */
public class Merchant {

	static final String[][] BANKS = { { "102", "中国工商银行" }, { "103", "中国农业银行" }, { "104", "中国银行" },
			{ "105", "中国建设银行" }, { "301", "交通银行" }, { "308", "招商银行" } };

	private static final String[] PHOTOS = { "identityPicA", "identityPicB", "bankPicA", "handheldIdPic" };

	static Object handle(Store s, Req r, String cmd) {
		switch (cmd) {
		case "checkOrganId": return s.organs.contains(r.get("organId")) ? Json.ok("", null) : Json.fail("注册编号不存在");
		case "getBankList": return getBankList(r);
		case "regMerchant": return regMerchant(s, r);
		case "getMerchantInfo": return getMerchantInfo(s, r);
		case "changeAccountInfo": return changeAccountInfo(s, r);
		case "applyT0": return applyT0(s, r);
		case "getMerchantT0Status": return getMerchantT0Status(s, r);
		case "verifyCreditCard": return verifyCreditCard(r);
		case "getTerminalInfo": return getTerminalInfo(s, r);
		case "bindingPos": return bindingPos(s, r);
		case "getMerchantDevice": return getMerchantDevice(s, r);
		default: return null;
		}
	}

	static String bankName(String code) {
		for (String[] b : BANKS) if (b[0].equals(code)) return b[1];
		return "银行";
	}

	/** Each bank has a head office and two sub-branches in every city; the keyword filters by name. */
	private static Object getBankList(Req r) {
		String bank = r.get("bankCode"), city = r.get("bankAreaCode"), key = r.get("branchName");
		List<Object> root = new ArrayList<Object>();
		String[] names = { "营业部", "城东支行", "城西支行" };
		for (int i = 0; i < names.length; i++) {
			String name = bankName(bank) + names[i];
			if (name.contains(key)) root.add(Json.map("name", name, "code", bank + city + String.format("%03d", i + 1)));
		}
		return Json.page(r.params, root);
	}

	private static Object regMerchant(Store s, Req r) {
		Map<String, Object> u = s.users.get(r.get("tel"));
		if (u == null) return Json.fail("用户不存在");
		if (!s.organs.contains(r.get("organId"))) return Json.fail("注册编号不存在");
		for (String k : new String[] { "userName", "merchantName", "identityNo", "bankCode", "branchCode", "accName", "accNo" }) {
			if (r.get(k).isEmpty()) return Json.fail("商户资料不完整：" + k);
		}
		for (String p : PHOTOS) {
			if (r.files.get(p) == null || r.files.get(p).length == 0) return Json.fail("缺少照片：" + p);
		}
		synchronized (s) {
			String no = Store.str(u, "merchantNo");
			Map<String, Object> m = s.merchants.get(no);
			if (m != null && !"1".equals(m.get("merchantStatus")) && !"2".equals(m.get("merchantStatus"))) {
				return Json.fail("商户资料已提交");
			}
			if (m == null) {
				long n = s.nextId();
				no = String.format("M%012d", n);
				m = Store.rec("merchantNo", no, "chMerchantId", String.format("1%014d", n), "merchantT0Status", "1",
						"t0RefuseReason", "", "isOpenQuickPay", "0", "openQuickPayDate", "");
				s.merchants.put(no, m);
				u.put("merchantNo", no);
			}
			for (String k : new String[] { "userName", "merchantName", "organId", "identityNo", "bankName", "bankCode",
					"branchCode", "branchName", "accName", "accNo", "addr", "cityCode", "bankCityCode", "tel",
					"creditCardNo", "creditCardReservedTel" }) {
				m.put(k, r.get(k));
			}
			m.put("merchantStatus", "0");
			m.put("refuseReason", "");
			for (String p : PHOTOS) s.files.put(no + "/" + p, r.files.get(p));
		}
		return Json.ok("商户资料已提交，请等待审核", null);
	}

	private static Object getMerchantInfo(Store s, Req r) {
		Map<String, Object> m = s.merchants.get(r.get("merchantNo"));
		if (m == null) return Json.fail("商户不存在");
		return Json.ok("", Json.map("merchantName", m.get("merchantName"), "organId", m.get("organId"),
				"userName", m.get("userName"), "identityNo", m.get("identityNo"), "bankName", m.get("bankName"),
				"bankCode", m.get("bankCode"), "accNo", m.get("accNo"), "accName", m.get("accName"),
				"address", m.get("addr"), "city", m.get("cityCode"), "tel", m.get("tel"), "bankCity", m.get("bankCityCode"),
				"branchCode", m.get("branchCode"), "branchName", m.get("branchName"),
				"creditCardNo", m.get("creditCardNo"), "creditCardReservedTel", m.get("creditCardReservedTel")));
	}

	private static Object changeAccountInfo(Store s, Req r) {
		Map<String, Object> m = s.merchants.get(r.get("merchantId"));
		if (m == null) return Json.fail("商户不存在");
		if (!"4".equals(m.get("merchantStatus"))) return Json.fail("商户未审核通过");
		if (r.get("accNo").isEmpty() || r.get("accName").isEmpty() || r.get("branchCode").isEmpty()) return Json.fail("收款信息不完整");
		if (r.files.get("picA") == null || r.files.get("picA").length == 0) return Json.fail("缺少身份证照片");
		synchronized (s) {
			for (String k : new String[] { "userName", "bankName", "bankCode", "branchCode", "branchName", "accName",
					"accNo", "bankCityCode" }) {
				m.put(k, r.get(k));
			}
			s.files.put(r.get("merchantId") + "/picA", r.files.get("picA"));
		}
		return Json.ok("收款信息提交成功", null);
	}

	private static Object applyT0(Store s, Req r) {
		Map<String, Object> m = s.merchants.get(r.get("merchantId"));
		if (m == null) return Json.fail("商户不存在");
		String st = Store.str(m, "merchantT0Status");
		if (!st.equals("1") && !st.equals("3")) return Json.fail(st.equals("2") ? "D+0服务正在审核中" : "不能申请D+0服务");
		if (r.files.get("handheldIdPic") == null || r.files.get("handheldIdPic").length == 0) return Json.fail("缺少手持身份证照片");
		synchronized (s) {
			s.files.put(r.get("merchantId") + "/t0HandheldIdPic", r.files.get("handheldIdPic"));
			m.put("merchantT0Status", "2");
			m.put("t0RefuseReason", "");
		}
		return Json.ok("申请已提交，请等待审核", null);
	}

	private static Object getMerchantT0Status(Store s, Req r) {
		Map<String, Object> m = s.merchants.get(r.get("merchantId"));
		if (m == null) return Json.fail("商户不存在");
		return Json.ok("", Json.map("status", m.get("merchantT0Status"), "message", m.get("t0RefuseReason")));
	}

	/** Checks the credit card's data are whole and well formed (the card network is outside). */
	private static Object verifyCreditCard(Req r) {
		if (!r.get("acctNo").matches("\\d{13,19}")) return Json.fail("卡号有误");
		if (r.get("acctName").isEmpty()) return Json.fail("持卡人姓名不能为空");
		if (!r.get("identityId").matches("\\d{15}|\\d{17}[0-9Xx]")) return Json.fail("身份证号有误");
		if (!r.get("tel").replace(" ", "").matches("1\\d{10}")) return Json.fail("手机号有误");
		return Json.ok("认证成功", null);
	}

	static Map<String, Object> terminal(Map<String, Object> d) {
		return Json.map("terminalId", d.get("terminalId"), "merchantId", d.get("merchantId"),
				"chTerminalId", d.get("chTerminalId"), "chMerchantId", d.get("chMerchantId"),
				"serialNo", d.get("serialNo"), "batchNo", d.get("batchNo"), "traceNo", d.get("traceNo"));
	}

	private static Object getTerminalInfo(Store s, Req r) {
		if (r.get("sn").isEmpty()) return Json.fail("设备序列号为空");
		return Json.ok("", terminal(s.device(r.get("sn"))));
	}

	private static Object bindingPos(Store s, Req r) {
		Map<String, Object> m = s.merchants.get(r.get("merchantNo"));
		if (m == null || r.get("sn").isEmpty()) return Json.fail("商户或设备不存在");
		if (!"4".equals(m.get("merchantStatus"))) return Json.fail("商户未审核通过");
		synchronized (s) {
			Map<String, Object> d = s.device(r.get("sn"));
			String owner = Store.str(d, "merchantId");
			if (!owner.isEmpty() && !owner.equals(r.get("merchantNo"))) return Json.fail("该设备已被其他商户绑定");
			d.put("merchantId", r.get("merchantNo"));
			d.put("chMerchantId", m.get("chMerchantId"));
			d.put("batchNo", "000001");
			d.put("traceNo", "000001");
			return Json.ok("绑定成功", terminal(d));
		}
	}

	private static Object getMerchantDevice(Store s, Req r) {
		List<Object> sns = new ArrayList<Object>();
		synchronized (s) {
			for (Map<String, Object> d : s.devices.values()) {
				if (d.get("merchantId").equals(r.get("merchantNo")) && !r.get("merchantNo").isEmpty()) sns.add(d.get("serialNo"));
			}
		}
		return Json.ok("", sns);
	}
}
