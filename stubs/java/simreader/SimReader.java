/*
 * Stand-in for the card reader itself, behind the stand-ins of the Newland (com.newland.*), Morefun
 * (com.mf.mpos.*) and Dynamicode (com.dynamicode.*) reader SDKs: one simulated reader with its key store,
 * the shared test card, and the crypto all three SDK stand-ins use.
 *
 * Settings file: stubs/resources/testcard.properties, read from the class path as /testcard.properties
 * (the pom adds stubs/resources as a resource dir): pan, expiry (YYMM), track2, cardSeq, pin, entry (swipe or ic;
 * the system property testcard.entry overrides it), audioAddress, iccKey, aip, iad.
 *
 * Reader: any address connects; an audio reader, which has none, uses audioAddress. Serial number = "SN" + the
 * address without colons, upper case. Keys are kept per address for the life of the JVM, as in the reader's memory.
 * PIN: a reader without a keypad takes the PIN the app's keypad (PwdInputActivity) passes through the controller;
 * a reader with one (ME30, M60B1) takes the settings' pin, as if typed on it.
 * Keys: the master key (TMK) comes in clear, 16 bytes; a check value given with it is compared with the first
 * bytes of 3DES_TMK(00 x 8). Working keys (sign-in f62): E_TMK(PIK)[16] KCV[4] E_TMK(MAK)[8] 00x8 KCV[4], 40 bytes,
 * optionally followed by E_TMK(TDK)[16] KCV[4] (60 bytes); 3DES-ECB under the TMK; KCV = first 4 bytes of
 * E_key(00 x 8) with the clear key. A 16-byte key is 3DES (K1K2K1), an 8-byte key single DES.
 * PIN block: ISO 9564 format 0 (0, length, PIN, F padding, XOR 0000 + the 12 PAN digits before the check digit),
 * 3DES-ECB under the PIK; without PAN (P27) the PIN field alone under the PIK.
 * MAC: the CUP ECB scheme under the MAK: XOR of the 8-byte blocks (zero padded), as 16 hex chars; E(first 8 chars),
 * XOR last 8 chars, E again; the first 8 hex chars of the result, as ASCII bytes.
 * Chip data (f55): 9F26 9F27 9F10 9F37 9F36 95 9A 9C 9F02 5F2A 82 9F1A; 9F26 = that MAC over 9F02|9F37|9F36
 * under iccKey.
 */
package simreader;

