/*
 * Plain mutable holder for one response: a code, a message and a body, all strings. Every value
 * starts as null, and the setters store whatever they are given without any check.
 */
package com.zalraria.core;

/**
 * 响应数据
 */
public class ResponseData {
	/**响应码*/
	private String respCode;
	/**响应信息*/
	private String respMsg;
	/**报文体，Base64*/
	private String packageData;

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getRespMsg() {
		return respMsg;
	}

	public void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}

	public String getPackageData() {
		return packageData;
	}

	public void setPackageData(String packageData) {
		this.packageData = packageData;
	}
}
