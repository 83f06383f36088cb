package com.zalraria.device.controller;

import android.os.Handler;

/**
 * 带密码键盘的设备
 * 
 */
public interface PinInputable {

	/**
	 * 在设备键盘上输入密码，结果发往handler：29 密码密文(obj)，30 出错，31 取消
	 * 
	 * @param handler
	 *            处理密码结果回调
	 * @param cardNo
	 *            卡号
	 * @param message
	 *            提示信息
	 */
	public void pinInput(Handler handler, String cardNo, String message);

	/**
	 * 取消密码输入
	 */
	public void cancelPinInput();
}
