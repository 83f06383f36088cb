/*
 * Mutable bag of the current terminal's identifiers, counters and setup flags. Each value is only
 * stored and returned, with no checks and no defaults beyond Java's null and false.
 */
package com.zalraria.model;

/** 当前设备（终端）参数：序列号、商户号、终端号、批次号、流水号及主密钥/IC参数/签到状态 */
public class DeviceParams {
	private String sn;
	private String merchantNo;
	private String terminalNo;
	/**
	 * A second merchant and terminal number pair, kept apart from merchantNo and terminalNo.
	 */
	private String chMerchantNo;
	private String chTerminalNo;
	/**
	 * Batch and trace numbers are strings, so any increment or zero padding has to be done by the
	 * code that sets them.
	 */
	private String batchNo;
	private String traceNo;
	private String operatorNo;
	/**
	 * All three flags start false on a new instance.
	 */
	private boolean mainKeyLoaded;
	private boolean signIn;
	private boolean icParamLoaded;

	/**
	 * The sn accessors use upper-case SN, so bean tools that derive names from getters see a
	 * property named SN rather than sn.
	 */
	public String getSN() {
		return sn;
	}
	public String getMerchantNo() {
		return merchantNo;
	}
	public String getTerminalNo() {
		return terminalNo;
	}
	public String getChMerchantNo() {
		return chMerchantNo;
	}
	public String getChTerminalNo() {
		return chTerminalNo;
	}
	public String getBatchNo() {
		return batchNo;
	}
	public String getTraceNo() {
		return traceNo;
	}
	public String getOperatorNo() {
		return operatorNo;
	}
	public boolean isMainKeyLoaded() {
		return mainKeyLoaded;
	}
	public boolean isSignIn() {
		return signIn;
	}
	public boolean isIcParamLoaded() {
		return icParamLoaded;
	}
	public void setSN(String sn) {
		this.sn = sn;
	}
	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}
	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}
	public void setChMerchantNo(String chMerchantNo) {
		this.chMerchantNo = chMerchantNo;
	}
	public void setChTerminalNo(String chTerminalNo) {
		this.chTerminalNo = chTerminalNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}
	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}
	public void setMainKeyLoaded(boolean mainKeyLoaded) {
		this.mainKeyLoaded = mainKeyLoaded;
	}
	public void setSignIn(boolean signIn) {
		this.signIn = signIn;
	}
	public void setIcParamLoaded(boolean icParamLoaded) {
		this.icParamLoaded = icParamLoaded;
	}
}
