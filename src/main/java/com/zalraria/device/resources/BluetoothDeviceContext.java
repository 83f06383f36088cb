/*
 * Holds a discovered Bluetooth device's name and address, with a flag telling whether it was the
 * last device connected.
 */
package com.zalraria.device.resources;

/**
 * 蓝牙设备信息
 * 
 */
public class BluetoothDeviceContext {

	private String name;

	private String address;

	/** 是否上次连接过的设备 */
	private boolean isLastConnectDevice;

	/**
	 * Leaves the name and address null and the flag false.
	 */
	public BluetoothDeviceContext() {
	}

	public BluetoothDeviceContext(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public boolean isLastConnectDevice() {
		return isLastConnectDevice;
	}

	/**
	 * Only the flag is settable; the name and address stay as they were when constructed.
	 */
	public void setIsLastConnectDevice(boolean isLastConnectDevice) {
		this.isLastConnectDevice = isLastConnectDevice;
	}
}
