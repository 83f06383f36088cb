/*
 * One delivery address, held as strings filled from JSON through setters.
 */
package com.zalraria.model;

/** 商城收货地址，isDefault为"1"时是默认地址（JSON字段与属性同名） */
public class ShopReceivingAddress {
	/**
	 * The id is a string like every other field here.
	 */
	private String id;
	private String linkman;
	private String tel;
	private String address;
	private String postCode;
	/**
	 * A string flag, so callers compare it with "1"; any other value, including null, means not
	 * the default.
	 */
	private String isDefault;

	public String getId() {
		return id;
	}
	public String getLinkman() {
		return linkman;
	}
	public String getTel() {
		return tel;
	}
	public String getAddress() {
		return address;
	}
	public String getPostCode() {
		return postCode;
	}
	public String getIsDefault() {
		return isDefault;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}
	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}
}
