/*
 * Stand-in for the Dynamicode P27 SDK (com.dynamicode.p26.mzf.lib.model.BlueManager): the reader's command set,
 * answered by the simulated reader (simreader.SimReader: settings file, key and PIN/MAC formats).
 * Every answer is a map whose "0000" entry is the status ("0000" done, "0001" no reader connected).
 * Keys: the master key in clear (no check value), the working keys as the sign-in f62 (40 or 60 bytes).
 * The PIN block is the PIN field without PAN (from the app's keypad), encrypted under the PIK; the MAC ("01")
 * and the PIN block ("01") come back as hex text.
 */
package com.dynamicode.p26.mzf.lib.model;

import android.content.Context;

import com.dynamicode.p26.mzf.lib.bluetooth4.DcBleDevice;
import com.dynamicode.p26.mzf.lib.inter.BlueStateListener;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import simreader.SimReader;

public class BlueManager {

	private final BlueStateListener listener;
	private volatile SimReader reader;

	private BlueManager(BlueStateListener listener) {
		this.listener = listener;
	}

	public static BlueManager creatBlueManager(Context context, BlueStateListener listener) {
		return new BlueManager(listener);
	}

	public boolean isConnected() {
		return reader != null;
	}

	/** Connects to the reader at this address and reports it through the listener. */
	public void startConnect(String address) {
		reader = SimReader.of(address);
		listener.conDeviceState(1, new DcBleDevice());
	}

	public void disconnectDevice() {
		reader = null;
	}

	private Map<String, String> answer() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("0000", reader == null ? "0001" : "0000");
		return map;
	}

	public Map<String, String> getDeviceInfo() {
		Map<String, String> map = answer();
		if (reader != null)
			map.put("06", reader.sn());
		return map;
	}

	public Map<String, String> calcMac(int index, byte[] data, boolean encrypt) {
		Map<String, String> map = answer();
		if (reader != null)
			map.put("01", SimReader.hex(reader.mac("MAK", data)));
		return map;
	}

	/** Loads the clear master key; the third argument is not checked. */
	public boolean loadMainKey(int index, byte[] key, byte[] data) {
		return reader != null && reader.loadKey("TMK", key, null);
	}

	public boolean loadWorkKey(int index, byte[] data, byte[] checkValue) {
		return reader != null && reader.loadWorkKeys("TMK", data);
	}

	/** The test card is presented at once: "01" starts with 2 for a chip, 1 for a stripe (settings: entry). */
	public Map<String, String> startCSwiper(char mode, int timeout) {
		Map<String, String> map = answer();
		if (reader != null)
			map.put("01", SimReader.isIcEntry() ? "2" : "1");
		return map;
	}

	public Map<String, String> getCardNumber() {
		Map<String, String> map = answer();
		if (reader != null) {
			map.put("05", SimReader.card("pan"));
			map.put("0A", SimReader.card("track2").replace('=', 'D'));
			map.put("06", SimReader.card("expiry"));
		}
		return map;
	}

	/** Nothing waits for a card, so there is nothing to stop. */
	public void cancleTrans() {
	}

	/** Reads the chip (amount in yuan): tags as hex text, 5F24 as YYMM. */
	public Map<String, String> dealPBOCStandTrans(int mode, String amount) {
		Map<String, String> map = answer();
		if (reader != null) {
			String pan = SimReader.card("pan"), track2 = SimReader.card("track2").replace('=', 'D');
			map.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
			map.put("5F34", SimReader.card("cardSeq").substring(1));
			map.put("57", track2.length() % 2 == 0 ? track2 : track2 + "F");
			map.put("5F24", SimReader.card("expiry"));
			map.put("55", SimReader.hex(reader.icc(new BigDecimal(amount).movePointRight(2).longValue())));
		}
		return map;
	}

	/** Gives the card the host's answer (response code characters); the card accepts an approval. */
	public Map<String, String> dealPBOCStandTrans_Two(byte[] onlineResult, byte[] issuerData) {
		Map<String, String> map = answer();
		if (reader != null && !"00".equals(new String(onlineResult)))
			map.put("0000", "0003");
		return map;
	}

	/** Encrypts the PIN field the app built under the PIK; "01" = the PIN block as hex. */
	public Map<String, String> getPinBlock(byte[] pinField, int cardType) {
		Map<String, String> map = answer();
		if (reader != null)
			map.put("01", SimReader.hex(reader.encrypt("PIK", pinField)));
		return map;
	}
}
