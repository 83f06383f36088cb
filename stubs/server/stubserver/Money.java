/*
 * Works out wallet, POS and transaction answers from the Store's recorded card transactions,
 * payment orders and wallet movements, holding the Store's lock while it reads or changes them.
 * The POS balance is the "pos" wallet movements plus each "consume" transaction with status "1". A
 * withdrawal writes a negative movement, and a POS withdrawal also draws down the shared fund
 * pool. Statements and transaction lists keep rows from a window counted back from today, put the
 * newest first and are paged by Json.page. The voucher is a PNG drawn with Java2D from the found
 * transaction or payment, with the uploaded signature image placed under the text when one can be
 * read.
 */
package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: money cmds (wallet balances and statements, POS balance, withdrawal, fund pool) and the
 * transaction cmds (history, void list, last transaction, signature upload, voucher image), all computed
 * from the recorded transactions, payments and wallet movements.
 */
public class Money {

	static Object handle(Store s, Req r, String cmd) throws IOException {
		switch (cmd) {
		case "getWallet": return getWallet(s, r);
		case "queryMerchantAmount": return known(s, r.get("merchantId")) ? Json.ok(Store.yuan(posBalance(s, r.get("merchantId"))), null) : Json.fail("商户不存在");
		case "getWalletOlDetailList": return details(s, r, "online", "amount");
		case "getWalletBonusDetailList": return details(s, r, "bonus", "bonus");
		case "getIntegralDetailList": return details(s, r, "integral", "integral");
		case "withdraw": return withdraw(s, r);
		case "checkFundPool": return checkFundPool(s, r);
		case "getTransDetail": return getTransDetail(s, r);
		case "getRevoke": return getRevoke(s, r);
		case "getLastTransDetail": return getLastTransDetail(s, r);
		case "signature": return signature(s, r);
		case "getVoucher": return getVoucher(s, r);
		default: return null;
		}
	}

	private static boolean known(Store s, String merchantNo) {
		return s.merchants.containsKey(merchantNo);
	}

	/** Card payments done (not voided) plus the POS account's movements (withdrawals). */
	static long posBalance(Store s, String no) {
		long sum = s.balance(no, "pos");
		synchronized (s) {
			for (Map<String, Object> t : s.trans) {
				if (no.equals(t.get("merchantNo")) && "consume".equals(t.get("transType")) && "1".equals(Store.str(t, "status"))) {
					sum += Long.parseLong(Store.str(t, "amount"));
				}
			}
		}
		return sum;
	}

	private static Object getWallet(Store s, Req r) {
		String no = r.get("merchantId");
		if (!known(s, no)) return Json.fail("商户不存在");
		return Json.ok("", Json.map("balance", String.valueOf(posBalance(s, no)),
				"onlineBalance", String.valueOf(s.balance(no, "online")), "integral", String.valueOf(s.balance(no, "integral")),
				"bonus", String.valueOf(s.balance(no, "bonus")), "interest", "0"));
	}

	/** timeType "0" today, "1" the last 7 days, "2" the last 30 days, anything else all. */
	static boolean inTime(Object date, String timeType) {
		int days = timeType.equals("0") ? 0 : timeType.equals("1") ? 6 : timeType.equals("2") ? 29 : -1;
		if (days < 0) return true;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return String.valueOf(date).compareTo(new SimpleDateFormat("yyyyMMdd").format(c.getTime())) >= 0;
	}

	/** A statement of one wallet account, newest first; detailType "1" income only, "2" expense only. */
	private static Object details(Store s, Req r, String account, String field) {
		String no = r.get("merchantId"), type = r.get("detailType"), time = r.get("timeType");
		List<Object> list = new ArrayList<Object>();
		synchronized (s) {
			for (Map<String, Object> w : s.wallet) {
				if (!w.get("merchantNo").equals(no) || !w.get("account").equals(account) || !inTime(w.get("date"), time)) continue;
				long amt = (Long) w.get("amount");
				if (type.equals("1") && amt < 0 || type.equals("2") && amt >= 0) continue;
				list.add(0, Json.map("remarks", w.get("remarks"), "createDate", Store.isoDate(w.get("date"), w.get("time")),
						"detailType", amt >= 0 ? "0" : "1", field, String.valueOf(Math.abs(amt))));
			}
		}
		return Json.page(r.params, list);
	}

