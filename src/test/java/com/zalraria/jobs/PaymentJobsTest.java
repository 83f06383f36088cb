/*
 * Robolectric tests of paying through the app: online card payment with an SMS code over two
 * steps, quick pay with its card list, and payment through WeiXinPayActivity from the calculator.
 * Each test logs in, then drives the screens as a buyer would with the helpers at the end of the
 * class, which type card details, pass the SMS step, add cards and key amounts on the calculator.
 * Where the app talks to the StubServer in the background, waitFor polls the store or the screen
 * until the expected state appears. Results are checked in the store's pay orders and card
 * balances, where amounts are cents as strings, such as 1200 for 12 yuan.
 */
package com.zalraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalraria.model.CardInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;
import com.zalraria.ui.CalculatorActivity;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.OnlinePayStep1Activity;
import com.zalraria.ui.OnlinePayStep2Activity;
import com.zalraria.ui.QuickPayAddCreditActivity;
import com.zalraria.ui.QuickPayCreditListActivity;
import com.zalraria.ui.QuickPayInputAmtActivity;
import com.zalraria.ui.QuickPayOpenActivity;
import com.zalraria.ui.WeiXinPayActivity;
import com.zalraria.utils.HttpUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Jobs 27-29: online pay by card with an SMS code, quick pay, WeChat pay from the calculator. */
public class PaymentJobsTest extends JobTest {

	/**
	 * Card number typed on the online form and added for quick pay. The balance checks assume the
	 * store keeps 1000000 cents under this key at the start.
	 */
	static final String PAN = "6222600110012345678";

	@Test
	public void paysOnlineWithSmsCodeKeepingAndReusingCard() throws Exception {
		login();
		// The amount goes in as yuan text: 12.00 becomes an order of 1200 cents, which is taken
		// from the card's balance.
		OnlinePayStep1Activity step1 = onlineStep1("12.00");
		typeCard(step1);
		smsStep(step1);
		// This first payment is followed by a confirm; the second payment below is not.
		confirm();
		assertNotNull(awaitStarted(ElectronicSignatureActivity.class));
		Map<String, Object> first = server.store.payOrders.get(0);
		assertEquals("2", first.get("status"));
		assertEquals(1000000L - 1200L, server.store.cards.get(PAN).get("balance"));
		// Finding the card on the device is what lets the next payment pick it from the list.
		assertNotNull(CardInfo.findByCardNo(PAN));

		// the kept card is picked from the list for the next payment
		step1 = onlineStep1("5.00");
		assertEquals(View.VISIBLE, step1.findViewById(R.id.img_get_card_list).getVisibility());
		click(step1, R.id.img_get_card_list);
		ListView cards = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		// Row 0 of the list dialog is the card kept above.
		cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
		settle();
		smsStep(step1);
		assertNotNull(awaitStarted(ElectronicSignatureActivity.class));
		Map<String, Object> second = server.store.payOrders.get(1);
		assertEquals(PAN, second.get("cardNo"));
		// 5.00 yuan is stored as 500 cents.
		assertEquals("500", second.get("amount"));
		assertEquals("2", second.get("status"));
	}

	@Test
	public void refusesEmptySmsCode() throws Exception {
		login();
		OnlinePayStep1Activity step1 = onlineStep1("12.00");
		typeCard(step1);
		click(step1, R.id.btn_next);
		OnlinePayStep2Activity step2 = open(OnlinePayStep2Activity.class, awaitStarted(OnlinePayStep2Activity.class));
		// Next with an empty code is refused on the device, and the order made on step 1 stays at
		// status 1, the state smsStep waits to leave.
		click(step2, R.id.btn_next);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		assertEquals("1", server.store.payOrders.get(0).get("status"));
	}

