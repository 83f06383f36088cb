/*
 * Checks ISO 8583 packing by TransactionMessage and ISOEPAYPackager. A full 0200 consume request
 * is packed to exact hex, then read back both raw and through TransactionResponse. A hand-built
 * 0810 with field 28 is unpacked, and over-long values must make pack throw.
 */
package com.zalraria.protocol.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zalraria.core.message.MessageException;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.protocol.packager.ISOEPAYPackager;

import org.junit.Test;

public class TransactionMessageTest {

	private static TransactionMessage.TransactionRequest consume() {
		// The declared list includes fields that are never set, such as 12, 13, 15 and 26; the
		// expected bitmap shows only fields with values are packed.
		TransactionMessage.TransactionRequest req = new TransactionMessage.TransactionRequest("0200",
				new int[] { 2, 3, 4, 11, 12, 13, 14, 15, 22, 23, 25, 26, 32, 35, 36, 37, 38, 39, 41, 42, 44, 49, 52,
						53, 55, 60, 62, 63, 64 });
		req.setPan("6222600110012345678");
		req.setProcessCode("000000");
		req.setAmount("1000");
		req.setTraceNumber("000001");
		req.setEffectiveDate("2912");
		req.setEntryMode("051");
		req.setCardSerialNum("001");
		req.setServiceCondCode(0);
		req.setSecondTrackData("6222600110012345678=29121010000012345");
		req.setTerminalNo("10000001");
		req.setMerchantNo("100000000000001");
		req.setCurrencyCode("156");
		req.setPin(ISOUtils.hex2byte("0102030405060708"));
		req.setIcCardTranData(ISOUtils.hex2byte("9F26081122334455667788"));
		req.setCustomField("22000001000501000");
		req.setMsgAuthCode(ISOUtils.hex2byte("A1A2A3A4A5A6A7A8"));
		return req;
	}

	@Test
	public void packsAndUnpacksConsumeRequest() throws Exception {
		byte[] b = consume().pack();
		// Bitmap check: 0x70 sets bits 2, 3 and 4; 0x92 sets 49, 52 and 55; 0x11 sets 60 and 64.
		String expected = "0200" // MTI, BCD
				+ "70240680" + "20C09211" // bitmap: 2 3 4 | 11 14 | 22 23 | 25 | 35 | 41 42 | 49 52 55 | 60 64
				+ "19" + "62226001100123456780" // f2 LLNUM: length 19, right nibble pad
				+ "000000" + "000000001000" + "000001" + "2912" // f3 f4 f11 f14
				+ "0510" + "0010" + "00" // f22 f23 (right pad), f25
				+ "37" + "6222600110012345678D291210100000123450" // f35 LLNUM: 37 digits, '=' as nibble D
				+ "3130303030303031" + "313030303030303030303030303031" + "313536" // f41 f42 f49 ASCII
				+ "0102030405060708" // f52
				+ "0011" + "9F26081122334455667788" // f55 LLLBINARY: 11 bytes
				+ "0017" + "220000010005010000" // f60 LLLNUM: 17 digits, right nibble pad
				+ "A1A2A3A4A5A6A7A8"; // f64
		// Comparing the full hex makes any change in a length prefix, nibble pad or encoding fail.
		assertEquals(expected, ISOUtils.hexString(b));

		// The raw unpack returns an array indexed by field number, with the MTI at 0. The '=' in
		// f35 comes back from nibble D.
		Object[] f = new ISOEPAYPackager().unpack(b);
		assertEquals("0200", f[0]);
		assertEquals("6222600110012345678", f[2]);
		assertEquals("6222600110012345678=29121010000012345", f[35]);
		assertEquals("10000001", f[41]);
		TransactionMessage.TransactionResponse resp = new TransactionMessage.TransactionResponse();
		resp.unpack(b);
		assertEquals("22000001000501000", resp.getCustomField());
		assertArrayEquals(ISOUtils.hex2byte("9F26081122334455667788"), resp.getIcCardTranData());
	}

	@Test
	public void unpacksFeeField28() throws Exception {
		// 0810 with f28 (fee, 8 digits) and f39
		Object[] f = new ISOEPAYPackager().unpack(ISOUtils.hex2byte("0810" + "0000001002000000" + "00000150" + "3030"));
		// Bitmap 0000001002000000: byte 4 is 0x10, which is bit 28, and byte 5 is 0x02, which is
		// bit 39. The value 3030 unpacks as ASCII "00".
		assertEquals("00000150", f[28]);
		assertEquals("00", f[39]);
	}

	@Test
	public void refusesTooLongValue() {
		TransactionMessage.TransactionRequest req = consume();
		// The terminal number has nine characters, one more than the valid "10000001".
		req.setTerminalNo("100000012");
		assertThrows(MessageException.class, req::pack);
		req = consume();
		// The PAN has 20 digits, one more than the 19 the consume uses.
		req.setPan("62226001100123456789");
		assertThrows(MessageException.class, req::pack);
	}
}