	private static Object withdraw(Store s, Req r) {
		String no = r.get("merchantId");
		if (!known(s, no)) return Json.fail("商户不存在");
		long amt = Store.cents(r.get("amount"));
		if (amt <= 0) return Json.fail("提现金额有误");
		String account = r.get("type").equals("0") ? "online" : "pos";
		synchronized (s) {
			// the app sends no pay password, only the user's phone: it must be the merchant's
			if (!r.get("tel").equals(Store.str(s.merchants.get(no), "tel"))) return Json.fail("用户与商户不符");
			long balance = account.equals("online") ? s.balance(no, "online") : posBalance(s, no);
			if (amt > balance) return Json.fail("可提现余额不足");
			if (account.equals("pos")) {
				if (amt > s.fundPool) return Json.fail("D+0资金池不足");
				s.fundPool -= amt;
			}
			String batchNo = Store.today() + String.format("%06d", s.nextId());
			s.move(no, account, -amt, "提现", batchNo);
			return Json.ok(batchNo, null);
		}
	}

	private static Object checkFundPool(Store s, Req r) {
		long amt = Store.cents(r.get("amount"));
		synchronized (s) {
			return amt >= 0 && amt <= s.fundPool ? Json.ok("资金池充足", null) : Json.fail("资金池不足");
		}
	}

	static String mask(String card) {
		return card.length() < 10 ? card : card.substring(0, 6) + "******" + card.substring(card.length() - 4);
	}

	/** A card transaction as the app's TransDetail reads it. */
	static Map<String, Object> transItem(Store s, Map<String, Object> t) {
		return Json.map("id", t.get("id") != null ? t.get("id") : t.get("appFlowNo"), "appFlowNo", t.get("appFlowNo"), "batchNo", Store.str(t, "batchNo"),
				"cardNo", Store.str(t, "cardNo"), "chType", "0", "merchantId", t.get("merchantNo"),
				"merchantName", Store.str(s.merchants.get(Store.str(t, "merchantNo")), "merchantName"),
				"refNo", Store.str(t, "refNo"), "status", Store.str(t, "status"), "terminalId", Store.str(t, "terminalId"),
				"traceNo", Store.str(t, "traceNo"), "transDate", Store.isoDate(t.get("date"), t.get("time")),
				"txAmt", Store.str(t, "amount"));
	}

	/** An online, WeChat or quick payment as the app's TransDetail reads it. */
	static Map<String, Object> payItem(Store s, Map<String, Object> p) {
		return Json.map("id", p.get("id"), "appFlowNo", p.get("id"), "batchNo", "", "cardNo", Store.str(p, "cardNo"),
				"chType", p.get("chType"), "merchantId", p.get("merchantNo"),
				"merchantName", Store.str(s.merchants.get(Store.str(p, "merchantNo")), "merchantName"),
				"refNo", Store.str(p, "refNo"), "status", p.get("status"), "terminalId", "", "traceNo", "",
				"transDate", Store.isoDate(p.get("date"), p.get("time")), "txAmt", Store.str(p, "amount"));
	}

	static boolean listed(Map<String, Object> t) {
		return "consume".equals(t.get("transType")) && !"0".equals(Store.str(t, "status"));
	}

	/** transType "0" all, "1" POS, "2" online, "3" WeChat, "4" quick pay; newest first. */
	private static Object getTransDetail(Store s, Req r) {
		String no = r.get("merchantNo"), type = r.params.containsKey("transType") ? r.get("transType") : "0";
		String time = r.get("timeType");
		List<Object[]> rows = new ArrayList<Object[]>();
		synchronized (s) {
			if (type.equals("0") || type.equals("1")) {
				for (Map<String, Object> t : s.trans) {
					if (no.equals(t.get("merchantNo")) && listed(t) && inTime(t.get("date"), time)) {
						rows.add(new Object[] { "" + t.get("date") + t.get("time"), transItem(s, t) });
					}
				}
			}
			for (Map<String, Object> p : s.payOrders) {
				String ch = Store.str(p, "chType");
				if (no.equals(p.get("merchantNo")) && (type.equals("0") || type.equals(String.valueOf(Json.num(ch, 0) + 1)))
						&& inTime(p.get("date"), time)) {
					rows.add(new Object[] { "" + p.get("date") + p.get("time"), payItem(s, p) });
				}
			}
		}
		rows.sort((a, b) -> ((String) b[0]).compareTo((String) a[0]));
		List<Object> list = new ArrayList<Object>();
		for (Object[] row : rows) list.add(row[1]);
		return Json.page(r.params, list);
	}

