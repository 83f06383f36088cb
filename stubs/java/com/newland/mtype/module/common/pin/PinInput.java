/* Stand-in for the Newland ME reader SDK (com.newland.*): the PIN module: key loading, PIN blocks and MACs.
 * Keys are kept by slot: the master key as "MK" + index, a working key as its type + index (e.g. PININPUT2),
 * so a key is only used for the job it was loaded for. Formats: see simreader.SimReader. */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.DeviceRTException;

import simreader.SimReader;

public class PinInput {

	private final SimReader reader;

	public PinInput(SimReader reader) {
		this.reader = reader;
	}

	/** Loads the clear master key, checking its check value. */
	public void loadMainKey(int mkIndex, byte[] key, byte[] checkValue) {
		if (!reader.loadKey("MK" + mkIndex, key, checkValue))
			throw new DeviceRTException(-1, "main key check value mismatch");
	}

	/** Loads a working key sent under the master key, checks it and returns its check value. */
	public byte[] loadWorkingKeyAndVerify(WorkingKeyType type, int mkIndex, int wkIndex, byte[] key, byte[] checkValue) {
		byte[] cv = reader.loadKey(type.name() + wkIndex, "MK" + mkIndex, key, checkValue);
		if (cv == null)
			throw new DeviceRTException(-1, "working key check value mismatch");
		return cv;
	}

	public byte[] calcMac(int wkIndex, byte[] data) {
		return reader.mac(WorkingKeyType.MAC.name() + wkIndex, data);
	}

	/** PIN block of a PIN typed on the app's keypad. */
	public byte[] encryptPin(int wkIndex, String pan, byte[] pin) {
		return reader.pinBlock(WorkingKeyType.PININPUT.name() + wkIndex, new String(pin), pan);
	}

	/** PIN entry on the reader's own keypad: the card holder types the test card's PIN. */
	public byte[] startPinInput(int wkIndex, String pan, String message, int timeout) {
		return reader.pinBlock(WorkingKeyType.PININPUT.name() + wkIndex, SimReader.card("pin"), pan);
	}
}
