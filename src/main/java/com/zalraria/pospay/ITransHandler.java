/*
 * Defines the operations each transaction type provides: name, amount, display text and whether
 * the card reader opens, plus handlers for device connection, card read results and PIN blocks.
 * The nested RequestListener is called with each request message and its data.
 */
package com.zalraria.pospay;

import com.zalraria.core.RequestData;
import com.zalraria.device.ReadCardResult;
import com.zalraria.protocol.message.TransactionMessage;

public interface ITransHandler{
	/*
	 * 获取交易名称
	 */
	String getTransName();

	/**
	 * 是否打开刷卡器
	 * @return
	 */
	boolean isOpenCardReader();


	/**
	 * 开启密码输入
	 */
	void pinInputHandler();

	/**
	 * 开启刷卡器
	 */
	void icCardHandler();

	/**
	 * 连接设备
	 */
	void deviceConnected();



	/*
	 * 获取交易金额
	 */
	Long getTxAmount();

	void setTransHandlerListener(TransHandlerListener transHandlerListener);

	String getShowMessage();

	void onSwiperResult(ReadCardResult data);

	void onPinInputResult(byte[] pinBlock);
	/**
	 * trans request listener
	 */
	public interface RequestListener{

		/**
		 *
		 * @param requestData
		 */
		void request(TransactionMessage.TransactionRequest requestMsg, RequestData requestData);

	}
}
