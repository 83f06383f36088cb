package com.zalraria.model;

/**
 * 商户实名信息（绑定商户、修改结算账户时填写）。银行、城市代码为-1时表示未选择。
 */
public class MerchantInfo {
	public String merchantName;     // 商户名称
	public String organId;          // 机构号
	public String userName;         // 用户名
	public String IdNo;             // 身份证号
	public String address;          // 地址
	public String tel;              // 预留手机号
	public String province;         // 省份
	public String provinceCode;     // 省份编码
	public String city;             // 城市
	public int cityCode = -1;       // 城市编码

	public String accNo;            // 结算卡号
	public String accName;          // 开户名
	public int bankCode = -1;       // 开户银行代码
	public String bankName;         // 开户银行
	public String bankProvince;     // 开户银行省份
	public String bankProvinceCode; // 开户银行省份编码
	public String bankCity;         // 开户银行城市
	public int bankCityCode = -1;   // 开户银行城市编码
	public String bankBranchCode;   // 开户支行代码
	public String bankBranch;       // 开户支行名称

	public String creditCardNo;          // 信用卡号
	public String creditCardReservedTel; // 信用卡预留手机号

	public byte[] identityPicA;      // 身份证正面
	public byte[] identityPicB;      // 身份证反面
	public byte[] bankCardPic;       // 银行卡正面
	public byte[] handheldIdPic;     // 手持身份证
	public String identityPicAPath;
	public String identityPicBPath;
	public String bankCardPicPath;
	public String handheldIdPicPath;
}
