/*
 * Robolectric tests of the merchant's money screens: wallet balances, the online, bonus and
 * integral histories, withdrawal, the transaction history with its voucher, the home screen's
 * merchant state, and loading when the server fails. Each test first seeds records into the
 * StubServer's store, then logs in, then opens screens and drives them with JobTest's helpers
 * through clicks, typing and the filter popup. Seeding comes before opening because the screens
 * load their data as they open. Checks look both at the text the screens draw and at what the
 * store holds afterwards, such as the booked withdrawal and the fund pool.
 */
package com.zalraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.zalraria.StartApp;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.BonusDetailActivity;
import com.zalraria.ui.IntegralDetailActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.OrderActivity;
import com.zalraria.ui.TransDetailActivity;
import com.zalraria.ui.TransInfoActivity;
import com.zalraria.ui.WalletActivity;
import com.zalraria.ui.WalletDetailActivity;
import com.zalraria.ui.WithdrawActivity;
import com.zalraria.ui.WithdrawInfoActivity;
import com.zalraria.ui.WithdrawOptionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import stubserver.Store;
import stubserver.StubServer;

public class MoneyJobsTest extends JobTest {

	/**
	 * Merchant number under which records are seeded here. The store already holds a merchant with
	 * this number, since homeShowsMerchantStateAndOpensCards edits it, and the tests expect the
	 * logged-in user's screens to show its records.
	 */
	static final String MERCHANT = "M000000000001";

	/** A card payment as the ISO host (PospHost) records it: status "1" done, "2" voided. */
	private void cardPayment(String amount, String status) {
		// Each call adds one record and numbers it from the list's size before the add. With three
		// records already stored, traceNo becomes 000005, appFlowNo F3 and refNo ends in 3, so
		// calls in a row never share these values. Amounts are strings in cents, so "12345" is
		// shown as 123.45元.
		server.store.trans.add(Store.rec("id", String.valueOf(server.store.nextId()), "serialNo", "SN001122334455",
				"merchantNo", MERCHANT, "merchantName", "Test Merchant", "terminalId", "T0000001", "transType", "consume",
				"status", status, "chType", "0", "batchNo", "000001", "traceNo", String.format("%06d", server.store.trans.size() + 2),
				"refNo", Store.now() + "00000" + server.store.trans.size(), "appFlowNo", "F" + server.store.trans.size(),
				"amount", amount, "cardNo", "6222600110012345678", "date", Store.today(), "time", Store.now(), "sign", false));
	}

