/*
 * Describes, field by field, how an EPAY ISO 8583 message is packed and unpacked. Each instance
 * builds an array of field packagers, where an entry's position is its field number, and the
 * constructor hands that array to ISOBasePackager. The base class then uses that table for the
 * messages this packager handles. Most numeric fields share one padding flag, while a few pass
 * false directly.
 */
package com.zalraria.protocol.packager;

import com.zalraria.core.iso.IFB_BINARY;
import com.zalraria.core.iso.IFB_BITMAP;
import com.zalraria.core.iso.IFB_LLCHAR;
import com.zalraria.core.iso.IFB_LLLBINARY;
import com.zalraria.core.iso.IFB_LLLCHAR;
import com.zalraria.core.iso.IFB_LLLNUM;
import com.zalraria.core.iso.IFB_LLNUM;
import com.zalraria.core.iso.IFB_NUMERIC;
import com.zalraria.core.iso.IF_CHAR;
import com.zalraria.core.iso.ISOBasePackager;
import com.zalraria.core.message.packager.IFieldPackager;

/**
 * EPAY报文字段打包配置
 */
public class ISOEPAYPackager extends ISOBasePackager {
	/**
	 * Padding flag passed to most of the numeric packagers below. Changing it alters all of those
	 * fields at once. It does not affect fields 2, 22, 23, 35, 60 and 61, which pass a literal
	 * false instead.
	 */
	private static final boolean pad = true;

