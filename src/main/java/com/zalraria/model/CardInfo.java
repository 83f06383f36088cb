/*
 * Persists card details in the app_card_info table through the xUtils database object returned by
 * App.getInstance().getDb(). The static helpers create the table, look up a card by number, list
 * the cards saved under the last login user, and insert a new card. Every helper catches its
 * database failure itself, so a failed lookup shows up as null and a failed write goes unnoticed
 * by the caller. The instance accessors only read and write fields, and the two transient fields
 * travel in memory without being stored.
 */
package com.zalraria.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.zalraria.common.AppConfig;
import com.zalraria.ui.App;

import java.util.List;

@Table(name="app_card_info")
public class CardInfo {
	@Id  
    private int id;
	@Column(column="accName")
	private String accName; 
	@Column(column="cardNo")
	private String cardNo; 
	@Column(column="cvn2")
	private String cvn2; 
	@Column(column="expireMonth")
	private String expireMonth; 
	@Column(column="expireYear")
	private String expireYear; 
	@Column(column="orderId")
	private String identityNo; 
	@Column(column="loginUser")
	private String loginUser; 
	@Column(column="tel")
	private String tel; 

	@Transient
	private String orderId; 
	@Transient
	private String amount; 
	private String shopOrderId;
	private String orderType;
	
	/**
	 * Builds the table from this class's annotations. A DbException is printed and swallowed, so
	 * callers cannot tell whether the table exists afterwards.
	 */
	public static void createTableIfNotExist(){
		try {
			App.getInstance().getDb().createTableIfNotExist(CardInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first row whose cardNo equals the argument. If several rows share the number,
	 * only one of them comes back. On any exception the stack trace is printed and null is
	 * returned, the same as when nothing matches.
	 */
	public static CardInfo findByCardNo(String cardNo){
		CardInfo	cardInfo = null;
		try{
			Selector sel = Selector.from(CardInfo.class)
					.where(WhereBuilder.b("cardNo", "=", cardNo));
			cardInfo = App.getInstance().getDb().findFirst(sel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cardInfo;
	}
	
	/**
	 * Filters on the loginUser column using AppConfig's last login user, so only cards saved under
	 * that name are listed. A DbException is swallowed without printing and leaves the result
	 * null, so callers must check for null.
	 */
	public static List<CardInfo> getCardInfoList(){
		List<CardInfo> list = null;
		try{
			String loginUser = AppConfig.getInstance().getLastLoginUser();
			Selector sel = Selector.from(CardInfo.class).where(WhereBuilder.b("loginUser", "=", loginUser));
			list = App.getInstance().getDb().findAll(sel);
		} catch (DbException e) {
		}
		return list;
	}
		
	/**
	 * Inserts without first looking for an existing row with the same card number; findByCardNo
	 * can be used for that check. Failures are printed and ignored.
	 */
	public static void save(CardInfo cardInfo) {
		try {
			App.getInstance().getDb().save(cardInfo);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	

	public String getAccName() {
		return accName;
	}
	public String getAmount() {
		return amount;
	}
	public String getCardNo() {
		return cardNo;
	}
	public String getCvn2() {
		return cvn2;
	}
	public String getExpireMonth() {
		return expireMonth;
	}
	public String getExpireYear() {
		return expireYear;
	}	
	public int getId() {
		return id;
	}

	public String getIdentityNo() {
		return identityNo;
	}
	public String getLoginUser() {
		return loginUser;
	}
	public String getOrderId() {
		return orderId;
	}
	public String getOrderType() {
		return orderType;
	}
	public String getShopOrderId() {
		return shopOrderId;
	}
	public String getTel() {
		return tel;
	}
	public void setAccName(String accName) {
		this.accName = accName;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setCvn2(String cvn2) {
		this.cvn2 = cvn2;
	}
	public void setExpireMonth(String expireMonth) {
		this.expireMonth = expireMonth;
	}
	public void setExpireYear(String expireYear) {
		this.expireYear = expireYear;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdentityNo(String identityNo) {
		this.identityNo = identityNo;
	}
	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}
	
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public void setShopOrderId(String shopOrderId) {
		this.shopOrderId = shopOrderId;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	
}
