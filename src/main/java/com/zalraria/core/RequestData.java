package com.zalraria.core;

/**
 * 请求数据
 * 
 *
 */
public class RequestData {
	/**平台编码*/
	private String platform;
	/**交易码*/
	private String transType;
	/**交易请求日期*/
	private String reqDate;
	/**交易请求时间*/
	private String reqTime;
	/**交易流水号*/
	private String serialNo;
	/**版本号*/
	private String version;
	/**报文体*/
	private byte[] packageData;
	/**报文类型*/
	private String packageType;
	/**应用标识*/
	private String appTag;
	/**APP流水号*/
	private String appFlowNo;
	/**
	 * Gets the app flow no.
	 *
	 * @return the app flow no
	 */
	public String getAppFlowNo() {
		return appFlowNo;
	}
	
	/**
	 * Gets the app tag.
	 *
	 * @return the app tag
	 */
	public String getAppTag() {
		return appTag;
	}
	
	/**
	 * Gets the package data.
	 *
	 * @return the package data
	 */
	public byte[] getPackageData() {
		// Returns the stored array itself, so edits to it change this request's body.
		return packageData;
	}
	
	/**
	 * Gets the package type.
	 *
	 * @return the package type
	 */
	public String getPackageType() {
		return packageType;
	}
	
	/**
	 * Gets the platform.
	 *
	 * @return the platform
	 */
	public String getPlatform() {
		return platform;
	}
	
	/**
	 * Gets the req date.
	 *
	 * @return the req date
	 */
	public String getReqDate() {
		return reqDate;
	}
	
	/**
	 * Gets the req time.
	 *
	 * @return the req time
	 */
	public String getReqTime() {
		return reqTime;
	}
	
	/**
	 * Gets the serial no.
	 *
	 * @return the serial no
	 */
	public String getSerialNo() {
		return serialNo;
	}
	
	/**
	 * Gets the trans type.
	 *
	 * @return the trans type
	 */
	public String getTransType() {
		return transType;
	}
	
	/**
	 * Gets the version.
	 *
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Sets the app flow no.
	 *
	 * @param appFlowNo the new app flow no
	 */
	public void setAppFlowNo(String appFlowNo) {
		this.appFlowNo = appFlowNo;
	}
	
	/**
	 * Sets the app tag.
	 *
	 * @param appTag the new app tag
	 */
	public void setAppTag(String appTag) {
		this.appTag = appTag;
	}
	
	/**
	 * Sets the package data.
	 *
	 * @param packageData the new package data
	 */
	public void setPackageData(byte[] packageData) {
		// Keeps the caller's array reference; later changes to that array alter this request.
		this.packageData = packageData;
	}
	
	/**
	 * Sets the package type.
	 *
	 * @param packageType the new package type
	 */
	public void setPackageType(String packageType) {
		// PackageType defines "0" for packed data and "1" for raw bytes; any other string is
		// accepted here too.
		this.packageType = packageType;
	}
	
	/**
	 * Sets the platform.
	 *
	 * @param platform the new platform
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	/**
	 * Sets the req date.
	 *
	 * @param reqDate the new req date
	 */
	public void setReqDate(String reqDate) {
		// Any string is stored; no date or time format is checked here.
		this.reqDate = reqDate;
	}
	
	/**
	 * Sets the req time.
	 *
	 * @param reqTime the new req time
	 */
	public void setReqTime(String reqTime) {
		this.reqTime = reqTime;
	}
	
	/**
	 * Sets the serial no.
	 *
	 * @param serialNo the new serial no
	 */
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	
	/**
	 * Sets the trans type.
	 *
	 * @param transType the new trans type
	 */
	public void setTransType(String transType) {
		this.transType = transType;
	}
	
	/**
	 * Sets the version.
	 *
	 * @param version the new version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	
}
