/*
 * Mirrors one shop order as a flat bean of String fields filled from JSON through its setters.
 * Every value, numeric or not, is kept as the raw string, so counts, amounts, status codes and
 * dates need parsing by the caller. A missing JSON field leaves its property null.
 */
package com.zalraria.model;

/** 商城订单（JSON字段与属性同名，金额单位为分，日期格式yyyy-MM-ddTHH:mm:ss） */
public class ShopOrder {
	private String id;
	private String goodsId;
	private String goodsName;
	private String goodsImageUrl;
	/**
	 * A string count, unlike ShopGoods.goodsNum, which is an int.
	 */
	private String goodsNumber;
	private String orderId;
	/**
	 * price and totalPrice are strings in fen, so a stored "1250" means 12.50. Nothing here checks
	 * that totalPrice equals price times goodsNumber.
	 */
	private String price;
	private String totalPrice;
	/**
	 * Pay type and the three status values are raw strings with no mapping here; PayType.parse
	 * takes an int, so the text must be parsed first.
	 */
	private String payType;
	private String payStatus;
	private String sendStatus;
	private String orderStatus;
	/**
	 * linkman, tel, address and postCode carry the delivery details under the same names that
	 * ShopReceivingAddress uses.
	 */
	private String linkman;
	private String tel;
	private String address;
	private String postCode;
	/**
	 * integral and alsoNeedAmount are strings in the same form as the matching ShopGoods fields.
	 */
	private String integral;
	private String alsoNeedAmount;
	/**
	 * Both dates stay as text. Turning them into Date needs a parser for the pattern in the class
	 * comment, including the literal T between date and time.
	 */
	private String createDate;
	private String payDate;

	public String getId() {
		return id;
	}
	public String getGoodsId() {
		return goodsId;
	}
	public String getGoodsName() {
		return goodsName;
	}
	public String getGoodsImageUrl() {
		return goodsImageUrl;
	}
	public String getGoodsNumber() {
		return goodsNumber;
	}
	public String getOrderId() {
		return orderId;
	}
	public String getPrice() {
		return price;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public String getPayType() {
		return payType;
	}
	public String getPayStatus() {
		return payStatus;
	}
	public String getSendStatus() {
		return sendStatus;
	}
	public String getOrderStatus() {
		return orderStatus;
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
	public String getIntegral() {
		return integral;
	}
	public String getAlsoNeedAmount() {
		return alsoNeedAmount;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getPayDate() {
		return payDate;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
	public void setGoodsImageUrl(String goodsImageUrl) {
		this.goodsImageUrl = goodsImageUrl;
	}
	public void setGoodsNumber(String goodsNumber) {
		this.goodsNumber = goodsNumber;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}
	public void setPayType(String payType) {
		this.payType = payType;
	}
	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}
	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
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
	public void setIntegral(String integral) {
		this.integral = integral;
	}
	public void setAlsoNeedAmount(String alsoNeedAmount) {
		this.alsoNeedAmount = alsoNeedAmount;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public void setPayDate(String payDate) {
		this.payDate = payDate;
	}
}
