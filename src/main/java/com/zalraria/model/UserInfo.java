/*
 * Holds a user's merchant account data, covering status codes, commission, settlement card details
 * and quick-pay and pay-password flags, behind plain accessors. Three members do more than copy a
 * field. getBindStatus turns the bindingStatus code into a boolean, isSupportT0 does the same for
 * merchantT0Status, and setSettleCardNo normalises the card number on the way in. Status values
 * are kept as strings and compared against fixed codes. The class adds no validation or defaults,
 * so unset strings and the Date stay null and the booleans stay false.
 */
package com.zalraria.model;

import java.util.Date;

public class UserInfo {
	private String bindingStatus;
	private String commission;
	private String commissionType;
	private String controlBitmap;
	private String identityNo;
	private boolean isOpenQuickPay;
	private boolean isSetPayPwd;
	private String merchantName;
	private String merchantNo;
	private String merchantRefuseInfo;
	private String merchantStatus;
	private String merchantT0Status;
	private String olPayType;
	private Date openQuickPayDate;
	private String parentOrganId;
	private String regOrganId;
	private String settleAccName;
	private String settleBranch;
	private String settleCardNo;
	private String t0RefuseReason;
	private String tel;
	
	/**
	 * Calling equals on the literal means a null bindingStatus gives false instead of throwing.
	 * Any value other than exactly "1", for example " 1" or "01", is also false.
	 */
	public boolean getBindStatus(){
		return "1".equals(bindingStatus);
	}
	public String getBindingStatus() {
		return bindingStatus;
	}
	public String getCommission() {
		return commission;
	}
	public String getCommissionType() {
		return commissionType;
	}
	public String getControlBitmap() {
		return controlBitmap;
	}
	public String getIdentityNo() {
		return identityNo;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public String getMerchantNo() {
		return merchantNo;
	}
	public String getMerchantRefuseInfo() {
		return merchantRefuseInfo;
	}
	public String getMerchantStatus() {
		return merchantStatus;
	}
	public String getMerchantT0Status() {
		return merchantT0Status;
	}
	public String getOlPayType() {
		return olPayType;
	}
	public Date getOpenQuickPayDate() {
		return openQuickPayDate;
	}
	public String getParentOrganId() {
		return parentOrganId;
	}
	public String getRegOrganId() {
		return regOrganId;
	}
	public String getSettleAccName() {
		return settleAccName;
	}
	public String getSettleBranch() {
		return settleBranch;
	}
	public String getSettleCardNo() {
		return settleCardNo;
	}
	public String getT0RefuseReason() {
		return t0RefuseReason;
	}
	public String getTel() {
		return tel;
	}
	public boolean isOpenQuickPay() {
		return isOpenQuickPay;
	}
	public boolean isSetPayPwd() {
		return isSetPayPwd;
	}
	/**
	 * True only for the exact code "4". A null or any other status returns false.
	 */
	public boolean isSupportT0(){
		if(merchantT0Status!=null&&merchantT0Status.equals("4"))
			return true;
		return false;
	}
	public void setBindingStatus(String bindingStatus) {
		this.bindingStatus = bindingStatus;
	}
	public void setCommission(String commission) {
		this.commission = commission;
	}

	public void setCommissionType(String commissionType) {
		this.commissionType = commissionType;
	}

	public void setControlBitmap(String controlBitmap) {
		this.controlBitmap = controlBitmap;
	}

	public void setIdentityNo(String identityNo) {
		this.identityNo = identityNo;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public void setMerchantRefuseInfo(String merchantRefuseInfo) {
		this.merchantRefuseInfo = merchantRefuseInfo;
	}

	public void setMerchantStatus(String merchantStatus) {
		this.merchantStatus = merchantStatus;
	}

	public void setMerchantT0Status(String merchantT0Status) {
		this.merchantT0Status = merchantT0Status;
	}

	public void setOlPayType(String olPayType) {
		this.olPayType = olPayType;
	}

	public void setOpenQuickPay(boolean isOpenQuickPay) {
		
		this.isOpenQuickPay = isOpenQuickPay;
	}

	public void setOpenQuickPayDate(Date openQuickPayDate) {
		this.openQuickPayDate = openQuickPayDate;
	}

	public void setParentOrganId(String parentOrganId) {
		this.parentOrganId = parentOrganId;
	}

	public void setRegOrganId(String regOrganId) {
		this.regOrganId = regOrganId;
	}

	public void setSetPayPwd(boolean isSetPayPwd) {
		this.isSetPayPwd = isSetPayPwd;
	}

	public void setSettleAccName(String settleAccName) {
		this.settleAccName = settleAccName;
	}

	public void setSettleBranch(String settleBranch) {
		this.settleBranch = settleBranch;
	}

	public void setSettleCardNo(String settleCardNo) {
		// Removes just one leading A, so "A1234" is stored as "1234" and "AA12" as "A12". Values
		// without the prefix, including null, are stored unchanged, and getSettleCardNo returns
		// the stripped form.
		if(settleCardNo!=null && settleCardNo.startsWith("A")){
			settleCardNo = settleCardNo.substring(1);//去掉前面的字母A
		}
		
		this.settleCardNo = settleCardNo;
	}

	public void setT0RefuseReason(String t0RefuseReason) {
		this.t0RefuseReason = t0RefuseReason;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}
}
