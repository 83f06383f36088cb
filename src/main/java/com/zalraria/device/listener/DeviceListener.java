package com.zalraria.device.listener;

/**
 * 设备连接事件监听器
 * 
 */
public interface DeviceListener {

	/**
	 * 连接成功
	 */
	public void onConnectSuccess();

	/**
	 * 连接失败
	 */
	public void onConnectFailed(Throwable t);

	/**
	 * 连接断开
	 * 
	 * @param clientReq
	 *            是否由用户主动断开
	 */
	public void onConnectLost(boolean clientReq, Throwable t);
}
