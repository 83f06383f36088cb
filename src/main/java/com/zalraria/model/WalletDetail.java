/*
 * One balance account entry with note, date, type and amount, kept as strings.
 */
package com.zalraria.model;

/** 交易明细（余额账户明细，JSON字段与属性同名） */
public class WalletDetail {
	private String remarks;
	private String createDate;
	private String detailType;
	/**
	 * The amount text as received; no sign or unit is applied by this class.
	 */
	private String amount;

	public String getRemarks() {
		return remarks;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getDetailType() {
		return detailType;
	}
	public String getAmount() {
		return amount;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public void setDetailType(String detailType) {
		this.detailType = detailType;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
}