	@Test
	public void opensQuickPayAddsListsDeletesCardsAndPays() throws Exception {
		login();
		QuickPayOpenActivity open = open(QuickPayOpenActivity.class, null);
		click(open, R.id.btn_open);
		// Opening quick pay sets the merchant's isOpenQuickPay flag to 1 in the store.
		waitFor(() -> texts(open).contains("闪付开通成功"), 20);
		assertEquals("1", server.store.merchants.get("M000000000001").get("isOpenQuickPay"));

		QuickPayCreditListActivity list = open(QuickPayCreditListActivity.class, null);
		assertEquals(View.VISIBLE, list.findViewById(R.id.layout_no_data).getVisibility());
		addCard(list, PAN);
		addCard(list, "6222020200112345678");
		ListView listView = list.findViewById(R.id.listview);
		waitFor(() -> listView.getAdapter().getCount() == 2, 20);
		assertTrue(texts(list), texts(list).contains("交通银行"));

		// swipe menu of the second card: delete
		ViewGroup row = (ViewGroup) listView.getAdapter().getView(1, null, listView);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		confirm();
		waitFor(() -> server.store.creditCards.size() == 1 && listView.getAdapter().getCount() == 1, 20);

		// ten minutes after opening, pay with the first card
		App.getInstance().getUserInfo().setOpenQuickPayDate(new Date(System.currentTimeMillis() - 11 * 60 * 1000));
		audioReader("swipe");
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		QuickPayInputAmtActivity amt = open(QuickPayInputAmtActivity.class, nextStarted());
		assertTrue(texts(amt), texts(amt).contains("尾号5678"));
		// A lone dot has no amount and is refused. Typing 12 afterwards must replace it, since the
		// order's 1200 cents means 12 yuan, not .12.
		type(amt, R.id.edit_amount, ".");
		click(amt, R.id.btn_next);
		assertEquals("请输入交易金额", ShadowToast.getTextOfLatestToast());
		type(amt, R.id.edit_amount, "12");
		click(amt, R.id.btn_next);
		enterPin("123456");
		assertNotNull(awaitStarted(ElectronicSignatureActivity.class));
		Map<String, Object> paid = server.store.payOrders.get(0);
		assertEquals("1200", paid.get("amount"));
		// Quick pay ends at status 3, where online pay ends at 2. The 1200 cents come off the
		// first card, whose number is PAN.
		assertEquals("3", paid.get("status"));
		assertEquals(1000000L - 1200L, server.store.cards.get(PAN).get("balance"));

		// quick pay from the calculator: the swiped card pays
		CalculatorActivity calc = open(CalculatorActivity.class, null);
		// From the calculator, the card comes from the audio reader set to swipe above, not from a
		// list. 5 yuan gives 500 cents on the second order.
		choosePayType(calc, R.id.text_pay_type_quick);
		keyIn(calc, "5");
		click(calc, R.id.ll_amount_ctl);
		enterPin("123456");
		assertNotNull(awaitStarted(ElectronicSignatureActivity.class));
		assertEquals("500", server.store.payOrders.get(1).get("amount"));
		assertEquals("3", server.store.payOrders.get(1).get("status"));
	}

	@Test
	public void paysByWeChatFromCalculator() throws Exception {
		login();
		CalculatorActivity calc = open(CalculatorActivity.class, null);
		choosePayType(calc, R.id.text_pay_type_weixin);
		keyIn(calc, "20");
		click(calc, R.id.ll_amount_ctl);
		WeiXinPayActivity pay = open(WeiXinPayActivity.class, awaitStarted(WeiXinPayActivity.class));
		// The order map is read once but checked again at the end, so the store must update this
		// same map in place.
		Map<String, Object> order = server.store.payOrders.get(0);
		String codeUrl = ((android.widget.TextView) pay.findViewById(R.id.text_weixin_code_url)).getText().toString();
		assertTrue(texts(pay), texts(pay).contains("¥ 20") && codeUrl.contains(Store.str(order, "id")));

		// WeChat's own service reports the payment to the address the code carries
		assertTrue(HttpUtils.httpPost(codeUrl, new HashMap<String, String>()).contains("支付成功"));
		click(pay, R.id.btn_weixin_query);
		waitFor(() -> texts(pay).contains("支付成功"), 20);
		assertEquals("3", order.get("status"));
		// 20 yuan on the keypad is 2000 cents.
		assertEquals("2000", order.get("amount"));
	}

