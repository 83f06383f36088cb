/*
 * Robolectric tests of the card reader flows: choosing the reader type, listing and binding
 * readers, loading keys and signing in, card payment, balance query, void, reversal, disconnect,
 * paging of the void list, and the end of background work when a screen or search closes. Each
 * test picks a reader with audioReader or bluetoothReader before a flow starts. For Bluetooth,
 * pickReader makes the search find a device by broadcast and picks it from the list dialog. Flows
 * finish asynchronously, so most checks wait with waitFor for dialog text or app state, then
 * inspect the trans records the store keeps, where amounts are cents as strings.
 */
package com.zalraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalraria.common.AppConfig;
import com.zalraria.device.DeviceType;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.model.HomeCardBean;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;
import com.zalraria.ui.CalculatorActivity;
import com.zalraria.ui.DeviceListActivity;
import com.zalraria.ui.DeviceSelectActivity;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.OrderActivity;
import com.zalraria.ui.OtherActivity;
import com.zalraria.ui.RevokeActivity;
import com.zalraria.ui.TransInfoActivity;
import com.zalraria.ui.dialog.CustomDialog;
import com.zalraria.ui.dialog.TradeProcessDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Jobs 19-26: the reader type, binding, sign-in and keys, card payment, balance, void, reversal, disconnect.
 * The audio reader M60 (Morefun M60A1) takes the swipe and the chip path; the Bluetooth reader P27 is found
 * by a Bluetooth search, made under Robolectric by sending the ACTION_FOUND broadcast the app listens for.
 */
public class PosJobsTest extends JobTest {

	/**
	 * SN is the serial of the reader already bound to the merchant: it is listed before any
	 * binding, and it is the key under which loaded keys are stored. PAN is the test card, whose
	 * balance starts at 1000000 cents, shown as 10000元.
	 */
	static final String PAN = "6222600110012345678", SN = "SN001122334455";

	@Test
	public void choosesReaderType() throws Exception {
		login();
		DeviceSelectActivity select = open(DeviceSelectActivity.class, null);
		chooseType(select, DeviceType.P27);
		click(select, R.id.btn_ok);
		// OK ends the screen with RESULT_OK and stores the type's int value in sys_config. -1 only
		// serves as the default when nothing was stored.
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(DeviceType.P27.getIntValue(), select.getSharedPreferences("sys_config", Context.MODE_PRIVATE).getInt("deviceType", -1));
	}

	@Test
	public void listsSearchesAndBindsReader() throws Exception {
		login();
		DeviceListActivity list = open(DeviceListActivity.class, null);
		assertTrue(texts(list).contains(SN));
		click(list, R.id.img_btn_add);
		Intent request = nextStarted();
		DeviceSelectActivity select = open(DeviceSelectActivity.class, request);
		chooseType(select, DeviceType.P27);
		click(select, R.id.btn_ok);
		// The select screen's result is handed to the list by hand, after which the list's search
		// dialog is awaited.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		pickReader("00:11:22:33:44:77");
		waitFor(() -> dialogText().contains("设备绑定成功"), 30);
		// The stored serial is the address with its colons dropped and SN in front:
		// 00:11:22:33:44:77 gives SN001122334477, as 00:11:22:33:44:55 gives the SN constant.
		Map<String, Object> dev = server.store.devices.get("SN001122334477");
		assertEquals("M000000000001", dev.get("merchantId"));
		// Binding also leaves the reader signed in.
		assertTrue(App.getInstance().getDeviceParams().isSignIn());
	}

	@Test
	public void signsInAndLoadsKeys() throws Exception {
		login();
		audioReader("swipe");
		OtherActivity other = open(OtherActivity.class, null);
		click(other, R.id.btn_main_key);
		waitFor(() -> dialogText().contains("主密钥成功"), 30);
		// Each step is started only once isTransProcessing is false again, so one reader task
		// never overlaps the next.
		click(other, R.id.btn_ic_params);
		waitFor(() -> App.getInstance().getDeviceParams().isIcParamLoaded() && !App.getInstance().isTransProcessing(), 30);
		click(other, R.id.btn_sign_in);
		waitFor(() -> App.getInstance().getDeviceParams().isSignIn() && !App.getInstance().isTransProcessing(), 30);
		assertTrue(App.getInstance().getDeviceParams().isMainKeyLoaded());
		// The keys are stored on the server under the audio reader's serial.
		assertTrue(server.store.posKeys.containsKey(SN));
	}

