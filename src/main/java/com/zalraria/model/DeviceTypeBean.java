/*
 * Pairs a display name with a DeviceType and a selection flag for a list of choices.
 */
package com.zalraria.model;

import com.zalraria.device.DeviceType;

/** 可选的设备类型 */
public class DeviceTypeBean {
	private String name;
	private DeviceType deviceType;
	/**
	 * Starts false. Only the setter changes it; name and type are fixed at construction.
	 */
	private boolean select;

	public DeviceTypeBean(String name, DeviceType deviceType) {
		this.name = name;
		this.deviceType = deviceType;
	}

	public String getName() {
		return name;
	}
	public DeviceType getDeviceType() {
		return deviceType;
	}
	public boolean isSelect() {
		return select;
	}
	public void setSelect(boolean select) {
		this.select = select;
	}
}
