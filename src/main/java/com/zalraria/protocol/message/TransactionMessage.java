/*
 * Models one ISO 8583 message as an array of 65 slots indexed by field number, with slot 0 used
 * for the message type. Requests fill slots through typed setters, and pack copies the type code
 * and only the template's field numbers into a fresh array for the shared ISOEPAYPackager.
 * Responses replace the whole array with the packager's unpack result and read fields back through
 * getters. Strings and byte arrays are stored as given, so each getter's cast must match what was
 * put in that slot.
 */
package com.zalraria.protocol.message;

import com.zalraria.core.message.MessageException;
import com.zalraria.protocol.packager.ISOEPAYPackager;

/**
 * 交易报文：不带TPDU和报文头的ISO8583报文（报文类型 + 位图 + 各域），按ISOEPAYPackager打包
 */
public abstract class TransactionMessage {
	/**
	 * One packager instance is shared by every request and response.
	 */
	protected static final ISOEPAYPackager packager = new ISOEPAYPackager();

	/** 域值，下标为域号 */
	protected Object[] fields = new Object[65];

	/**
	 * Casts the raw slot: a slot holding the other type throws ClassCastException, and an unset
	 * slot gives null.
	 */
	protected String getString(int no) {
		return (String) fields[no];
	}

	protected byte[] getBytes(int no) {
		return (byte[]) fields[no];
	}

	/** 60 自定义域 */
	public String getCustomField() {
		return getString(60);
	}

	/** 55 IC卡数据域 */
	public byte[] getIcCardTranData() {
		return getBytes(55);
	}

	/** 39 应答码 */
	public void setResponseCode(String responseCode) {
		// Sits on the base type, so a response's code can be overwritten too; a later unpack
		// replaces the whole array and drops such a value.
		fields[39] = responseCode;
	}

	/**
	 * 请求报文：只打包模板中已设置的域
	 */
	public static class TransactionRequest extends TransactionMessage {
		private String mti;
		/**
		 * Only these field numbers are copied by pack; values set on other numbers stay in fields
		 * but never reach the packager.
		 */
		private int[] template;
		/** APP流水号，不是报文域 */
		private String appFlowNo;

		/**
		 * @param mti 报文类型，如"0200"
		 * @param template 可出现的域号
		 */
		public TransactionRequest(String mti, int[] template) {
			this.mti = mti;
			this.template = template;
		}

		/**
		 * 打包
		 *
		 * @return 报文类型 + 位图 + 模板中已设置的域
		 * @throws MessageException 域值超长或非法
		 */
		public byte[] pack() throws MessageException {
			// Copying into a new array leaves fields untouched, so pack can run again after values
			// change. Example: with template {3, 4, 11, 64} and field 2 also set, the type code
			// plus fields 3, 4, 11 and 64 are passed on and field 2 is left out.
			Object[] f = new Object[fields.length];
			f[0] = mti;
			for (int no : template) {
				f[no] = fields[no];
			}
			return packager.pack(f);
		}

		public String getPan() {
			return getString(2);
		}

		public void setPan(String pan) {
			fields[2] = pan;
		}

		public String getProcessCode() {
			return getString(3);
		}

		public void setProcessCode(String processCode) {
			fields[3] = processCode;
		}

		/** 4 交易金额，单位分 */
		public String getAmount() {
			return getString(4);
		}

		public void setAmount(String amount) {
			fields[4] = amount;
		}

		public String getTraceNumber() {
			return getString(11);
		}

		public void setTraceNumber(String traceNumber) {
			fields[11] = traceNumber;
		}

		/** 14 卡有效期YYMM */
		public String getEffectiveDate() {
			return getString(14);
		}

		public void setEffectiveDate(String effectiveDate) {
			fields[14] = effectiveDate;
		}

		public String getEntryMode() {
			return getString(22);
		}

		public void setEntryMode(String entryMode) {
			fields[22] = entryMode;
		}

		public String getCardSerialNum() {
			return getString(23);
		}

		public void setCardSerialNum(String cardSerialNum) {
			fields[23] = cardSerialNum;
		}

		/** 25 服务点条件码 */
		public int getServiceCondCode() {
			// An unset field reads as 0; a stored value that is not a number makes parseInt throw
			// NumberFormatException.
			return fields[25] == null ? 0 : Integer.parseInt(getString(25));
		}

		public void setServiceCondCode(int serviceCondCode) {
			// Pads to two digits: 0 becomes "00" and 5 becomes "05", while 123 stays "123" because
			// %02d only sets a minimum width.
			fields[25] = String.format("%02d", serviceCondCode);
		}

		/** 35 二磁道数据，'='打包为半字节D */
		public void setSecondTrackData(String secondTrackData) {
			fields[35] = secondTrackData;
		}

		public void setRefNo(String refNo) {
			fields[37] = refNo;
		}

		public void setAuthorizationCode(String authorizationCode) {
			fields[38] = authorizationCode;
		}

		public void setTerminalNo(String terminalNo) {
			fields[41] = terminalNo;
		}

		public void setMerchantNo(String merchantNo) {
			fields[42] = merchantNo;
		}

		public String getCurrencyCode() {
			return getString(49);
		}

		public void setCurrencyCode(String currencyCode) {
			fields[49] = currencyCode;
		}

		/** 52 PIN密文 */
		public void setPin(byte[] pin) {
			fields[52] = pin;
		}

		public void setIcCardTranData(byte[] icCardTranData) {
			fields[55] = icCardTranData;
		}

		public void setCustomField(String customField) {
			fields[60] = customField;
		}

		/** 61 原始信息域：原批次号 + 原流水号 */
		public void setOriginalInfoDomain(String originalInfoDomain) {
			fields[61] = originalInfoDomain;
		}

		/** 62 终端密钥等数据 */
		public void setTerminalKey(byte[] terminalKey) {
			fields[62] = terminalKey;
		}

		public void setOperatorNo(String operatorNo) {
			fields[63] = operatorNo;
		}

		/** 64 MAC */
		public void setMsgAuthCode(byte[] msgAuthCode) {
			fields[64] = msgAuthCode;
		}

		public String getAppFlowNo() {
			return appFlowNo;
		}

		public void setAppFlowNo(String appFlowNo) {
			// Kept in its own field rather than in the slots, so pack never sends it.
			this.appFlowNo = appFlowNo;
		}
	}

	/**
	 * 响应报文
	 */
	public static class TransactionResponse extends TransactionMessage {

		/**
		 * 解包
		 *
		 * @param b 报文类型 + 位图 + 各域
		 * @throws MessageException 数据不足或非法
		 */
		public void unpack(byte[] b) throws MessageException {
			// Replaces the array outright with what the packager returns, so anything set earlier
			// on this object is discarded.
			fields = packager.unpack(b);
		}

		public String getResponseCode() {
			return getString(39);
		}

		public String getRefNo() {
			return getString(37);
		}

		/** 54 余额 */
		public String getAdditionalAmount() {
			return getString(54);
		}

		public byte[] getTerminalKey() {
			return getBytes(62);
		}
	}
}
