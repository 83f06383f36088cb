/*
 * One points entry with note, date, type and amount, all strings as received.
 */
package com.zalraria.model;

/** 积分明细，integral单位为分（JSON字段与属性同名） */
public class IntegralDetail {
	private String remarks;
	private String createDate;
	private String detailType;
	/**
	 * Points in fen as a string; for example "150" stands for 1.50.
	 */
	private String integral;

	public String getRemarks() {
		return remarks;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getDetailType() {
		return detailType;
	}
	public String getIntegral() {
		return integral;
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
	public void setIntegral(String integral) {
		this.integral = integral;
	}
}