	/** The texts of every row of a list, as its adapter draws them. */
	private String rows(Activity activity, int listId) {
		// Each row is built from the adapter with no recycled view, so rows the list has not laid
		// out are read too. The texts of all rows are joined into one string, which suits only
		// contains checks.
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			StartApp.collectTexts(adapter.getView(i, null, list), texts);
		}
		return texts.toString();
	}

	/** Picks a type in the open filter popup and confirms it. */
	private void filter(Activity activity, String type) throws InterruptedException {
		// The filter popup is the latest popup the application has shown, so this must follow the
		// click that opens it. The type is the tag of a radio button, and settle lets the reload
		// that the confirm starts finish before any rows are read.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		content.findViewById(R.id.radio_group_type).findViewWithTag(type).performClick();
		content.findViewById(R.id.btn_filter_ok).performClick();
		settle();
	}

	@Test
	public void walletShowsItsBalances() throws Exception {
		// Amounts are in cents: 12345 is the 123.45元 and the 5000-cent entries match the 50.00元
		// asserted below. The 10.00元 and 100e币 are not seeded by this test.
		cardPayment("12345", "1");
		cardPayment("5000", "2");
		server.store.move(MERCHANT, "online", 5000L, "手机支付收款", "");
		login();
		String shown = texts(open(WalletActivity.class, null));
		assertTrue(shown, shown.contains("123.45元"));
		assertTrue(shown, shown.contains("50.00元"));
		assertTrue(shown, shown.contains("10.00元"));
		assertTrue(shown, shown.contains("100e币"));
	}

	@Test
	public void onlineStatementFiltersExpenses() throws Exception {
		server.store.move(MERCHANT, "online", 5000L, "手机支付收款", "");
		// Movements are signed cents: -2000 is drawn as -20.00元, and the 7000 record below as
		// +70.00元.
		server.store.move(MERCHANT, "online", -2000L, "提现", "");
		// an entry with no creation date still shows its amount
		server.store.wallet.add(Store.rec("merchantNo", MERCHANT, "account", "online", "amount", 7000L, "remarks", "退款", "date", "", "time", ""));
		login();
		WalletActivity wallet = open(WalletActivity.class, null);
		click(wallet, R.id.text_online_balance);
		Activity detail = openNext();
		assertTrue(detail instanceof WalletDetailActivity);
		String all = rows(detail, R.id.listview);
		assertTrue(all, all.contains("手机支付收款") && all.contains("+50.00元") && all.contains("-20.00元") && all.contains("+70.00元"));
		click(detail, R.id.btn_right);
		// Tag 2 keeps only the outgoing movement: the -2000 withdrawal stays and the +5000 income
		// drops out.
		filter(detail, "2");
		String expenses = rows(detail, R.id.listview);
		assertTrue(expenses, expenses.contains("提现") && !expenses.contains("手机支付收款"));
	}

	@Test
	public void bonusAndIntegralHistories() throws Exception {
		// Bonus movements are counted in e币, not cents, so +40 shows as +40e币. The registration
		// rows checked below are not seeded here.
		server.store.move(MERCHANT, "bonus", -30L, "商城兑换", "");
		server.store.wallet.add(Store.rec("merchantNo", MERCHANT, "account", "bonus", "amount", 40L, "remarks", "活动奖励", "date", "", "time", ""));
		login();
		WalletActivity wallet = open(WalletActivity.class, null);
		click(wallet, R.id.layout_bonus);
		Activity bonus = openNext();
		assertTrue(bonus instanceof BonusDetailActivity);
		String shown = rows(bonus, R.id.listview);
		assertTrue(shown, shown.contains("注册赠送e币") && shown.contains("商城兑换") && shown.contains("+40e币"));
		// The wallet screen opened above is still live, so its integral entry is clicked directly,
		// without first leaving the bonus history.
		click(wallet, R.id.layout_integral);
		Activity integral = openNext();
		assertTrue(integral instanceof IntegralDetailActivity);
		shown = rows(integral, R.id.listview);
		assertTrue(shown, shown.contains("注册红包") && shown.contains("10.00元"));
	}

	@Test
	public void withdrawsFromThePosBalance() throws Exception {
		// 20000 cents on a card and 5000 online give the 200.0元 and 50.0元 shown below. The fund
		// pool is read first so that its later drop of 15000 can be checked.
		cardPayment("20000", "1");
		server.store.move(MERCHANT, "online", 5000L, "手机支付收款", "");
		long pool = server.store.fundPool;
		login();
		WalletActivity wallet = open(WalletActivity.class, null);
		click(wallet, R.id.layout_online_withdraw);
		WithdrawActivity withdraw = (WithdrawActivity) openNext();
		assertTrue(texts(withdraw), texts(withdraw).contains("50.0元"));
		click(withdraw, R.id.text_balance);
		// The balance text starts the option screen for a result with request code 4353, and the
		// test builds that screen from the same intent.
		ShadowActivity.IntentForResult option = shadowOf(withdraw).getNextStartedActivityForResult();
		assertEquals(4353, option.requestCode);
		WithdrawOptionActivity options = open(WithdrawOptionActivity.class, option.intent);
		assertTrue(texts(options), texts(options).contains("200.0元"));
		// Choosing the POS balance closes the option screen, and the withdraw screen must then
		// show the 200.0元 POS balance instead of the online 50.0元.
		click(options, R.id.layout_pos_withdraw);
		assertTrue(options.isFinishing());
		assertTrue(texts(withdraw), texts(withdraw).contains("200.0元"));
		// Withdrawing 150 yuan becomes -15000 cents on the newest wallet movement, booked on the
		// pos account. The fund pool falls by the same 15000.
		type(withdraw, R.id.edit_withdraw_amt, "150");
		click(withdraw, R.id.btn_withdraw);
		confirm();
		Activity result = openNext();
		assertTrue(result instanceof WithdrawInfoActivity);
		String shown = texts(result);
		assertTrue(shown, shown.contains("提现成功") && shown.contains("-150.0"));
		Map<String, Object> moved = server.store.wallet.get(server.store.wallet.size() - 1);
		assertEquals("pos", moved.get("account"));
		assertEquals(-15000L, moved.get("amount"));
		assertEquals(pool - 15000L, server.store.fundPool);
	}

	@Test
	public void withdrawOverTheBalanceIsRefused() throws Exception {
		// Only 5000 cents, which is 50 yuan, are seeded, so a request for 80 must be refused.
		server.store.move(MERCHANT, "online", 5000L, "手机支付收款", "");
		int movements = server.store.wallet.size();
		login();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class).putExtra("withdrawType", 0);
		WithdrawActivity withdraw = open(WithdrawActivity.class, intent);
		type(withdraw, R.id.edit_withdraw_amt, "80");
		click(withdraw, R.id.btn_withdraw);
		assertEquals("提现金额不能大于可提金额", ShadowToast.getTextOfLatestToast());
		assertFalse(withdraw.isFinishing());
		// The unchanged movement count shows that no withdrawal was booked for the refused amount.
		assertEquals(movements, server.store.wallet.size());
	}

	@Test
	public void transactionHistoryDetailAndVoucher() throws Exception {
		cardPayment("12345", "1");
		cardPayment("5000", "2");
		// A pay order with chType 1 joins the two chType 0 card payments, giving the three records
		// counted below.
		server.store.payOrders.add(Store.rec("id", "P1", "chType", "1", "status", "2", "merchantNo", MERCHANT,
				"amount", "3000", "cardNo", "6222600110012345678", "refNo", "R1", "date", Store.today(), "time", "000001"));
		login();
		TransDetailActivity list = open(TransDetailActivity.class, null);
		assertTrue(texts(list), texts(list).contains("交易笔数:3笔"));
		click(list, R.id.btn_right);
		// Filter tag 1 keeps the two card payments, the voided one included: 12345 + 5000 = 17345
		// cents gives the asserted 173.45元. Neither 12345 + 3000 nor 5000 + 3000 would match.
		filter(list, "1");
		String shown = texts(list);
		assertTrue(shown, shown.contains("交易笔数:2笔") && shown.contains("交易金额:173.45元"));
		AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.listview);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		TransInfoActivity info = (TransInfoActivity) openNext();
		shown = texts(info);
		assertTrue(shown, shown.contains("POS支付") && shown.contains("支付成功") && shown.contains("Test Merchant"));
		click(info, R.id.btn_order);
		OrderActivity voucher = (OrderActivity) openNext();
		// The voucher intent carries chType 0, the channel the card payments were stored with.
		assertEquals("0", voucher.getIntent().getStringExtra("chType"));
		assertTrue(texts(voucher), texts(voucher).contains("立即提现"));
		assertEquals(View.GONE, voucher.findViewById(R.id.rl_tip).getVisibility());
	}

	@Test
	public void homeShowsMerchantStateAndOpensCards() throws Exception {
		// Status 0 puts the under-review suffix after the name and makes the wallet card answer
		// with an alert instead of opening.
		server.store.merchants.get(MERCHANT).put("merchantStatus", "0");
		login();
		MainActivity main = open(MainActivity.class, null);
		String shown = texts(main);
		assertTrue(shown, shown.contains("Test Merchant（审核中）") && shown.contains("我的钱包"));
		AdapterView<?> cards = (AdapterView<?>) main.findViewById(R.id.grid_cards);
		// Card position 2 is the wallet card. settle lets the click's work finish before the
		// latest dialog is read.
		cards.performItemClick(cards.getAdapter().getView(2, null, cards), 2, 2);
		settle();
		assertEquals("商户正在审核中", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Only the store changes here, so the second click must read the merchant state again for
		// the wallet to open and the suffix to go.
		server.store.approve(MERCHANT);
		cards.performItemClick(cards.getAdapter().getView(2, null, cards), 2, 2);
		settle();
		assertEquals(WalletActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(texts(main), texts(main).contains("Test Merchant") && !texts(main).contains("审核中"));
	}

	@Test
	public void screensEndTheirLoadingWhenTheServerIsDown() throws Exception {
		login();
		// The server is stopped after login, so every screen below fails its first load, and each
		// check is that its loading indicator ends anyway.
		server.stop();
		open(WalletActivity.class, null);
		// Every dialog shown so far is checked, not only the latest, so no progress dialog may be
		// left showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
		WithdrawOptionActivity options = open(WithdrawOptionActivity.class, null);
		assertEquals(View.GONE, options.findViewById(R.id.progress_pos).getVisibility());
		for (Class<? extends Activity> list : Arrays.asList(TransDetailActivity.class, WalletDetailActivity.class,
				BonusDetailActivity.class, IntegralDetailActivity.class)) {
			assertEquals(list.getSimpleName(), View.GONE, open(list, null).findViewById(R.id.layout_load_info).getVisibility());
		}
	}

	@Test
	public void historyPageThatFailedToLoadIsAskedForAgain() throws Exception {
		// 25 records fill a 20-row first page and leave 5 for a second page, which only a pull-up
		// asks for.
		for (int i = 0; i < 25; i++) {
			cardPayment("100", "1");
		}
		login();
		TransDetailActivity list = open(TransDetailActivity.class, null);
		AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.listview);
		assertEquals(20, rows.getAdapter().getCount());
		server.stop();
		// With the server down, the page request fails. Waiting until the load footer hides makes
		// sure that failure was handled before the retry.
		pullUp(list, rows);
		waitFor(() -> list.findViewById(R.id.layout_load_info).getVisibility() == View.GONE, 10);
		settle();
		// A fresh server starts with its own store, so the records are copied in for it to answer
		// the same page. finally stops it even when the wait times out.
		StubServer again = StubServer.start();
		try {
			again.store.trans.addAll(server.store.trans);
			pullUp(list, rows);
			// Reaching 25 rows shows the failed page was asked for again rather than skipped.
			waitFor(() -> rows.getAdapter().getCount() == 25, 10);
		} finally {
			again.stop();
		}
	}
}
