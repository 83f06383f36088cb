/*
 * Runs one reader controller per device type through ControllerFactory under Robolectric. The
 * handler copies every message it gets into messages, and await runs an action and polls the main
 * looper until a message with a given what arrives. Random keys are made per test instance and
 * loaded through loadKeys. MAC and PIN results are then checked against values computed here with
 * JCE DESede.
 */
package com.zalraria.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.controller.PinInputable;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.listener.EmvControllerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** One reader of each SDK, through the app's controller: connect, read the test card, load keys, MAC. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReaderControllerTest {

	/**
	 * The PAN and second-track data that the test card is expected to yield; "2912" after '=' is
	 * the expiry that newlandMe11 checks.
	 */
	static final String PAN = "6222600110012345678", TRACK2 = "6222600110012345678=29121010000012345";

	final List<Message> messages = new ArrayList<Message>();
	/**
	 * Runs on the main looper, which the tests drive by hand with idle().
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the looper can recycle the original Message after
			// handleMessage returns.
			Message copy = new Message();
			copy.copyFrom(msg);
			copy.what = msg.what;
			messages.add(copy);
		}
	};
	/**
	 * These three are set by the device and EMV listeners, then checked by the tests.
	 */
	boolean connected;
	ReadCardResult chip;
	Boolean finished;
	final SecureRandom random = new SecureRandom();
	/**
	 * JUnit makes a new instance per test, so each test gets fresh random keys: a 16-byte master
	 * key, a 16-byte PIN key and an 8-byte MAC key.
	 */
	final byte[] tmk = bytes(16), pik = bytes(16), mak = bytes(8);

	@After
	public void clearEntry() {
		// Clears the entry mode a test set, so the next test does not inherit it.
		System.clearProperty("testcard.entry");
	}

	/** Newland ME11 (audio, swipe): also checks the PIN block, which needs the PIN key loaded as a PIN key. */
	@Test
	public void newlandMe11() throws Exception {
		System.setProperty("testcard.entry", "swipe");
		DeviceController c = connect(DeviceType.ME11, null);
		assertEquals("SN001122334455", c.getSN());
		// The card data is carried in the obj of the awaited message.
		ReadCardResult card = (ReadCardResult) await(25, () -> c.openCardReader(handler, "收款", "", 100)).obj;
		assertEquals(PAN, card.getCardNo());
		assertEquals(TRACK2, card.getSecondTrackData());
		assertEquals("2912", card.getEffectiveDate());
		loadKeys(c);
		byte[] pinBlock = (byte[]) await(29, () -> c.encryptPin(handler, PAN, "123456")).obj;
		// Decrypts the PIN block with the PIN key, which loadKeys loaded under the master key.
		byte[] clear = des(Cipher.DECRYPT_MODE, pik, pinBlock);
		// The PAN block is four zero digits plus 12 PAN digits without the last one: substring(6,
		// 18) of this 19-digit PAN.
		byte[] pan = hex("0000" + PAN.substring(6, 18));
		for (int i = 0; i < 8; i++)
			clear[i] ^= pan[i];
		// After the PAN is XORed out: a 0 nibble, length 06, the PIN 123456 and F padding.
		assertEquals("06123456FFFFFFFF", hex(clear));
		checkMac(c);
	}

	/** Morefun M60A2 (Bluetooth, chip). */
	@Test
	public void morefunM60A2() throws Exception {
		System.setProperty("testcard.entry", "ic");
		DeviceController c = connect(DeviceType.M60A2, "AA:BB:CC:00:11:22");
		assertEquals("SNAABBCC001122", c.getSN());
		await(39, () -> c.openCardReader(handler, "收款", "", 100));
		// The EMV listener stores the online-request data in chip and the end result in finished.
		c.startEmv(new EmvListener(), 0, new BigDecimal("1"));
		assertEquals(PAN, chip.getCardNo());
		assertEquals("001", chip.getCardSequenceNumber());
		assertEquals(TRACK2, chip.getSecondTrackData());
		// The field 55 data must start with tag 9F26 and length 08.
		assertTrue(hex(chip.getField55Data()).startsWith("9F2608"));
		loadKeys(c);
		checkMac(c);
		// the issuer declines: the EMV flow ends as failed
		c.secondIssuance("51", new byte[0]);
		assertEquals(Boolean.FALSE, finished);
	}

	/** Dynamicode P27 (Bluetooth, swipe). */
	@Test
	public void dynamicodeP27() throws Exception {
		System.setProperty("testcard.entry", "swipe");
		DeviceController c = connect(DeviceType.P27, "00:11:22:33:44:66");
		assertEquals("SN001122334466", c.getSN());
		ReadCardResult card = (ReadCardResult) await(25, () -> c.openCardReader(handler, "收款", "", 100)).obj;
		assertEquals(PAN, card.getCardNo());
		assertEquals(TRACK2, card.getSecondTrackData());
		loadKeys(c);
		checkMac(c);
		// The second disconnect checks that repeating the call on a closed reader does not fail.
		c.disConnect(true);
		c.disConnect(true);
	}

	/** Morefun M60B1 (Bluetooth, PIN on its keypad): a PIN asked for once the reader is gone is answered with 30. */
	@Test
	public void morefunM60B1PinWhileDisconnected() throws Exception {
		// No entry mode is set, because only the PIN request is exercised.
		DeviceController c = connect(DeviceType.M60B1, "00:11:22:33:44:88");
		c.disConnect(true);
		await(30, () -> ((PinInputable) c).pinInput(handler, PAN, "请输入密码"));
	}

	DeviceController connect(DeviceType type, String address) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceController c = ControllerFactory.getController(type, activity, new DeviceListener() {
			public void onConnectSuccess() {
				connected = true;
			}

			public void onConnectFailed(Throwable t) {
			}

			public void onConnectLost(boolean clientReq, Throwable t) {
			}
		});
		assertEquals(type, c.getDeviceType());
		// A singleton map allows a null value, so the audio reader ME11 gets a null address.
		c.connect(Collections.singletonMap("blueToothAddress", address));
		assertTrue(connected && c.isConnected());
		return c;
	}

	/** Master key in clear with its check value, then the sign-in working keys under it. */
	void loadKeys(DeviceController c) {
		// The check value is the whole 8-byte encryption of zeros under the master key.
		c.loadMainKey(tmk, des(Cipher.ENCRYPT_MODE, tmk, new byte[8]));
		// The 40-byte working-key field: bytes 0-15 are the PIN key under the master key and 16-19
		// are its check value. Bytes 20-27 are the MAC key under the master key and 36-39 are its
		// check value. Bytes 28-35 stay zero.
		byte[] f62 = new byte[40];
		System.arraycopy(des(Cipher.ENCRYPT_MODE, tmk, pik), 0, f62, 0, 16);
		// Each check value is the first 4 bytes of eight zero bytes encrypted under the clear key.
		System.arraycopy(des(Cipher.ENCRYPT_MODE, pik, new byte[8]), 0, f62, 16, 4);
		System.arraycopy(des(Cipher.ENCRYPT_MODE, tmk, mak), 0, f62, 20, 8);
		System.arraycopy(des(Cipher.ENCRYPT_MODE, mak, new byte[8]), 0, f62, 36, 4);
		c.updateWorkingKey(f62);
	}

	/** The CUP ECB MAC, computed here. */
	void checkMac(DeviceController c) {
		// 37 random bytes are folded into 8 by XOR by position mod 8, so byte 9 goes into x[1].
		// The missing tail acts as zero padding.
		byte[] mab = bytes(37), x = new byte[8];
		for (int i = 0; i < mab.length; i++)
			x[i % 8] ^= mab[i];
		String h = hex(x);
		// The 16 hex characters are split: the first 8 ASCII bytes are encrypted, XORed with the
		// last 8, then encrypted again. The first 8 hex characters of that result, as ASCII, must
		// match calcMac.
		byte[] e = des(Cipher.ENCRYPT_MODE, mak, h.substring(0, 8).getBytes());
		for (int i = 0; i < 8; i++)
			e[i] ^= h.substring(8).getBytes()[i];
		assertArrayEquals(hex(des(Cipher.ENCRYPT_MODE, mak, e)).substring(0, 8).getBytes(), c.calcMac(mab));
	}

	/**
	 * Clears earlier messages so only replies to this action count.
	 */
	Message await(int what, Runnable action) throws InterruptedException {
		messages.clear();
		action.run();
		// Up to 200 rounds of idling the main looper and sleeping 10 ms, which gives worker
		// threads about two seconds to post.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : messages)
				if (m.what == what)
					return m;
			Thread.sleep(10);
		}
		throw new AssertionError("no message " + what + ", got " + messages.size());
	}

	/**
	 * onError fails the test; onFallback is ignored.
	 */
	class EmvListener implements EmvControllerListener {
		public void onRequestOnline(ReadCardResult result) {
			chip = result;
		}

		public void onEmvFinished(boolean success, ReadCardResult result) {
			finished = success;
		}

		public void onFallback() {
		}

		public void onError(Exception e) {
			throw new AssertionError(e);
		}
	}

	byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static byte[] des(int mode, byte[] key, byte[] data) {
		try {
			// Builds a 24-byte triple-DES key: an 8-byte key repeats three times (single DES in
			// effect), and a 16-byte key becomes K1 K2 K1, since index 16 wraps back to 0.
			byte[] k = new byte[24];
			for (int i = 0; i < 24; i++)
				k[i] = key[key.length == 8 ? i % 8 : i % 16];
			// ECB without padding, so data must be a multiple of 8 bytes.
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}

	/**
	 * Parses two hex digits per byte; "0A" gives 10. An odd trailing digit is ignored.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