import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SimReader {

	private static final Properties CARD = new Properties();
	private static final Map<String, SimReader> READERS = new HashMap<String, SimReader>();

	static {
		try (InputStream in = SimReader.class.getResourceAsStream("/testcard.properties")) {
			CARD.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("testcard.properties not on the class path", e);
		}
	}

	private final String address;
	private final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private int atc;

	private SimReader(String address) {
		this.address = address;
	}

	/** The reader at this address (null or empty: the audio reader). */
	public static synchronized SimReader of(String address) {
		if (address == null || address.isEmpty())
			address = card("audioAddress");
		SimReader reader = READERS.get(address);
		if (reader == null) {
			reader = new SimReader(address);
			READERS.put(address, reader);
		}
		return reader;
	}

	/** A test card setting. */
	public static String card(String name) {
		return "entry".equals(name) ? System.getProperty("testcard.entry", CARD.getProperty(name)) : CARD.getProperty(name);
	}

	public static boolean isIcEntry() {
		return "ic".equals(card("entry"));
	}

	public String sn() {
		return "SN" + address.replace(":", "").toUpperCase();
	}

	/** Loads a clear key; false (and nothing stored) when the check value does not match. */
	public synchronized boolean loadKey(String slot, byte[] key, byte[] checkValue) {
		if (checkValue != null && !Arrays.equals(Arrays.copyOf(kcv(key), checkValue.length), checkValue))
			return false;
		keys.put(slot, key.clone());
		return true;
	}

	/** Loads a key sent under the key in kekSlot; its full check value, or null on a mismatch. */
	public synchronized byte[] loadKey(String slot, String kekSlot, byte[] encKey, byte[] checkValue) {
		byte[] key = des(Cipher.DECRYPT_MODE, key(kekSlot), encKey);
		return loadKey(slot, key, checkValue) ? kcv(key) : null;
	}

	/** Loads the sign-in working keys (layout above) under the TMK into PIK, MAK and TDK. */
	public synchronized boolean loadWorkKeys(String tmkSlot, byte[] data) {
		boolean ok = loadKey("PIK", tmkSlot, Arrays.copyOfRange(data, 0, 16), Arrays.copyOfRange(data, 16, 20)) != null
				&& loadKey("MAK", tmkSlot, Arrays.copyOfRange(data, 20, 28), Arrays.copyOfRange(data, 36, 40)) != null;
		if (ok && data.length >= 60)
			ok = loadKey("TDK", tmkSlot, Arrays.copyOfRange(data, 40, 56), Arrays.copyOfRange(data, 56, 60)) != null;
		return ok;
	}

	/** Encrypts 8-byte blocks with the key in a slot. */
	public synchronized byte[] encrypt(String slot, byte[] data) {
		return des(Cipher.ENCRYPT_MODE, key(slot), data);
	}

	/** The PIN block under the PIK in a slot: format 0 with the PAN, or the PIN field alone when pan is null. */
	public byte[] pinBlock(String slot, String pin, String pan) {
		byte[] block = unhex(pinField(pin));
		if (pan != null) {
			byte[] panField = unhex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
			for (int i = 0; i < 8; i++)
				block[i] ^= panField[i];
		}
		return encrypt(slot, block);
	}

	/** The PIN field: 0, length, PIN, F padding, as 16 hex chars. */
	public static String pinField(String pin) {
		return (String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
	}

	/** The CUP ECB MAC with the key in a slot. */
	public synchronized byte[] mac(String slot, byte[] data) {
		return cupMac(key(slot), data);
	}

	private static byte[] cupMac(byte[] key, byte[] data) {
		byte[] x = new byte[8];
		for (int i = 0; i < data.length; i++)
			x[i % 8] ^= data[i];
		String h = hex(x);
		byte[] e = des(Cipher.ENCRYPT_MODE, key, h.substring(0, 8).getBytes());
		byte[] last = h.substring(8).getBytes();
		for (int i = 0; i < 8; i++)
			e[i] ^= last[i];
		return hex(des(Cipher.ENCRYPT_MODE, key, e)).substring(0, 8).getBytes();
	}

	/** The card's chip data (TLV) for an amount in cents. */
	public synchronized byte[] icc(long amount) {
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		String amt = String.format("%012d", amount), unHex = hex(un), atcHex = String.format("%04X", ++atc);
		String arqc = hex(cupMac(unhex(card("iccKey")), unhex(amt + unHex + atcHex)));
		return unhex(tlv("9F26", arqc) + tlv("9F27", "80") + tlv("9F10", card("iad")) + tlv("9F37", unHex)
				+ tlv("9F36", atcHex) + tlv("95", "0000000000") + tlv("9A", new SimpleDateFormat("yyMMdd").format(new Date()))
				+ tlv("9C", "00") + tlv("9F02", amt) + tlv("5F2A", "0156") + tlv("82", card("aip")) + tlv("9F1A", "0156"));
	}

	private static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	private byte[] key(String slot) {
		byte[] key = keys.get(slot);
		if (key == null)
			throw new IllegalStateException("no key loaded in " + slot);
		return key;
	}

	/** Check value: 3DES of eight zero bytes. */
	public static byte[] kcv(byte[] key) {
		return des(Cipher.ENCRYPT_MODE, key, new byte[8]);
	}

	/** DES-EDE ECB, no padding, with an 8-, 16- or 24-byte key. */
	public static byte[] des(int mode, byte[] key, byte[] data) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 8);
		System.arraycopy(key, key.length > 8 ? 8 : 0, k, 8, 8);
		System.arraycopy(key, key.length > 16 ? 16 : 0, k, 16, 8);
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(k, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xff));
		return s.toString();
	}

	public static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
