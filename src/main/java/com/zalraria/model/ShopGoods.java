/*
 * Holds one shop item through the order flow: the catalogue fields filled from JSON, the buyer's
 * choices and delivery details filled when an order is placed, and a linked ShopOrder. Prices are
 * floats, while quantities and totals are mixed: goodsNum and payType are ints, while totalPrice,
 * integral and alsoNeedAmount are strings. The two dates are Date objects, unlike the string dates
 * in ShopOrder.
 */
package com.zalraria.model;

import java.util.Date;

/**
 * 商城商品。id、name、actualPrice、marketPrice、imageUrl、bonus、freightBonus来自JSON（字段与属性同名），
 * 其余为下单时填写的信息。
 */
public class ShopGoods {
	private String id;
	private String name;
	/**
	 * Float prices, unlike the string amounts used elsewhere; a float cannot hold decimal values
	 * such as 0.1 exactly.
	 */
	private float actualPrice;
	private float marketPrice;
	private String imageUrl;
	/**
	 * bonus and freightBonus stay as the JSON strings; nothing here parses them into numbers.
	 */
	private String bonus;
	private String freightBonus;
	/**
	 * Quantity chosen for the order; it is 0 until set.
	 */
	private int goodsNum;
	/**
	 * The order total is text, so it is not recomputed from actualPrice and goodsNum here.
	 */
	private String totalPrice;
	private int payType;
	private String userName;
	private String tel;
	private String postcode;
	private String address;
	private String integral;
	private String alsoNeedAmount;
	private String orderId;
	/**
	 * Date objects, null until set; ShopOrder keeps its dates as strings instead.
	 */
	private Date createDate;
	private Date payDate;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public float getActualPrice() {
		return actualPrice;
	}
	public float getMarketPrice() {
		return marketPrice;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getBonus() {
		return bonus;
	}
	public String getFreightBonus() {
		return freightBonus;
	}
	public int getGoodsNum() {
		return goodsNum;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public int getPayType() {
		return payType;
	}
	public String getUserName() {
		return userName;
	}
	public String getTel() {
		return tel;
	}
	public String getPostcode() {
		return postcode;
	}
	public String getAddress() {
		return address;
	}
	public String getIntegral() {
		return integral;
	}
	public String getAlsoNeedAmount() {
		return alsoNeedAmount;
	}
	public String getOrderId() {
		return orderId;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public Date getPayDate() {
		return payDate;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setActualPrice(float actualPrice) {
		this.actualPrice = actualPrice;
	}
	public void setMarketPrice(float marketPrice) {
		this.marketPrice = marketPrice;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setBonus(String bonus) {
		this.bonus = bonus;
	}
	public void setFreightBonus(String freightBonus) {
		this.freightBonus = freightBonus;
	}
	public void setGoodsNum(int goodsNum) {
		this.goodsNum = goodsNum;
	}
	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}
	public void setPayType(int payType) {
		this.payType = payType;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setIntegral(String integral) {
		this.integral = integral;
	}
	public void setAlsoNeedAmount(String alsoNeedAmount) {
		this.alsoNeedAmount = alsoNeedAmount;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	/**
	 * Declared after the other accessors; it is null until an order is attached, and nothing here
	 * keeps it in step with orderId.
	 */
	private ShopOrder orderInfo;

	public ShopOrder getOrderInfo() {
		return orderInfo;
	}
	public void setOrderInfo(ShopOrder orderInfo) {
		this.orderInfo = orderInfo;
	}
}