	@Test
	public void takesCardPayment() throws Exception {
		login();
		audioReader("swipe");
		// 12 yuan becomes 1200 cents, and 998800 is 1000000 - 1200.
		pay("12", "123456");
		ElectronicSignatureActivity sign = open(ElectronicSignatureActivity.class, awaitStarted(ElectronicSignatureActivity.class));
		assertTrue(texts(sign).contains("12.00"));
		sign(sign);
		Intent voucher = awaitStarted(OrderActivity.class);
		assertTrue(voucher.getStringExtra("orderUrl").contains("cmd=getVoucher"));
		open(OrderActivity.class, voucher);
		Map<String, Object> t = last();
		assertEquals("1200", t.get("amount"));
		assertEquals("1", t.get("status"));
		// Status 1 is a done payment, and sign turns true once the signature has been sent.
		assertEquals(Boolean.TRUE, t.get("sign"));
		assertEquals(998800L, server.store.cards.get(PAN).get("balance"));
	}

	@Test
	public void refusesWrongPin() throws Exception {
		login();
		audioReader("swipe");
		// The count taken before paying shows that a refused PIN stores no transaction.
		int before = server.store.trans.size();
		pay("12", "654321");
		// The dialog shows response code 55 for the PIN 654321; 123456 is the PIN the other tests
		// get accepted.
		waitFor(() -> dialogText().contains("收款失败：55 密码错误"), 30);
		assertEquals(before, server.store.trans.size());
	}

	@Test
	public void queriesBalance() throws Exception {
		login();
		bluetoothReader("swipe");
		// card_3 is the balance query card. With the Bluetooth reader it opens the search list
		// that pickReader fills.
		homeCard(R.drawable.card_3);
		pickReader("00:11:22:33:44:55");
		enterPin("123456");
		// The 1000000-cent balance is shown as 10000元.
		waitFor(() -> dialogText().contains("当前账户余额为：10000元"), 30);
	}

