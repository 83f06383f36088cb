/* Stand-in for the Newland ME reader SDK (com.newland.*): the EMV module: reads the test card's chip and takes the host's answer. */
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

import simreader.SimReader;

public class EmvModule {

	private final SimReader reader;

	public EmvModule(SimReader reader) {
		this.reader = reader;
	}

	/** Runs the chip up to the online request (amount in yuan, may be null). */
	public EmvTransInfo startEmv(BigDecimal amount) {
		long cents = amount == null ? 0 : amount.movePointRight(2).longValue();
		return new EmvTransInfo(reader.icc(cents));
	}

	/** Gives the card the host's answer; the card accepts an approval. */
	public boolean secondIssuance(String responseCode, byte[] issuerData) {
		return "00".equals(responseCode);
	}

	public static class EmvTransInfo {

		private final byte[] iccData;

		EmvTransInfo(byte[] iccData) {
			this.iccData = iccData;
		}

		public String getCardNo() {
			return SimReader.card("pan");
		}

		public String getTrack_2_eqv_data() {
			return SimReader.card("track2");
		}

		public String getCardSequenceNumber() {
			return SimReader.card("cardSeq");
		}

		public String getCardExpirationDate() {
			return SimReader.card("expiry");
		}

		public byte[] getIccData() {
			return iccData;
		}
	}
}
