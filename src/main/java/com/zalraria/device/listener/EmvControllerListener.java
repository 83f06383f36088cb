package com.zalraria.device.listener;

import com.zalraria.device.ReadCardResult;

/**
 * EMV流程事件监听器
 * 
 */
public interface EmvControllerListener {

	/**
	 * 请求联机，卡片数据已读出
	 */
	public void onRequestOnline(ReadCardResult result) throws Exception;

	/**
	 * EMV流程结束
	 */
	public void onEmvFinished(boolean success, ReadCardResult result) throws Exception;

	/**
	 * 降级交易
	 */
	public void onFallback() throws Exception;

	/**
	 * EMV流程出错
	 */
	public void onError(Exception e);
}
