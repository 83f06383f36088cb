/*
 * Names how a device connects, each constant carrying an int code.
 */
package com.zalraria.device;

/** 设备连接类型 */
public enum DeviceConnectType {
	NONE(-1),
	BLUETOOTH(0),
	AUDIO(1);

	private int value;

	private DeviceConnectType(int intValue) {
		this.value = intValue;
	}

	public static DeviceConnectType parse(int intValue) {
		// Only 1 maps to AUDIO. Every other value, including NONE's -1, falls back to BLUETOOTH.
		DeviceConnectType deviceConnectType = BLUETOOTH;
		switch (intValue) {
		case 1:
			deviceConnectType = AUDIO;
			break;
		}
		return deviceConnectType;
	}

	public int getIntValue() {
		return this.value;
	}
}
