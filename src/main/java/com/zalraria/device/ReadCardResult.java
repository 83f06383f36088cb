package com.zalraria.device;

public class ReadCardResult {
	/**
	 * 第一磁道数据
	 */
	private byte[] firstTrackData;

	/**
	 * 第二磁道数据
	 */
	private String secondTrackData;

	/**
	 * 第三磁道数据
	 */
	private byte[] thirdTrackData;

	/**
	 * 卡片序列号
	 */
	private String cardSequenceNumber;

	/**
	 * 卡片类型
	 */
	private CardType cardType;

	/**
	 * 卡号
	 */
	private String cardNo;

	/**
	 * 有效期
	 */
	private String effectiveDate;

	/**
	 * PIN
	 */
	private byte[] pin;

	/**
	 * 金额内容
	 */
	private String amount;

	/**
	 * IC卡的公共数据(55域)
	 */
	private byte[] field55Data;

	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * @return the cardNo
	 */
	public String getCardNo() {
		return cardNo;
	}

	/**
	 * @return the cardSequenceNumber
	 */
	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	/**
	 * @return the cardType
	 */
	public CardType getCardType() {
		return cardType;
	}

	/**
	 * @return the effectiveDate
	 */
	public String getEffectiveDate() {
		return effectiveDate;
	}

	/**
	 * @return the field55Data
	 */
	public byte[] getField55Data() {
		return field55Data;
	}

	/**
	 * @return the firstTrackData
	 */
	public byte[] getFirstTrackData() {
		return firstTrackData;
	}

	/**
	 * @return the pin
	 */
	public byte[] getPin() {
		return pin;
	}

	/**
	 * @return the secondTrackData
	 */
	public String getSecondTrackData() {
		return secondTrackData;
	}

	/**
	 * @return the thirdTrackData
	 */
	public byte[] getThirdTrackData() {
		return thirdTrackData;
	}

	/**
	 * @param amount
	 *            the amount to set
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * @param cardNo
	 *            the cardNo to set
	 */
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	/**
	 * @param cardSequenceNumber
	 *            the cardSequenceNumber to set
	 */
	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}

	/**
	 * @param cardType
	 *            the cardType to set
	 */
	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

	/**
	 * @param effectiveDate
	 *            the effectiveDate to set
	 */
	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	/**
	 * @param field55Data
	 *            the field55Data to set
	 */
	public void setField55Data(byte[] field55Data) {
		this.field55Data = field55Data;
	}

	/**
	 * @param firstTrackData
	 *            the firstTrackData to set
	 */
	public void setFirstTrackData(byte[] firstTrackData) {
		this.firstTrackData = firstTrackData;
	}

	/**
	 * @param pin
	 *            the pin to set
	 */
	public void setPin(byte[] pin) {
		this.pin = pin;
	}

	/**
	 * @param secondTrackData
	 *            the secondTrackData to set
	 */
	public void setSecondTrackData(String secondTrackData) {
		this.secondTrackData = secondTrackData;
	}

	/**
	 * @param thirdTrackData
	 *            the thirdTrackData to set
	 */
	public void setThirdTrackData(byte[] thirdTrackData) {
		this.thirdTrackData = thirdTrackData;
	}
}
