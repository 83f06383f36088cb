/*
 * Handles online, quick-pay and WeChat payment commands by request path, keeping each payment as
 * an order in the Store's payOrders whose status starts at "1". An online payment checks the card
 * data and an MD5 signature, creates an "OL" order and sends an SMS code. Its authPay checks that
 * code, debits the card when the Store knows it, and marks the order "3" if the debit fails. A
 * quick payment needs quick pay opened and a registered card, reads the PIN from a format-0 block,
 * debits the card and records a "QP" order as paid at once. A WeChat order stays pending until
 * payNotify is called. Every payment marked paid credits the merchant's online wallet and, when it
 * carries a shop order, tells Shop that order is paid.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: the payment cmds on /posp/onlinepay (card-not-present payment with an SMS code),
 * /posp/quickpay (quick pay: opening, credit cards, payment) and /posp/weixin (WeChat payment orders; WeChat's
 * own service is outside, it reports a payment by calling payNotify, the address the order's code carries).
 */
public class Payments {

	static Object handle(Store s, Req r, String cmd) {
		if (r.path.equals("/posp/onlinepay")) {
			switch (cmd) {
			case "payApply": return payApply(s, r);
			case "getCaptcha": return onlineCaptcha(s, r);
			case "authPay": return onlineAuthPay(s, r);
			}
		} else if (r.path.equals("/posp/quickpay")) {
			switch (cmd) {
			case "applyQuickPay": return applyQuickPay(s, r);
			case "addCreditCard": return addCreditCard(s, r);
			case "getCreditCardList": return getCreditCardList(s, r);
			case "delCreditCard": return delCreditCard(s, r);
			case "authPay": return quickAuthPay(s, r);
			}
		} else if (r.path.equals("/posp/weixin")) {
			switch (cmd) {
			case "weixinPay": return weixinPay(s, r);
			case "queryPayStatus": return queryPayStatus(s, r);
			case "payNotify": return payNotify(s, r);
			}
		}
		return null;
	}

	private static Map<String, Object> order(Store s, String id) {
		synchronized (s) {
			for (Map<String, Object> p : s.payOrders) if (p.get("id").equals(id)) return p;
		}
		return null;
	}

	private static Map<String, Object> newOrder(Store s, String prefix, String chType, String merchantNo, long amount) {
		synchronized (s) {
			String id = prefix + Store.today() + Store.now() + String.format("%04d", s.nextId());
			Map<String, Object> p = Store.rec("id", id, "chType", chType, "status", "1", "merchantNo", merchantNo,
					"amount", String.valueOf(amount), "cardNo", "", "tel", "", "refNo", "", "orderType", "0",
					"shopOrderId", "", "date", Store.today(), "time", Store.now(), "sign", Boolean.FALSE);
			s.payOrders.add(p);
			return p;
		}
	}

	/** Marks a payment paid: its status, a reference number, the online wallet credited. */
	private static void paid(Store s, Map<String, Object> p, String status, String remarks) {
		synchronized (s) {
			p.put("status", status);
			if (Store.str(p, "refNo").isEmpty()) p.put("refNo", String.format("%012d", s.nextId()));
			s.move(Store.str(p, "merchantNo"), "online", Long.parseLong(Store.str(p, "amount")), remarks, Store.str(p, "id"));
			if (!Store.str(p, "shopOrderId").isEmpty()) Shop.paid(s, Store.str(p, "shopOrderId"));
		}
	}

	/** A known card is checked and debited; other cards belong to banks outside. Null when it may pay. */
	private static String debit(Store s, String pan, String pin, long amount) {
		synchronized (s) {
			Map<String, Object> c = s.cards.get(pan);
			if (c == null) return null;
			if (pin != null && !pin.equals(c.get("pin"))) return "密码错误";
			if ((Long) c.get("balance") < amount) return "余额不足";
			c.put("balance", (Long) c.get("balance") - amount);
			return null;
		}
	}

