package stubserver;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.zalraria.protocol.packager.ISOEPAYPackager;

/**
 * Backend stand-in: the ISO 8583 payment host (POSP) on /epay-app-v1.
 * Reads the Base64 ISO message of the form field packageData with the app's own packager, answers
 * sign-in (0800), master key download (0820), the IC parameter messages, consume, balance query and
 * void (0200) and reversal (0400), and replies {respCode, respMsg, packageData}.
 * Keys: the master key (TMK) goes out under the app's temporary key and the transport key PK; the
 * working keys PIK (3DES) and MAK (DES) under the TMK, each with its check value. PIN: ISO 9564
 * format 0 with the PAN (or the bare PIN field), 3DES under the PIK. MAC: the CUP ECB MAC over
 * MTI..field 63 with the MAK.
 */
public class PospHost {

	/** Transport key, the same as the app's MainKeyTrans.PK / ICParamsTrans.PK */
	static final byte[] PK = "3132333435363738".getBytes();

	/** Keys of one terminal (Store.posKeys, by serial) */
	static class Keys {
		byte[] tmk;
		byte[] pik;
		byte[] mak;
	}

	/** AIDs and CA public key RID/index pairs this host hands out, and the entries per 0830 page */
	static final String[] AIDS = { "A000000333010101", "A000000333010102", "A000000333010103" };
	static final String[][] CAPKS = { { "A000000333", "01" }, { "A000000333", "02" } };
	static final int PAGE = 2;

	static final ISOEPAYPackager packager = new ISOEPAYPackager();
	static final SecureRandom random = new SecureRandom();
	static final Map<String, String> moduli = new HashMap<String, String>();