	/** Today's card payments on this reader that may still be voided, newest first, filtered as asked. */
	private static Object getRevoke(Store s, Req r) {
		List<Object> list = new ArrayList<Object>();
		synchronized (s) {
			for (Map<String, Object> t : s.trans) {
				if (!r.get("merchantNo").equals(t.get("merchantNo")) || !"consume".equals(t.get("transType"))
						|| !"1".equals(Store.str(t, "status")) || !Store.today().equals(t.get("date"))) continue;
				if (!r.get("sn").isEmpty() && !r.get("sn").equals(t.get("serialNo"))) continue;
				String date = Store.str(t, "date");
				if (!r.get("beginDate").isEmpty() && date.compareTo(r.get("beginDate")) < 0) continue;
				if (!r.get("endDate").isEmpty() && date.compareTo(r.get("endDate")) > 0) continue;
				if (!r.get("amount").isEmpty() && !r.get("amount").equals(t.get("amount"))) continue;
				if (!r.get("cardNo").isEmpty() && !Store.str(t, "cardNo").endsWith(r.get("cardNo"))) continue;
				if (!r.get("refNo").isEmpty() && !r.get("refNo").equals(t.get("refNo"))) continue;
				list.add(0, transItem(s, t));
			}
		}
		return Json.page(r.params, list);
	}

	private static Object getLastTransDetail(Store s, Req r) {
		String no = r.get("merchantId");
		if (!known(s, no)) return Json.fail("商户不存在");
		synchronized (s) {
			for (int i = s.trans.size() - 1; i >= 0; i--) {
				Map<String, Object> t = s.trans.get(i);
				if (!no.equals(t.get("merchantNo")) || !"consume".equals(t.get("transType")) || !"1".equals(Store.str(t, "status"))) continue;
				String d = Store.isoDate(t.get("date"), t.get("time")).replace('T', ' ');
				return Json.ok("", Json.map("amount", Store.yuan(Long.parseLong(Store.str(t, "amount"))),
						"appFlowNo", t.get("appFlowNo"), "refNo", Store.str(t, "refNo"), "cardNo", Store.str(t, "cardNo"),
						"dateTime", d, "merchantName", Store.str(s.merchants.get(no), "merchantName"),
						"statusText", "交易成功", "sign", Boolean.TRUE.equals(t.get("sign"))));
			}
		}
		return Json.ok("", null);
	}

	/** The card transaction or payment with this id or flow number. */
	static Map<String, Object> find(Store s, String id) {
		synchronized (s) {
			for (Map<String, Object> t : s.trans) {
				if ("consume".equals(t.get("transType")) && (id.equals(Store.str(t, "appFlowNo")) || id.equals(Store.str(t, "id")))) return t;
			}
			for (Map<String, Object> p : s.payOrders) {
				if (id.equals(p.get("id"))) return p;
			}
		}
		return null;
	}

	private static Object signature(Store s, Req r) {
		byte[] pic = r.files.get("pic");
		if (pic == null || pic.length == 0) return Json.fail("签名图片为空");
		Map<String, Object> t = find(s, r.get("appFlowNo"));
		if (t == null) return Json.fail("交易不存在");
		synchronized (s) {
			s.files.put("sign/" + r.get("appFlowNo"), pic);
			t.put("sign", Boolean.TRUE);
		}
		return Json.ok("签名上送成功", null);
	}

	/** The voucher as a PNG (OrderActivity shows it in an ImageView), drawn from the recorded transaction. */
	private static Object getVoucher(Store s, Req r) throws IOException {
		Map<String, Object> t = find(s, r.get("transId"));
		if (t == null) return Json.fail("交易不存在");
		boolean pos = t.containsKey("transType");
		String no = Store.str(t, "merchantNo");
		String ch = pos ? "POS" : Store.str(t, "chType").equals("1") ? "ONLINE" : Store.str(t, "chType").equals("2") ? "WECHAT" : "QUICK PAY";
		String state = pos && "2".equals(Store.str(t, "status")) ? "SALE (VOIDED)" : "SALE";
		String[] lines = { "SALES SLIP - " + ch, "MERCHANT NAME: " + Store.str(s.merchants.get(no), "merchantName"),
				"MERCHANT NO: " + no, "TERMINAL NO: " + Store.str(t, "terminalId"),
				"CARD NO: " + mask(Store.str(t, "cardNo")), "TRANS TYPE: " + state,
				"BATCH NO: " + Store.str(t, "batchNo") + "  TRACE NO: " + Store.str(t, "traceNo"),
				"REF NO: " + Store.str(t, "refNo"), "DATE/TIME: " + Store.isoDate(t.get("date"), t.get("time")).replace('T', ' '),
				"AMOUNT: RMB " + Store.yuan(Long.parseLong(Store.str(t, "amount"))), "CARDHOLDER SIGNATURE:" };
		BufferedImage img = new BufferedImage(480, 440, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 15));
		for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 16, 28 + i * 24);
		byte[] sign = s.files.get("sign/" + Store.str(t, pos ? "appFlowNo" : "id"));
		BufferedImage si = sign == null ? null : ImageIO.read(new ByteArrayInputStream(sign));
		if (si != null) g.drawImage(si, 16, 300, 448, 120, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new StubServer.Raw("image/png", out.toByteArray());
	}
}