	/** Clicks the home screen's card with this picture. */
	void homeCard(int resId) {
		// The grid comes from the main screen the app holds, so one must exist at the call. Cards
		// are matched by picture resource, not by position.
		AdapterView<?> grid = App.getInstance().getMainActivity().findViewById(R.id.grid_cards);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((HomeCardBean) grid.getAdapter().getItem(i)).getResId() == resId) {
				grid.performItemClick(grid.getAdapter().getView(i, null, (ViewGroup) grid), i, i);
			}
		}
	}

	@Test
	public void voidsPayment() throws Exception {
		login();
		audioReader("ic");
		// Seeded as a finished, signed consume on the same reader, so it is the only row the void
		// list offers.
		Map<String, Object> paid = Store.rec("id", String.valueOf(server.store.nextId()), "serialNo", SN,
				"merchantNo", "M000000000001", "terminalId", "T0000001", "transType", "consume", "status", "1",
				"chType", "0", "batchNo", "000001", "traceNo", "000005", "refNo", "120000000005",
				"appFlowNo", "0123456789abcdef0123456789abcdef", "amount", "1200", "cardNo", PAN,
				"date", Store.today(), "time", Store.now(), "sign", true);
		server.store.trans.add(paid);
		homeCard(R.drawable.card_2);
		RevokeActivity revoke = open(RevokeActivity.class, awaitStarted(RevokeActivity.class));
		ListView listView = revoke.findViewById(R.id.listview);
		assertEquals(1, listView.getAdapter().getCount());
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		Intent request = awaitStarted(TransInfoActivity.class);
		TransInfoActivity info = open(TransInfoActivity.class, request);
		assertTrue(texts(info).contains("120000000005"));
		click(info, R.id.btn_revoke);
		// The info screen's result reaches the void list by hand, and the void then runs through
		// PIN, signature and voucher.
		shadowOf(revoke).receiveResult(request, Activity.RESULT_OK, null);
		enterPin("123456");
		sign(open(ElectronicSignatureActivity.class, awaitStarted(ElectronicSignatureActivity.class)));
		awaitStarted(OrderActivity.class);
		// The stored payment turns to status 2 in place, and the void itself is appended as a new
		// record of type revoke.
		assertEquals("2", paid.get("status"));
		assertEquals("revoke", last().get("transType"));
	}

	@Test
	public void reversesPaymentWithLostAnswer() throws Exception {
		login();
		audioReader("swipe");
		// With issuerLate set, the payment's answer is lost, and the test expects the app to
		// reverse the payment.
		server.store.issuerLate = true;
		pay("12", "123456");
		waitFor(() -> dialogText().contains("冲正成功"), 30);
		// Status 0 marks the reversed payment, and the card holds its full 1000000 cents again.
		assertEquals("0", last().get("status"));
		assertEquals(1000000L, server.store.cards.get(PAN).get("balance"));
	}

	@Test
	public void disconnectsReader() throws Exception {
		login();
		bluetoothReader("swipe");
		OtherActivity other = open(OtherActivity.class, null);
		// Sign-in with the Bluetooth reader first needs a reader picked from the search.
		click(other, R.id.btn_sign_in);
		pickReader("00:11:22:33:44:55");
		waitFor(() -> dialogText().contains("签到成功"), 30);
		MainActivity main = App.getInstance().getMainActivity();
		waitFor(() -> main.findViewById(R.id.layout_dev_info).getVisibility() == View.VISIBLE, 10);
		// Clicking the device bar ends the connection, and the bar must then hide.
		click(main, R.id.layout_dev_info);
		waitFor(() -> !App.getInstance().getController().isConnected(), 10);
		assertFalse(main.findViewById(R.id.layout_dev_info).getVisibility() == View.VISIBLE);
	}

	// ---- the user's part of the reader flows

	void bluetoothReader(String entry) {
		// The card entry is passed as a system property, and P27 is set as the reader type for the
		// next flow.
		System.setProperty("testcard.entry", entry);
		AppConfig.getInstance().setDeviceType(DeviceType.P27);
	}

	void chooseType(DeviceSelectActivity select, DeviceType type) {
		AdapterView<?> grid = select.findViewById(R.id.grid_devices);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Types are matched by value, not position, in the grid of choices.
			if (((DeviceTypeBean) grid.getAdapter().getItem(i)).getDeviceType() == type) {
				grid.performItemClick(grid.getAdapter().getView(i, null, (ViewGroup) grid), i, i);
			}
		}
	}

	/** Types the amount on the calculator, pays by card and enters the PIN on the shuffled keypad. */
	void pay(String amount, String pin) throws Exception {
		CalculatorActivity calc = open(CalculatorActivity.class, null);
		for (char c : amount.toCharArray()) {
			// Each digit maps to the key named num plus that digit, so "12" clicks num1 and then
			// num2. ll_amount_ctl then starts the card payment.
			click(calc, calc.getResources().getIdentifier("num" + c, "id", calc.getPackageName()));
		}
		click(calc, R.id.ll_amount_ctl);
		enterPin(pin);
	}

	/** Four strokes on the signature pad, then OK. */
	void sign(ElectronicSignatureActivity sign) throws Exception {
		// The drawing pad is the first child of the tablet view.
		View pad = ((ViewGroup) sign.findViewById(R.id.tablet_view)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		for (int s = 0; s < 4; s++) {
			// Stroke s runs at y = 20 + 20s, so the four strokes lie at 20, 40, 60 and 80. Fifteen
			// moves go from x 20 to 160 in steps of 10 with 0 to 2 of jitter in y, and each stroke
			// ends at x 170. All events share the one time t.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20 + s * 20, 0));
			for (int p = 0; p < 15; p++) {
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20 + p * 10, 20 + s * 20 + p % 3, 0));
			}
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 170, 20 + s * 20, 0));
		}
		click(sign, R.id.tablet_ok);
	}

	/** Waits for the app's reader list, lets the search find the reader at this address and picks it. */
	void pickReader(String address) throws Exception {
		// The list sits in a custom dialog that appears once the search starts.
		waitFor(() -> readerList() != null, 20);
		ListView list = readerList();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		// ACTION_FOUND is sent again on every poll until a row appears, so a receiver registered
		// after the first send still gets the device.
		waitFor(() -> {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			return list.getAdapter().getCount() > 0;
		}, 10);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle();
	}

	ListView readerList() {
		// Returns the list in the first showing custom dialog, or null when none is showing;
		// backKeyDuringTheReaderSearchEndsTheTrade relies on that null.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof CustomDialog && d.isShowing()) {
				return find(d.getWindow().getDecorView(), ListView.class);
			}
		}
		return null;
	}

	Map<String, Object> last() {
		// The newest transaction record; the store must hold at least one.
		return server.store.trans.get(server.store.trans.size() - 1);
	}

	@Test
	public void listsLargePaymentToVoid() throws Exception {
		login();
		audioReader("ic");
		server.store.trans.add(Store.rec("id", String.valueOf(server.store.nextId()), "serialNo", SN,
				"merchantNo", "M000000000001", "terminalId", "T0000001", "transType", "consume", "status", "1",
				"chType", "0", "batchNo", "000001", "traceNo", "000006", "refNo", "120000000006",
				"appFlowNo", "0123456789abcdef0123456789abcdee", "amount", "123456789", "cardNo", PAN,
				"date", Store.today(), "time", Store.now(), "sign", true));
		homeCard(R.drawable.card_2);
		RevokeActivity revoke = open(RevokeActivity.class, awaitStarted(RevokeActivity.class));
		// 123456789 cents must show as 1234567.89 on the void list.
		assertTrue(texts(revoke), texts(revoke).contains("1234567.89"));
	}

	@Test
	public void voidListAsksAgainForAPageThatFailed() throws Exception {
		login();
		audioReader("swipe");
		// 25 signed payments fill the 20-row first page and leave 5 for the second. traceNo runs
		// from 000010 to 000034, and refNo from 120000000010.
		for (int i = 0; i < 25; i++) {
			server.store.trans.add(Store.rec("id", String.valueOf(server.store.nextId()), "serialNo", SN,
					"merchantNo", "M000000000001", "terminalId", "T0000001", "transType", "consume", "status", "1",
					"chType", "0", "batchNo", "000001", "traceNo", String.format("%06d", i + 10), "refNo", "1200000000" + (i + 10),
					"appFlowNo", "F" + i, "amount", "1200", "cardNo", PAN, "date", Store.today(), "time", Store.now(), "sign", true));
		}
		homeCard(R.drawable.card_2);
		RevokeActivity revoke = open(RevokeActivity.class, awaitStarted(RevokeActivity.class));
		ListView listView = revoke.findViewById(R.id.listview);
		assertEquals(20, listView.getAdapter().getCount());
		// Same flow as on the transaction history: a failed page, then a new server with the
		// copied records, which must yield all 25 rows.
		server.stop();
		pullUp(revoke, listView);
		waitFor(() -> revoke.findViewById(R.id.layout_load_info).getVisibility() == View.GONE, 10);
		settle();
		StubServer again = StubServer.start();
		try {
			again.store.trans.addAll(server.store.trans);
			pullUp(revoke, listView);
			waitFor(() -> listView.getAdapter().getCount() == 25, 10);
		} finally {
			again.stop();
		}
	}

	@Test
	public void calculatorStopsPollingWhenClosed() throws Exception {
		login();
		// The thread set is taken before the calculator is built, so only threads started since
		// then count.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<CalculatorActivity> calc = Robolectric.buildActivity(CalculatorActivity.class).setup().visible();
		List<Thread> polling = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// A new thread whose stack mentions the calculator class, inner classes included,
			// counts as its polling thread, and exactly one must exist.
			if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains(CalculatorActivity.class.getName())) {
				polling.add(t.getKey());
			}
		}
		assertEquals(1, polling.size());
		click(calc.get(), R.id.btn_back);
		calc.pause().stop().destroy();
		// After back and the full lifecycle down to destroy, the thread gets up to 3000 ms to end.
		polling.get(0).join(3000);
		assertFalse(polling.get(0).isAlive());
	}

	@Test
	public void backKeyDuringTheReaderSearchEndsTheTrade() throws Exception {
		login();
		bluetoothReader("swipe");
		homeCard(R.drawable.card_3);
		waitFor(() -> dialogText().contains("正在搜索蓝牙设备"), 10);
		// Back is pressed while the search dialog is up, before any reader has been found.
		TradeProcessDialog.getInstance().onBackPressed();
		settle();
		assertFalse(App.getInstance().isTransProcessing());
		// The two seconds give a search that is still running time to show its list, and none may
		// appear.
		Thread.sleep(2000);
		settle();
		assertNull(readerList());
	}
}
