/*
 * Serializable record of one transaction. Each field carries a JsonColumn annotation whose name
 * matches the field's own name. Besides plain accessors, three getters format values for display:
 * the amount is passed through PayUtils with the yuan sign appended, the card number is shortened
 * and then masked by PayUtils, and the date has its T separator turned into a space. The masking
 * getter also rewrites the stored card number, so the order in which getters are called affects
 * what getCardNo returns.
 */
package com.zalraria.model;

import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonColumn;

import java.io.Serializable;

public class TransDetail implements Serializable{
	private static final long serialVersionUID = 7246018473210759874L;
	@JsonColumn(name = "appFlowNo")
	private String appFlowNo;
	@JsonColumn(name = "batchNo")
	private String batchNo;
	@JsonColumn(name = "cardNo")
	private String cardNo;
	@JsonColumn(name = "chType")
	private String chType;
	@JsonColumn(name = "id")
	private String id;
	@JsonColumn(name = "merchantId")
	private String merchantId;
	@JsonColumn(name = "merchantName")
	private String merchantName;
	@JsonColumn(name = "refNo")
	private String refNo;
	@JsonColumn(name = "status")
	private String status;
	@JsonColumn(name = "terminalId")
	private String terminalId;
	@JsonColumn(name = "traceNo")
	private String traceNo;
	@JsonColumn(name = "transDate")
	private String transDate;
	@JsonColumn(name = "txAmt")
	private String txAmt;

	public String getAppFlowNo() {
		return appFlowNo;
	}
	public String getBatchNo() {
		return batchNo;
	}
	public String getCardNo() {
		return cardNo;
	}
	public String getChType() {
		return chType;
	}
	/**
	 * Hands the raw txAmt string to PayUtils.formatAmountFTY, which does the conversion, then
	 * appends 元.
	 */
	public String getFormatTxAmt() {
		return PayUtils.formatAmountFTY(txAmt)+"元";
	}
	public String getId() {
		return id;
	}
	/**
	 * Numbers longer than 20 characters are cut to their first 12 and last 4 characters, which are
	 * 16 in all. For example, a 22-character value keeps indexes 0 to 11 and 18 to 21. The
	 * shortened value is written back into cardNo, and a null cardNo throws a NullPointerException
	 * here.
	 */
	public String getMaskCardNo() {
		if(cardNo.length()>20){
			cardNo = cardNo.substring(0,12)+cardNo.substring(cardNo.length()-4);
		}
		return PayUtils.formatMaskCardNo(cardNo);
	}
	public String getMerchantId() {
		return merchantId;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public String getRefNo() {
		return refNo;
	}
	public String getStatus() {
		return status;
	}
	public String getTerminalId() {
		return terminalId;
	}
	public String getTraceNo() {
		return traceNo;
	}
	public String getTransDate() {
		// Replaces every T with a space, so a value such as yyyy-MM-ddTHH:mm:ss comes back as
		// yyyy-MM-dd HH:mm:ss. A null date stays null.
		if(transDate!=null)
			return transDate.replace("T", " ");
		return null;
	}
	public String getTxAmt() {
		return txAmt;
	}
	public void setAppFlowNo(String appFlowNo) {
		this.appFlowNo = appFlowNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public void setChType(String chType) {
		this.chType = chType;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public void setTxAmt(String txAmt) {
		this.txAmt = txAmt;
	}
}
