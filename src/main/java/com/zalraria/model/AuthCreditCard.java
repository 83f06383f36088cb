/*
 * Plain bean for one verified credit card, filled through setters and read through getters.
 */
package com.zalraria.model;

/** 快捷支付已认证的信用卡（JSON字段与属性同名） */
public class AuthCreditCard {
	private String id;
	private String bankName;
	/**
	 * The account number is kept exactly as received; nothing here masks or formats it.
	 */
	private String acctNo;
	private String cardType;

	public String getId() {
		return id;
	}
	public String getBankName() {
		return bankName;
	}
	public String getAcctNo() {
		return acctNo;
	}
	public String getCardType() {
		return cardType;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public void setAcctNo(String acctNo) {
		this.acctNo = acctNo;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
}