	private static Object payApply(Store s, Req r) {
		boolean first = r.params.containsKey("buyer");
		String no = first ? r.get("buyer") : r.get("merchantId");
		String card = first ? r.get("bankCardNo") : r.get("cardNo");
		String tel = first ? r.get("payerMobNo") : r.get("phone");
		String cvn = first ? r.get("cvn2") : r.get("cvv2");
		if (!s.merchants.containsKey(no)) return Json.fail("商户不存在");
		long amt = Store.cents(r.get("amount"));
		if (amt <= 0) return Json.fail("金额有误");
		if (!card.matches("\\d{13,19}") || !cvn.matches("\\d{3}") || r.get("expireMonth").isEmpty() || tel.isEmpty()) {
			return Json.fail("银行卡信息有误");
		}
		String sign = Store.md5(no + r.get("amount") + card + r.get("certNo") + tel + r.get("buyerKey"));
		if (!sign.equalsIgnoreCase(r.get("buyerSign"))) return Json.fail("签名错误");
		if (r.get("orderType").equals("1") && Shop.order(s, r.get("shopOrderId")) == null) return Json.fail("商城订单不存在");
		Map<String, Object> p = newOrder(s, "OL", "1", no, amt);
		synchronized (s) {
			p.put("cardNo", card);
			p.put("tel", tel);
			p.put("orderType", r.get("orderType"));
			p.put("shopOrderId", r.get("shopOrderId"));
		}
		Account.sendCaptcha(s, "order/" + p.get("id"), tel);
		return Json.ok(Store.str(p, "id"), null);
	}

	private static Object onlineCaptcha(Store s, Req r) {
		Map<String, Object> p = order(s, r.get("orderId"));
		if (p == null || !"1".equals(p.get("status"))) return Json.fail("订单不存在或已支付");
		Account.sendCaptcha(s, "order/" + p.get("id"), Store.str(p, "tel"));
		return Json.ok("验证码已发送", null);
	}

	private static Object onlineAuthPay(Store s, Req r) {
		Map<String, Object> p = order(s, r.get("orderId"));
		if (p == null || !"1".equals(p.get("status"))) return Json.fail("订单不存在或已支付");
		if (r.get("verifyCode").isEmpty() || !Account.checkCaptcha(s, "order/" + p.get("id"), r.get("verifyCode"))) {
			return Json.fail("验证码错误");
		}
		String err = debit(s, Store.str(p, "cardNo"), null, Long.parseLong(Store.str(p, "amount")));
		if (err != null) {
			synchronized (s) {
				p.put("status", "3");
			}
			return Json.fail(err);
		}
		paid(s, p, "2", "手机支付收款");
		return Json.ok("支付成功", null);
	}

	private static Object applyQuickPay(Store s, Req r) {
		Map<String, Object> m = s.merchants.get(r.get("merchantId"));
		if (m == null || !"4".equals(m.get("merchantStatus"))) return Json.fail("商户未审核通过");
		synchronized (s) {
			if ("1".equals(m.get("isOpenQuickPay"))) return Json.fail("闪付已开通");
			m.put("isOpenQuickPay", "1");
			m.put("openQuickPayDate", Store.isoDate(Store.today(), Store.now()));
		}
		return Json.ok("闪付开通成功", null);
	}

	/** The issuing bank by the card's first digits (a few BINs; others are named plainly). */
	static String issuer(String pan) {
		String[][] bins = { { "622260", "交通银行" }, { "622202", "中国工商银行" }, { "622848", "中国农业银行" },
				{ "621661", "中国银行" }, { "622700", "中国建设银行" }, { "622588", "招商银行" } };
		for (String[] b : bins) if (pan.startsWith(b[0])) return b[1];
		return "银行卡";
	}

	private static Object addCreditCard(Store s, Req r) {
		String no = r.get("merchantId"), acct = r.get("acctNo").replace(" ", "");
		if (!s.merchants.containsKey(no)) return Json.fail("商户不存在");
		if (!acct.matches("\\d{13,19}")) return Json.fail("卡号有误");
		if (r.get("acctName").isEmpty()) return Json.fail("持卡人姓名不能为空");
		if (!r.get("identityId").matches("\\d{15}|\\d{17}[0-9Xx]")) return Json.fail("身份证号有误");
		if (!r.get("tel").replace(" ", "").matches("1\\d{10}")) return Json.fail("手机号有误");
		synchronized (s) {
			if (card(s, no, acct) != null) return Json.fail("该卡已认证");
			s.creditCards.add(Store.rec("id", "C" + s.nextId(), "merchantId", no, "acctNo", acct,
					"acctName", r.get("acctName"), "identityId", r.get("identityId"), "tel", r.get("tel").replace(" ", ""),
					"bankName", issuer(acct), "cardType", "信用卡"));
		}
		return Json.ok("认证成功", null);
	}

	private static Map<String, Object> card(Store s, String merchantNo, String acctNo) {
		synchronized (s) {
			for (Map<String, Object> c : s.creditCards) {
				if (c.get("merchantId").equals(merchantNo) && c.get("acctNo").equals(acctNo)) return c;
			}
		}
		return null;
	}