	public static String handle(Store store, Map<String, String> form) {
		Object[] req;
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(form.get("packageData"));
			req = packager.unpack(data);
		} catch (Exception e) {
			return reply("30", null);
		}
		Object[] resp = new Object[65];
		String code;
		synchronized (store) {
			code = answer(store, form, data, req, resp);
		}
		String mti = (String) req[0];
		resp[0] = mti.substring(0, 2) + (char) (mti.charAt(2) + 1) + mti.charAt(3);
		for (int f : new int[] { 2, 3, 4, 11, 41, 42, 60 }) {
			if (resp[f] == null) {
				resp[f] = req[f];
			}
		}
		resp[12] = Store.now();
		resp[13] = Store.today().substring(4);
		resp[39] = code;
		if (req[55] != null && "0200".equals(mti)) {
			// chip card: the authorisation response code (8A) for the card's second issuance
			resp[55] = hex(tlv("8A", toHex(code.getBytes())));
		}
		try {
			return reply(code, packager.pack(resp));
		} catch (Exception e) {
			return reply("96", null);
		}
	}

	/** Checks the request and fills the answer's fields; returns the response code */
	static String answer(Store store, Map<String, String> form, byte[] data, Object[] req, Object[] resp) {
		String sn = form.get("serialNo");
		Map<String, Object> dev = sn == null ? null : store.devices.get(sn);
		// the terminal must be bound and name its channel terminal and merchant ids
		if (dev == null || "".equals(dev.get("merchantId"))
				|| !dev.get("chTerminalId").equals(trim(req[41]))
				|| !dev.get("chMerchantId").equals(trim(req[42]))) {
			return "97";
		}
		Keys keys = store.posKeys.get(sn);
		if (keys == null) {
			keys = new Keys();
			store.posKeys.put(sn, keys);
		}
		String mti = (String) req[0];
		String stan = (String) req[11];
		if (stan != null) {
			// the terminal's next trace, for getTerminalInfo
			dev.put("traceNo", String.format("%06d", Integer.parseInt(stan) % 999999 + 1));
		}
		String f60 = (String) req[60];
		String net = f60 != null && f60.length() >= 11 ? f60.substring(8, 11) : "";
		if ("0800".equals(mti) && "003".equals(net)) {
			return signIn(dev, keys, sn, req, resp);
		}
		if ("0820".equals(mti) && "102".equals(net)) {
			return masterKey(keys, sn, req, resp);
		}
		if ("0820".equals(mti) && ("382".equals(net) || "372".equals(net))) {
			return paramList("382".equals(net), req, resp);
		}
		if ("0800".equals(mti) && ("380".equals(net) || "370".equals(net))) {
			return "380".equals(net) ? aid((byte[]) req[62], resp) : capk((byte[]) req[62], resp);
		}
		if ("0800".equals(mti) && ("381".equals(net) || "371".equals(net))) {
			return "00";
		}
		if (!"0200".equals(mti) && !"0400".equals(mti)) {
			return "12";
		}
		// 0200 / 0400 carry a MAC over MTI..field 63
		byte[] f64 = (byte[]) req[64];
		if (keys.mak == null || f64 == null
				|| !Arrays.equals(f64, mac(keys.mak, Arrays.copyOf(data, data.length - 8)))) {
			return "A0";
		}
		String batch = f60 != null && f60.length() >= 8 ? f60.substring(2, 8) : "";
		if ("0400".equals(mti)) {
			return reversal(store, sn, batch, stan);
		}
		String pan = (String) req[2];
		Map<String, Object> card = pan == null ? null : store.cards.get(pan);
		if (card == null) {
			return "14";
		}
		byte[] f52 = (byte[]) req[52];
		if (f52 == null || keys.pik == null || !card.get("pin").equals(pin(keys.pik, f52, pan))) {
			return "55";
		}
		String proc = (String) req[3];
		if ("310000".equals(proc)) {
			resp[54] = "1002156C" + String.format("%012d", (Long) card.get("balance"));
			return "00";
		}
		String amount = String.valueOf(Long.parseLong((String) req[4]));
		String refNo = Store.now() + String.format("%06d", store.trans.size() + 1);
		Map<String, Object> t = Store.rec("id", String.valueOf(store.nextId()), "serialNo", sn,
				"merchantNo", dev.get("merchantId"), "merchantName", merchantName(store, dev),
				"terminalId", dev.get("terminalId"), "transType", "consume", "status", "1", "chType", "0",
				"batchNo", batch, "traceNo", stan, "refNo", refNo, "appFlowNo", form.get("transNo"),
				"amount", amount, "cardNo", pan, "date", Store.today(), "time", Store.now(), "sign", false);
		if ("200000".equals(proc)) {
			// the original: f61 = its batch + trace, f37 = its reference number, f4 = its amount
			String f61 = (String) req[61];
			Map<String, Object> o = f61 == null || f61.length() < 12 ? null
					: find(store, sn, "consume", f61.substring(0, 6), f61.substring(6, 12));
			if (o == null || !"1".equals(o.get("status")) || !o.get("refNo").equals(trim(req[37]))
					|| !amount.equals(o.get("amount"))) {
				return "25";
			}
			o.put("status", "2");
			t.put("transType", "revoke");
			t.put("origId", o.get("id"));
		} else if (!"000000".equals(proc)) {
			return "12";
		}
		store.trans.add(t);
		card.put("balance", (Long) card.get("balance") + cardMove(t));
		resp[37] = refNo;
		resp[38] = String.format("%06d", random.nextInt(1000000));
		return store.issuerLate ? "98" : "00";
	}

	/** 0800/003: new PIK and MAK under the TMK; f60 gives the batch back */
	static String signIn(Map<String, Object> dev, Keys keys, String sn, Object[] req,
			Object[] resp) {
		byte[] f62 = (byte[]) req[62];
		if (f62 == null || !new String(f62).equals(String.format("%02d", sn.length()) + sn)) {
			return "97";
		}
		if (keys.tmk == null) {
			return "A7";
		}
		keys.pik = new byte[16];
		keys.mak = new byte[8];
		random.nextBytes(keys.pik);
		random.nextBytes(keys.mak);
		byte[] wk = new byte[40];
		System.arraycopy(des(keys.tmk, keys.pik, true), 0, wk, 0, 16);
		System.arraycopy(kcv(keys.pik), 0, wk, 16, 4);
		System.arraycopy(des(keys.tmk, keys.mak, true), 0, wk, 20, 8);
		System.arraycopy(kcv(keys.mak), 0, wk, 36, 4);
		resp[62] = wk;
		resp[60] = "00" + dev.get("batchNo") + "003";
		return "00";
	}

	/** 0820/102: f62 = the app's temporary key klk + NN + SN; answers 1 byte + E_PK(E_klk(TMK)) + check value */
	static String masterKey(Keys keys, String sn, Object[] req, Object[] resp) {
		byte[] f62 = (byte[]) req[62];
		String tail = String.format("%02d", sn.length()) + sn;
		if (f62 == null || f62.length <= tail.length()
				|| !new String(f62, f62.length - tail.length(), tail.length()).equals(tail)) {
			return "97";
		}
		byte[] klk = Arrays.copyOf(f62, f62.length - tail.length());
		byte[] tmk = new byte[16];
		random.nextBytes(tmk);
		byte[] out = new byte[25];
		out[0] = '1';
		System.arraycopy(des(PK, des(klk, tmk, true), true), 0, out, 1, 16);
		System.arraycopy(des(tmk, new byte[8], true), 0, out, 17, 8);
		keys.tmk = tmk;
		keys.pik = null;
		keys.mak = null;
		resp[62] = out;
		return "00";
	}

	/** 0820/382 and /372: f62 = "1" + offset; answers a flag ('2' = more) and the entries from there */
	static String paramList(boolean aids, Object[] req, Object[] resp) {
		byte[] f62 = (byte[]) req[62];
		int from = Integer.parseInt(new String(f62, 1, f62.length - 1));
		int count = aids ? AIDS.length : CAPKS.length;
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < count && i < from + PAGE; i++) {
			sb.append(aids ? tlv("9F06", AIDS[i]) : tlv("9F06", CAPKS[i][0]) + tlv("9F22", CAPKS[i][1]));
		}
		resp[62] = hex((from + PAGE < count ? "32" : "30") + sb);
		return "00";
	}

	/** 0800/380: the parameters of the AID in f62 (9F06 entry) */
	static String aid(byte[] entry, Object[] resp) {
		String aid = value(entry, "9F06");
		if (aid == null || !Arrays.asList(AIDS).contains(aid)) {
			return "25";
		}
		resp[62] = (hex(tlv("9F06", aid) + tlv("DF01", "00") + tlv("9F09", "0020") + tlv("DF11", "D84000A800")
				+ tlv("DF12", "D84004F800") + tlv("DF13", "0010000000") + tlv("9F1B", "00000000")
				+ tlv("DF15", "00000000") + tlv("DF16", "99") + tlv("DF17", "99") + tlv("DF14", "9F3704")
				+ tlv("DF18", "01") + tlv("DF19", "01")));
		return "00";
	}

	/** 0800/370: the CA public key named in f62 (9F06 RID, 9F22 index) */
	static String capk(byte[] entry, Object[] resp) {
		String rid = value(entry, "9F06");
		String index = value(entry, "9F22");
		for (String[] c : CAPKS) {
			if (c[0].equals(rid) && c[1].equals(index)) {
				try {
					String mod = modulus(rid + index);
					String hash = toHex(MessageDigest.getInstance("SHA-1").digest(hex(rid + index + mod + "03")));
					resp[62] = (hex(tlv("9F06", rid) + tlv("9F22", index) + tlv("DF05", "20301231") + tlv("DF06", "01")
							+ tlv("DF07", "01") + tlv("DF02", mod) + tlv("DF04", "03") + tlv("DF03", hash)));
					return "00";
				} catch (Exception e) {
					return "96";
				}
			}
		}
		return "25";
	}

	/** the modulus of the CA public key RID+index, an RSA key with exponent 3 made on first use */
	static String modulus(String name) throws Exception {
		String mod = moduli.get(name);
		if (mod == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F0), random);
			mod = toHex(((RSAPublicKey) g.generateKeyPair().getPublic()).getModulus().toByteArray()).replaceFirst("^00", "");
			moduli.put(name, mod);
		}
		return mod;
	}

	/** 0400: marks the consume or void of this terminal with that batch and trace reversed, and undoes its move on the card (a void's original counts again) */
	static String reversal(Store store, String sn, String batch, String stan) {
		Map<String, Object> t = find(store, sn, null, batch, stan);
		if (t == null) {
			return "25";
		}
		Map<String, Object> card = store.cards.get(t.get("cardNo"));
		if ("1".equals(t.get("status")) && card != null) {
			card.put("balance", (Long) card.get("balance") - cardMove(t));
		}
		if (!"0".equals(t.get("status")) && "revoke".equals(t.get("transType"))) {
			for (Map<String, Object> o : store.trans) {
				if (o.get("id").equals(t.get("origId"))) {
					o.put("status", "1");
				}
			}
		}
		t.put("status", "0");
		return "00";
	}

	/** what a consume or void does to its card's balance: a payment is taken off, a void gives it back */
	static long cardMove(Map<String, Object> t) {
		long amt = Long.parseLong((String) t.get("amount"));
		return "revoke".equals(t.get("transType")) ? amt : -amt;
	}

	/** the last consume or void (transType null: either) of a terminal with that batch and trace */
	static Map<String, Object> find(Store store, String sn, String transType, String batch, String stan) {
		for (int i = store.trans.size() - 1; i >= 0; i--) {
			Map<String, Object> t = store.trans.get(i);
			if (sn.equals(t.get("serialNo")) && batch.equals(t.get("batchNo")) && stan.equals(t.get("traceNo"))
					&& (transType == null ? "consume".equals(t.get("transType")) || "revoke".equals(t.get("transType"))
							: transType.equals(t.get("transType")))) {
				return t;
			}
		}
		return null;
	}

	static Object merchantName(Store store, Map<String, Object> dev) {
		Map<String, Object> m = store.merchants.get(dev.get("merchantId"));
		return m == null ? "" : m.get("merchantName");
	}

	static String reply(String code, byte[] iso) {
		Map<String, Object> m = Json.map("respCode", code, "respMsg", message(code));
		if (iso != null) {
			m.put("packageData", Base64.getEncoder().encodeToString(iso));
		}
		return Json.write(m);
	}

	static String message(String code) {
		switch (code) {
		case "00": return "交易成功";
		case "12": return "无效交易";
		case "14": return "无效卡号";
		case "25": return "找不到原始交易";
		case "30": return "报文格式错误";
		case "55": return "密码错误";
		case "97": return "终端未登记";
		case "98": return "发卡行无应答";
		case "A0": return "MAC校验错";
		case "A7": return "请先下载主密钥";
		default: return "系统故障";
		}
	}

	/** 3DES (a 16-byte key as K1K2K1, an 8-byte one as single DES), ECB, no padding */
	static byte[] des(byte[] key, byte[] data, boolean encrypt) {
		try {
			byte[] k = new byte[24];
			for (int i = 0; i < 24; i++) {
				k[i] = key[i % 8 + (key.length == 8 || i >= 16 ? 0 : i / 8 * 8)];
			}
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** check value: the first 4 bytes of 8 zero bytes under the key */
	static byte[] kcv(byte[] key) {
		return Arrays.copyOf(des(key, new byte[8], true), 4);
	}

	/** CUP ECB MAC: XOR of the 8-byte blocks, hex, DES of the first half, XOR the second half, DES, first 8 hex chars */
	static byte[] mac(byte[] mak, byte[] mab) {
		byte[] x = new byte[8];
		for (int i = 0; i < mab.length; i++) {
			x[i % 8] ^= mab[i];
		}
		byte[] h = toHex(x).getBytes();
		byte[] r = des(mak, Arrays.copyOf(h, 8), true);
		for (int i = 0; i < 8; i++) {
			r[i] ^= h[8 + i];
		}
		return toHex(des(mak, r, true)).substring(0, 8).getBytes();
	}

	/** the PIN in an encrypted block: format 0 with the PAN, else the bare PIN field */
	static String pin(byte[] pik, byte[] block, String pan) {
		byte[] clear = des(pik, block, false);
		String p = pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] panBlock = hex("0000" + p);
		byte[] x = new byte[8];
		for (int i = 0; i < 8; i++) {
			x[i] = (byte) (clear[i] ^ panBlock[i]);
		}
		String pin = pinField(toHex(x));
		return pin != null ? pin : pinField(toHex(clear));
	}

	static String pinField(String h) {
		int n = Character.digit(h.charAt(1), 16);
		if (h.charAt(0) != '0' || n < 4 || n > 12 || !h.substring(2, 2 + n).matches("[0-9]+")
				|| !h.substring(2 + n).matches("F*")) {
			return null;
		}
		return h.substring(2, 2 + n);
	}

	static String tlv(String tag, String value) {
		int len = value.length() / 2;
		return tag + (len > 127 ? "81" : "") + String.format("%02X", len) + value;
	}

	/** the value of a tag in a TLV list */
	static String value(byte[] tlvs, String tag) {
		String s = toHex(tlvs);
		for (int i = 0; i + 4 <= s.length();) {
			int tl = (Integer.parseInt(s.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			String t = s.substring(i, i + tl);
			i += tl;
			int len = Integer.parseInt(s.substring(i, i + 2), 16);
			i += 2;
			if (len == 0x81) {
				len = Integer.parseInt(s.substring(i, i + 2), 16);
				i += 2;
			}
			if (t.equals(tag)) {
				return s.substring(i, i + len * 2);
			}
			i += len * 2;
		}
		return null;
	}

	static String trim(Object s) {
		return s == null ? null : ((String) s).trim();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}
}