	@Test
	public void refusesWeChatAmountAboveLimit() throws Exception {
		login();
		CalculatorActivity calc = open(CalculatorActivity.class, null);
		choosePayType(calc, R.id.text_pay_type_weixin);
		// 6000 is above the 5000.0 limit named in the message, so the alert shows and no order is
		// created.
		keyIn(calc, "6000");
		click(calc, R.id.ll_amount_ctl);
		assertEquals("单笔交易金额不能大于5000.0元", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, server.store.payOrders.size());
	}

	@Test
	public void onlinePayStepsCloseWhenNotLoggedIn() throws Exception {
		// Without login, both steps finish as soon as they are opened.
		assertTrue(open(OnlinePayStep1Activity.class, null).isFinishing());
		assertTrue(open(OnlinePayStep2Activity.class, null).isFinishing());
	}

	// ---- the user's part

	/** The test card's details, as the buyer types them on step 1. */
	void typeCard(OnlinePayStep1Activity step1) {
		type(step1, R.id.et_card_no, PAN);
		type(step1, R.id.et_expire_month, "12");
		type(step1, R.id.et_expire_year, "2029");
		type(step1, R.id.et_cvn2, "123");
		type(step1, R.id.et_acc_name, "张三");
		type(step1, R.id.et_identity_no, "110101199001011234");
		type(step1, R.id.et_tel, "13800000001");
	}

	OnlinePayStep1Activity onlineStep1(String amount) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlinePayStep1Activity.class);
		intent.putExtra(OnlinePayStep1Activity.KEY_PAY_AMOUNT, amount);
		return open(OnlinePayStep1Activity.class, intent);
	}

	/** Next on step 1, then the SMS code the stand-in sent for the order on step 2. */
	void smsStep(OnlinePayStep1Activity step1) throws Exception {
		click(step1, R.id.btn_next);
		OnlinePayStep2Activity step2 = open(OnlinePayStep2Activity.class, awaitStarted(OnlinePayStep2Activity.class));
		// The order id comes from the app's online pay info, which step 1 filled. The SMS code is
		// looked up in the store under order/ plus that id.
		String orderId = App.getInstance().getOnlinePayInfo().getOrderId();
		type(step2, R.id.edit_captcha, server.store.captchas.get("order/" + orderId));
		click(step2, R.id.btn_next);
		// Status 1 is the order before the code is checked, so waiting until the newest order
		// leaves it covers both success and failure.
		waitFor(() -> !"1".equals(server.store.payOrders.get(server.store.payOrders.size() - 1).get("status")), 20);
		settle();
	}

	void addCard(QuickPayCreditListActivity list, String pan) throws Exception {
		click(list, R.id.btn_add);
		// awaitStarted returns the intent the list started. It is used both to build the add
		// screen and to hand RESULT_OK back below.
		Intent request = awaitStarted(QuickPayAddCreditActivity.class);
		QuickPayAddCreditActivity add = open(QuickPayAddCreditActivity.class, request);
		type(add, R.id.edit_card_no, pan);
		type(add, R.id.edit_acct_name, "张三");
		type(add, R.id.edit_identity_id, "110101199001011234");
		type(add, R.id.edit_tel, "13800000001");
		click(add, R.id.btn_next);
		waitFor(add::isFinishing, 20);
		// The result is delivered by hand because the add screen was built on its own and its
		// finish does not reach the list. settle lets the list reload.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		settle();
	}

	void choosePayType(CalculatorActivity calc, int item) throws Exception {
		click(calc, R.id.btn_pay);
		// The pay type menu is the application's latest popup window.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(item).performClick();
		settle();
	}

	void keyIn(CalculatorActivity calc, String amount) throws Exception {
		for (char c : amount.toCharArray()) {
			// Each character maps to the key view named num plus that character, so "20" clicks
			// num2 and then num0.
			click(calc, calc.getResources().getIdentifier("num" + c, "id", calc.getPackageName()));
		}
	}
}
