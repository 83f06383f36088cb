/*
 * Runs the app's RequestHandler against a StubServer host one ISO 8583 message at a time, with a
 * simulated M60A2 reader for keys, card reading and PIN blocks. setUp starts the server, sets
 * swipe entry through the testcard.entry property, connects the reader from a bare Shell activity
 * and installs it in App with DeviceParams; tearDown undoes these steps. Tests reuse each other:
 * consume calls signIn, which calls masterKey, so keys reach the reader in order. Reader results
 * arrive as Messages on the main looper, and await pumps the looper until the wanted code arrives.
 */
package com.zalraria.pospay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalraria.core.ResponseData;
import com.zalraria.device.ControllerFactory;
import com.zalraria.device.DeviceType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.field.Field_54;
import com.zalraria.device.field.Field_63_ICCardParam;
import com.zalraria.device.field.Field_63_ICRIDParam;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.TransDetail;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.App;
import com.zalraria.ui.base.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import stubserver.StubServer;

/** The ISO 8583 host stand-in, one message type at a time, through the app's RequestHandler and a simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class PospHostTest {

	/**
	 * An empty BaseActivity subclass, used only as the activity the controller is created with.
	 */
	public static class Shell extends BaseActivity {
	}

	StubServer server;
	DeviceController reader;
	Message result;
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied because the looper recycles the original once handleMessage
			// returns.
			result = Message.obtain(msg);
		}
	};

	@Before
	public void setUp() {
		server = StubServer.start();
		System.setProperty("testcard.entry", "swipe");
		Activity activity = Robolectric.buildActivity(Shell.class).setup().get();
		reader = ControllerFactory.getController(DeviceType.M60A2, activity, new DeviceListener() {
			public void onConnectSuccess() {
			}

			public void onConnectFailed(Throwable t) {
			}

			public void onConnectLost(boolean clientReq, Throwable t) {
			}
		});
		// The reader is connected before getSN is read below.
		reader.connect(Collections.singletonMap("blueToothAddress", "00:11:22:33:44:55"));
		DeviceParams params = new DeviceParams();
		// The SN comes from the reader; the other parameters are fixed, with batch and trace both
		// starting at 000001.
		params.setSN(reader.getSN());
		params.setChTerminalNo("10000001");
		params.setChMerchantNo("100000000000001");
		params.setBatchNo("000001");
		params.setTraceNo("000001");
		params.setOperatorNo("001");
		App.getInstance().setController(reader);
		App.getInstance().setDeviceParams(params);
	}

	@After
	public void tearDown() {
		server.stop();
		// The reader disconnects after the server stops, and the entry property is cleared last.
		reader.disConnect(true);
		System.clearProperty("testcard.entry");
	}

	/** 0820: the master key comes under the temporary key and PK, and the reader accepts its check value. */
	@Test
	public void masterKey() throws Exception {
		MainKeyTrans trans = new MainKeyTrans(new Bundle(), handler);
		// The same klk is sent to the host and used again below to unwrap the returned key.
		byte[] klk = trans.calcKlk();
		assertEquals("00", RequestHandler.sendDownMasterKeyMsg(klk, null).getRespCode());
		// lastResponseData is parsed again to reach the raw key field bytes.
		byte[] f62 = RequestHandler.parseResponseData(RequestHandler.lastResponseData).getTerminalKey();
		// Byte 0 is skipped. Bytes 1–16 are the key, unwrapped with klk through calcKek, and bytes
		// 17–24 are the check value that loadMainKey verifies.
		reader.loadMainKey(trans.calcKek(java.util.Arrays.copyOfRange(f62, 1, 17), klk),
				java.util.Arrays.copyOfRange(f62, 17, 25));
	}

	/** 0800 sign-in: working keys under the master key, which the reader checks, and the batch in f60. */
	@Test
	public void signIn() throws Exception {
		masterKey();
		assertEquals("00", RequestHandler.sendSigninRequest(null).getRespCode());
		TransactionMessage.TransactionResponse resp = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
		// The reader needs the working keys from sign-in before the MAC and PIN checks in consume
		// can pass.
		reader.updateWorkingKey(resp.getTerminalKey());
		assertEquals("00000001003", resp.getCustomField());
	}

	/** 0820/0800 IC parameters: the AID and CA key lists, page by page, each entry, and the end messages. */
	@Test
	public void icParams() throws Exception {
		int aids = 0;
		Field_63_ICCardParam list;
		do {
			// Each request asks from the running AID count onward; false marks it as a page
			// request rather than the end message.
			RequestHandler.sendICTrmnlParamsMsg(aids, false, null);
			list = new Field_63_ICCardParam(RequestHandler.parseResponseData(RequestHandler.lastResponseData).getTerminalKey());
			for (byte[] aid : list.getAids()) {
				assertEquals("00", RequestHandler.sendAIDMsg(aid, null).getRespCode());
			}
			aids += list.getAids().size();
		} while (list.getFlag() == 0x32);
		// The end message carries the total count with true.
		assertEquals("00", RequestHandler.sendICTrmnlParamsMsg(aids, true, null).getRespCode());
		// Three AIDs in total across all pages.
		assertEquals(3, aids);
		// The CA key list comes from the first page only; its first RID is sent, then the end
		// message with the list size.
		Field_63_ICRIDParam rids = new Field_63_ICRIDParam(
				RequestHandler.parseResponseData(RequestHandler.sendICRIDParamsMsg(0, false, null)).getTerminalKey());
		assertEquals("00", RequestHandler.sendRIDMsg(rids.getRids().get(0), null).getRespCode());
		assertEquals("00", RequestHandler.sendICRIDParamsMsg(rids.getRids().size(), true, null).getRespCode());
	}

	/** 0200 consume: MAC and PIN checked, recorded for the merchant with a reference number. */
	@Test
	public void consume() throws Exception {
		signIn();
		ResponseData resp = RequestHandler.sendConsumeRequest(card("123456"), null);
		assertEquals("00", resp.getRespCode());
		// The newest stored transaction is the one this consume made.
		Map<String, Object> t = server.store.trans.get(server.store.trans.size() - 1);
		assertEquals(RequestHandler.parseResponseData(resp).getRefNo(), t.get("refNo"));
		// The amount matches the 1234 set on the card.
		assertEquals("1234", t.get("amount"));
		assertEquals("M000000000001", t.get("merchantNo"));
	}

	/** 0200 balance query: the card's balance in f54. */
	@Test
	public void balance() throws Exception {
		signIn();
		ResponseData resp = RequestHandler.sendQueryRequest(card("123456"), null);
		// The balance is read from f54, and stripping leading zeros leaves "1000000".
		assertEquals("1000000", new Field_54(RequestHandler.parseResponseData(resp).getAdditionalAmount().getBytes())
				.getAvailableBalance().replaceFirst("^0+", ""));
	}

	/** 0200 void: finds the consume by batch, trace and reference number and marks it voided. */
	@Test
	public void revoke() throws Exception {
		consume();
		Map<String, Object> t = server.store.trans.get(server.store.trans.size() - 1);
		TransDetail detail = new TransDetail();
		detail.setRefNo((String) t.get("refNo"));
		detail.setBatchNo((String) t.get("batchNo"));
		detail.setTraceNo((String) t.get("traceNo"));
		detail.setAppFlowNo((String) t.get("appFlowNo"));
		// The trace number advances so the void does not reuse the consume's 000001.
		App.getInstance().getDeviceParams().setTraceNo("000002");
		assertEquals("00", RequestHandler.sendRevokeRequest(card("123456"), detail, null).getRespCode());
		// t is the same map fetched before the void, so the host marks the transaction in place.
		assertEquals("2", t.get("status"));
	}

	/** 0400 reversal of the last consume. */
	@Test
	public void reversal() throws Exception {
		consume();
		assertEquals("00", RequestHandler.sendReversalRequest(null).getRespCode());
		// A reversal leaves the last transaction with status "0".
		assertEquals("0", server.store.trans.get(server.store.trans.size() - 1).get("status"));
	}

	/** A payment with the wrong PIN is refused with "55" and not recorded. */
	@Test
	public void wrongPin() throws Exception {
		signIn();
		int before = server.store.trans.size();
		// 654321 differs from the card's PIN 123456.
		assertEquals("55", RequestHandler.sendConsumeRequest(card("654321"), null).getRespCode());
		assertEquals(before, server.store.trans.size());
	}

	/** The swiped test card with the PIN block the reader makes, for 12.34 yuan. */
	ReadCardResult card(String pin) throws Exception {
		// Each reader step waits for its own message code and returns that message's obj.
		ReadCardResult card = (ReadCardResult) await(25, () -> reader.openCardReader(handler, "收款", "", 1234));
		// The amount is given as 12 zero-padded digits for the 1234 passed to the reader.
		card.setAmount("000000001234");
		card.setPin((byte[]) await(29, () -> reader.encryptPin(handler, card.getCardNo(), pin)));
		return card;
	}

	Object await(int what, Runnable action) throws InterruptedException {
		result = null;
		action.run();
		// The loop runs at most 300 rounds of idle plus 10 ms, about 3 seconds. Messages with
		// other codes overwrite result and the wait goes on.
		for (int i = 0; i < 300 && (result == null || result.what != what); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Either check fails when time runs out or the last message had another code.
		assertNotNull(result);
		assertEquals(what, result.what);
		return result.obj;
	}
}