	private static Object getCreditCardList(Store s, Req r) {
		if (!s.merchants.containsKey(r.get("merchantId"))) return Json.fail("商户不存在");
		List<Object> list = new ArrayList<Object>();
		synchronized (s) {
			for (Map<String, Object> c : s.creditCards) {
				if (c.get("merchantId").equals(r.get("merchantId"))) {
					list.add(Json.map("id", c.get("id"), "bankName", c.get("bankName"), "acctNo", c.get("acctNo"),
							"cardType", c.get("cardType"), "acctName", c.get("acctName"), "tel", c.get("tel")));
				}
			}
		}
		return Json.page(r.params, list);
	}

	private static Object delCreditCard(Store s, Req r) {
		synchronized (s) {
			for (Map<String, Object> c : s.creditCards) {
				if (c.get("id").equals(r.get("id")) && c.get("merchantId").equals(r.get("merchantId"))) {
					s.creditCards.remove(c);
					return Json.ok("删除成功", null);
				}
			}
		}
		return Json.fail("卡不存在");
	}

	/** The PIN in a clear ISO 9564 format 0 block (hex) for this card. */
	static String pin(String blockHex, String pan) {
		if (!blockHex.matches("[0-9A-Fa-f]{16}") || pan.length() < 13) return "";
		String p = pan.substring(0, pan.length() - 1);
		p = "0000" + p.substring(p.length() - 12);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(Integer.toHexString(Character.digit(blockHex.charAt(i), 16) ^ Character.digit(p.charAt(i), 16)).toUpperCase());
		}
		int len = Json.num(sb.substring(0, 2), -1);
		return len < 4 || len > 12 ? "" : sb.substring(2, 2 + len);
	}

	private static Object quickAuthPay(Store s, Req r) {
		String no = r.get("merchantId"), acct = r.get("acctNo");
		Map<String, Object> m = s.merchants.get(no);
		if (m == null || !"1".equals(m.get("isOpenQuickPay"))) return Json.fail("未开通闪付");
		if (card(s, no, acct) == null) return Json.fail("该卡未认证");
		if (!r.get("track2").isEmpty() && !r.get("track2").startsWith(acct + "=") && !r.get("track2").startsWith(acct + "D")) {
			return Json.fail("磁道信息有误");
		}
		long amt = Json.num(r.get("amount"), -1);
		if (amt <= 0) return Json.fail("金额有误");
		String err = debit(s, acct, pin(r.get("pinBlock"), acct), amt);
		if (err != null) return Json.fail(err);
		Map<String, Object> p = newOrder(s, "QP", "3", no, amt);
		synchronized (s) {
			p.put("cardNo", acct);
			p.put("refNo", p.get("id"));
		}
		paid(s, p, "3", "闪付收款");
		return Json.ok("收款成功", p.get("id"));
	}

	private static Object weixinPay(Store s, Req r) {
		if (!s.merchants.containsKey(r.get("merchantId"))) return Json.fail("商户不存在");
		long amt = Store.cents(r.get("amount"));
		if (amt <= 0) return Json.fail("金额有误");
		Map<String, Object> p = newOrder(s, "WX", "2", r.get("merchantId"), amt);
		return Json.ok("下单成功", Json.map("orderId", p.get("id"), "amount", Store.yuan(amt),
				"codeUrl", r.base + "/posp/weixin?cmd=payNotify&orderId=" + p.get("id")));
	}

	private static Object queryPayStatus(Store s, Req r) {
		Map<String, Object> p = order(s, r.get("orderId"));
		if (p == null) return Json.fail("订单不存在");
		boolean done = "3".equals(p.get("status"));
		return Json.ok(done ? "支付成功" : "等待支付", Json.map("orderId", p.get("id"), "status", p.get("status"),
				"amount", Store.yuan(Long.parseLong(Store.str(p, "amount"))), "refNo", Store.str(p, "refNo")));
	}

	private static Object payNotify(Store s, Req r) {
		Map<String, Object> p = order(s, r.get("orderId"));
		if (p == null || !"2".equals(p.get("chType"))) return Json.fail("订单不存在");
		synchronized (s) {
			if (!"1".equals(p.get("status"))) return Json.fail("订单已处理");
			paid(s, p, "3", "微信支付收款");
		}
		return Json.ok("支付成功", null);
	}
}
