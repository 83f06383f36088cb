/*
 * Computes field 64's MAC by packing the request with a zero placeholder, then having the device
 * controller MAC everything except the last 8 bytes.
 */
package com.zalraria.device.field;

import com.zalraria.core.util.ISOUtils;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.protocol.message.TransactionMessage;

/**
 * 64域 MAC：MAB为打包后的报文（报文类型、含第64位的位图直到第63域，不含64域本身），
 * 由刷卡器用MAC密钥计算（银联ECB算法，不足8字节的补0由刷卡器完成）
 */
public class Field_64 {

	/**
	 * @param controller 刷卡器
	 * @param request 已设置完其它各域的请求
	 * @return 8字节MAC，刷卡器失败时为null
	 */
	public static byte[] getMsgAuthCode(DeviceController controller,
			TransactionMessage.TransactionRequest request) throws Exception {
		// The 8-byte placeholder makes pack emit field 64 and set its bitmap bit, so the MAB
		// covers the bitmap exactly as sent; the trailing 8 bytes are then cut off.
		request.setMsgAuthCode(new byte[8]);
		byte[] b = request.pack();
		byte[] mab = ISOUtils.subarray(b, 0, b.length - 8);
		return controller.calcMac(mab);
	}
}