	/**
	 * The array index is the field number. Index 0 is the message type, 1 is the 8-byte bitmap (64
	 * bits, covering fields 1 to 64) and 64 is the message authentication code, so the table holds
	 * 65 entries. The // N markers give the index of the next entry; for example, the // 37 group
	 * starts with the retrieval reference number. Adding, removing or reordering an entry shifts
	 * every later field number, which changes how those fields are packed and unpacked.
	 */
	protected IFieldPackager fld[] = {
	// 0
			new IFB_NUMERIC(4, "Message Type Indicator", pad), // 报文类型
			new IFB_BITMAP(8, "Bitmap"), // bitmap
			new IFB_LLNUM(19, "Primary Account number", false), // 主账号
			new IFB_NUMERIC(6, "Processing Code", pad), // 交易处理代码
			new IFB_NUMERIC(12, "Amount, Transaction", pad), // 交易金额
			new IFB_NUMERIC(12, "Amount, Settlement", pad), // 清算金额

			// 6
			new IFB_NUMERIC(12, "Amount, Cardholder billing", pad), // 持卡人账户金额
			new IFB_NUMERIC(10, "Date and time, transmission", pad), // 交易传输日期和时间
			new IFB_NUMERIC(8, "Amount, Cardholder billing fee", pad), // 持卡人账户手续费
			new IFB_NUMERIC(8, "Conversion rate, Reconciliation", pad), // 清算汇率
			new IFB_NUMERIC(2, "Conversion rate, Cardholder billing", pad), // 持卡人账户汇率
			new IFB_NUMERIC(6, "Systems trace audit number", pad), // POS流水号

			// 12
			new IFB_NUMERIC(6, "Date and time, Local transaction", pad), // 本地交易时间
			new IFB_NUMERIC(4, "Date, Effective", pad), // 生效日期
			new IFB_NUMERIC(4, "Date, Expiration", pad), // 卡有效期
			new IFB_NUMERIC(4, "Date, Settlement", pad), // 清算日期
			new IFB_NUMERIC(4, "Date, Conversion", pad), // 金额转换日期
			new IFB_NUMERIC(4, "Date, Capture", pad), // 获取日期

			// 18
			new IFB_NUMERIC(3, "Merchant type", pad), // 商户类型
			new IFB_NUMERIC(3, "Country code, Acquiring institution", pad), // 收单机构的国家码
			new IF_CHAR(3, "Country code, Primary account number"), // 主账户号码国家码
			new IFB_NUMERIC(3, "Country code, Forwarding institution", pad), // 转发机构国家码
			new IFB_NUMERIC(3, "Point of service data code", false), // 服务点数据
																		// field
			new IFB_NUMERIC(3, "Card sequence number", false), // 卡序列号field

			// 24
			new IFB_NUMERIC(3, "NETWORK INTERNATIONAL IDENTIFIEER", pad), // 网络国际标识码field
			new IFB_NUMERIC(2, "POINT OF SERVICE CONDITION CODE", pad), // 服务点条件码
			new IFB_NUMERIC(2, "POINT OF SERVICE PIN CAPTURE COD", pad), // 服务点PIN获取码
			new IFB_NUMERIC(2, "AUTHORIZATION IDENTIFICATION RESP LEN", pad), // 授权标识应答符长度
			new IFB_NUMERIC(8, "AMOUNT, TRANSACTION FEE", pad), // 交易费用field
			new IFB_NUMERIC(8, "AMOUNT, SETTLEMENT FEE", pad), // 清算手续费
			new IFB_NUMERIC(8, "AMOUNT, TRANSACTION PROCESSING FEE", pad), // 交易处理费
			new IFB_NUMERIC(8, "AMOUNT, SETTLEMENT PROCESSING FEE", pad), // 清算处理费

			// 32
			new IFB_LLNUM(11, "Acquirer institution ident code", pad), // 受理机构标识码
			new IFB_LLNUM(11, "Forwarding institution ident code", pad), // 发送机构标识码
			new IFB_LLCHAR(28, "PAN EXTENDED"), // 扩展主账号
			new IFB_LLNUM(37, "Track 2 data", false), // 2磁道数据
			new IFB_LLLNUM(104, "Track 3 data", pad), // 3磁道数据

			// 37
			new IF_CHAR(12, "Retrieval reference number"), // 检索参考号域
			new IF_CHAR(6, "Approval code"), // 授权码
			new IF_CHAR(2, "RESPONSE CODE"), // 应答码
			new IF_CHAR(3, "SERVICE RESTRICTION CODE"), // 服务限制码field
			new IF_CHAR(8, "Card acceptor terminal identification"), // 收单者终端标识码
			new IF_CHAR(15, "Card acceptor identification code"), // 受卡方标识码
			new IFB_LLCHAR(40, "Card acceptor name/location"), // 收单者名字/地址
			new IFB_LLCHAR(25, "Additional response data"), // 附加应答数据域
			new IFB_LLCHAR(76, "Track 1 data"), // 1磁道数据
			new IFB_LLLCHAR(999, "ADITIONAL DATA - ISO"), // 国际支付组织支付使用
			// field

			// 47
			new IFB_LLLCHAR(999, "ADITIONAL DATA - NATIONAL"), // 国内支付保留使用
			new IFB_LLLNUM(256, "ADITIONAL DATA - PRIVATE", pad), // 附加数据-私有

			// 49
			new IF_CHAR(3, "Currency code, Transaction"), // 货币代码交易
			new IF_CHAR(3, "CURRENCY CODE, SETTLEMENT"), // 货币代码结算field
			new IF_CHAR(3, "Currency code, Cardholder billing"), // 持卡人货币代码
			new IFB_BINARY(8, "Personal identification number (PIN) data"), // 个人识别码
			new IFB_NUMERIC(16, "Security related control information", pad), // 安全相关控
			// 制信息field
			new IFB_LLLCHAR(20, "Amounts, additional"), // 余额余量field

			// 55
			new IFB_LLLBINARY(255, "RESERVED ISO"), // 保留
			new IFB_LLLCHAR(999, "RESERVED ISO"), // 保留
			new IFB_LLLCHAR(999, "RESERVED NATIONAL"), // 国内支付使用field
			new IFB_LLLCHAR(255, "RESERVED NATIONAL"), // 国内支付使用field
			new IFB_LLLCHAR(999, "RESERVED NATIONAL"), // 国内支付使用field
			new IFB_LLLNUM(999, "RESERVED PRIVATE", false), // 保留
			new IFB_LLLNUM(999, "RESERVED PRIVATE", false), // 保留
			new IFB_LLLBINARY(512, "RESERVED PRIVATE"), // 保留

			// 63
			new IFB_LLLCHAR(163, "RESERVED PRIVATE"), // 保留field
			new IFB_BINARY(8, "Message authentication code field") // 消息鉴别码field
	};

	/**
	 * Builds a packager whose fields follow the table above.
	 */
	public ISOEPAYPackager() {
		super();
		// Registers the table with the base class. This has to come after super(), because
		// instance field initializers such as fld run only once the superclass constructor
		// returns. By the time this line runs, the array is complete.
		setFieldPackager(fld);
	}
}
