/*
 * One bonus account entry with its note, date, type and amount, all kept as strings.
 */
package com.zalraria.model;

/** e币明细（JSON字段与属性同名） */
public class BonusDetail {
	private String remarks;
	private String createDate;
	private String detailType;
	/**
	 * The amount text as received; no sign or unit is applied here.
	 */
	private String bonus;

	public String getRemarks() {
		return remarks;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getDetailType() {
		return detailType;
	}
	public String getBonus() {
		return bonus;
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
	public void setBonus(String bonus) {
		this.bonus = bonus;
	}
}
