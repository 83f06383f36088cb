/*
 * Bean with a single serial number, read and written through accessors.
 */
package com.zalraria.model;

/** 设备（商户绑定的终端） */
public class DeviceBean {
	private String serialNo;

	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
