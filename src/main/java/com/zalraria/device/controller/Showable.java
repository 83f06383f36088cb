package com.zalraria.device.controller;

/**
 * 带屏幕的设备
 * 
 */
public interface Showable {

	/**
	 * 在设备屏幕上显示信息
	 */
	public void showMessage(String message);

	/**
	 * 清屏
	 */
	public void clearScreen();
}
