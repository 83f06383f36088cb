/*
 * Shared constants for the device layer: retry and timeout limits, the Bluetooth address key read
 * by the connect methods, PIN length and padding, key slot indexes and Bundle/Intent keys.
 * REVERSAL_TIMES caps the retries in calcMac and getSN, and TRANS_CONNECT_TIMEOUT_MILL is the
 * timeout passed to OpenCardReader. TIME_OUT_DELAY is not final, so it can be reassigned at
 * runtime.
 */
package com.zalraria.device.common;

public class Const {
	/**
	 * 设置密码超时时间
	 */
	public static int TIME_OUT_DELAY = 100 * 1000;
	//撤销或者重试的次数
	public final static int REVERSAL_TIMES = 3;

	/**
	 * 连接超时为60秒
	 */
	public final static int TRANS_CONNECT_TIMEOUT_MILL = 60;

	/**
	 * 连接蓝牙地址KEY
	 */
	public final static String KEY_BLUETOOTH_ADDRESS = "blueToothAddress";

	/**
	 * 密码最大输入长度
	 */
	public final static int CIPHER_MAX_LEN = 6;

	/**
	 * 密码明文填充格式
	 */
	public final static byte CIPHER_PADDING[] = "F".getBytes();

	/**
	 * 主密钥索引
	 */
	public static class MKIndexConst {
		/**
		 * The default slots 1 to 5 across these index classes are all different, so each key kind
		 * has its own slot.
		 */
		public static final int DEFAULT_MK_INDEX = 1;
	}

	/**
	 * PIN工作密钥索引
	 */
	public static class PinWKIndexConst {
		public static final int DEFAULT_PIN_WK_INDEX = 2;
	}

	/**
	 * Mac工作密钥索引
	 */
	public static class MacWKIndexConst {
		public static final int DEFAULT_MAC_WK_INDEX = 3;
	}

	/**
	 * 加密磁道工作密钥索引
	 */
	public static class DataEncryptWKIndexConst {
		// 默认磁道工作密钥索引
		public static final int DEFAULT_TRACK_WK_INDEX = 4;
		// 默认相互认证工作密钥索引
		public static final int DEFAULT_MUTUALAUTH_WK_INDEX = 5;
	}
	
	/**
	 * 解析消息集合 Bundle/Intent 键值对 KEY
	 */
	public static class BundleKey {

		/**
		 * All key strings in this class differ, so values put into one Bundle under different keys
		 * never overwrite each other.
		 */
		public static final String TRANS_ID = "trans_id";

		public static final String TRANS_DETAIL = "trans_detail";

		public static final String TRANS_MSG = "trans_msg";

		public static final String TRANS_DRIVER = "trans_driver";

		/**
		 * 主账号/卡号
		 */
		public static final String CRAD_NO = "card_No";

		/**
		 * 交易参考号
		 */
		public static final String REF_NO = "refNo";

		/**
		 * 交易时间
		 */
		public static final String TRANS_DATE = "transDate";

		/**
		 * 商户名称
		 */
		public static final String MERCHANT_NAME = "merchantName";

		/**
		 * 交易金额
		 */
		public static final String AMOUNT = "amount";

		/**
		 * 余额
		 */
		public static final String BALANCE = "balance";

		public static final String CASH_SUCCESS = "cash_success";

		/**
		 * 消费详情
		 */
		public static final String CONSUME_DETAILS = "consume_details";

		/**
		 * 二级导航标题
		 */
		public static final String NAVIGATION_TITLE = "navigation_title";

		/**
		 * 结果标题
		 */
		public static final String RESULT_TITLE = "result_title";
	}
}
