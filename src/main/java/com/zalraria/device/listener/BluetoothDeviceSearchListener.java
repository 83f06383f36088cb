package com.zalraria.device.listener;

import com.zalraria.device.resources.BluetoothDeviceContext;

/**
 * 蓝牙设备搜索监听器
 * 
 */
public interface BluetoothDeviceSearchListener {

	/**
	 * 发现设备
	 */
	public void discoverDevice(BluetoothDeviceContext device);

	/**
	 * 搜索结束
	 */
	public void discoverComplete();
}
