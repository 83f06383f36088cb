/*
 * Holds app-wide constants: server URLs built from one host and two ports, version lookups through
 * the package manager, and the string keys and codes used for bundles, intents and transactions.
 * The static URL strings are computed once, when the class is first loaded, so the app.host system
 * property takes effect only if it is set before that.
 */
package com.zalraria.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

public class Constants {

	public static final String APP_TAG = "1";

	/**
	 * Read from the app.host system property, with a built-in fallback when the property is unset.
	 * Every URL below is derived from this value.
	 */
	public static final String APP_HOST = System.getProperty("app.host", "203.0.113.10");
	public static final String PLATFORM = "ANDROID";
	public static final int WEB_PORT = 8080;
	public static final int POS_PORT = 8089;

	
	/**
	 * Every URL except POSP_URL uses WEB_PORT and a /posp path. POSP_URL uses POS_PORT with the
	 * /epay-app-v1 path. For example, SHOP_URL is http to APP_HOST on port 8080 with path
	 * /posp/shop.
	 */
	public static final String SHOP_URL = String.format("http://%s:%d/posp/shop", APP_HOST,WEB_PORT); //商城地址
	public static final String EPAY_URL = String.format("http://%s:%d/posp/webapp", APP_HOST,WEB_PORT); //APP门户
	public static final String T0_URL = String.format("http://%s:%d/posp/t0", APP_HOST,WEB_PORT); //t0日切借款
	public static final String ONLINE_PAY_URL = String.format("http://%s:%d/posp/onlinepay", APP_HOST,WEB_PORT); //网上支付
	public static final String POSP_URL = String.format("http://%s:%d/epay-app-v1", APP_HOST,POS_PORT); //手机刷卡
	public static final String WEIXIN_URL = String.format("http://%s:%d/posp/weixin", APP_HOST,WEB_PORT); //微信支付
	public static final String QUICK_PAY_URL = String.format("http://%s:%d/posp/quickpay", APP_HOST,WEB_PORT); //快捷支付
	
	public static final int DEFAULT_CHACK_UPDATE_DAY = 10; //默认更新间隔天数
	
	public static final String ONLINE_BUYER_KEY = "11111111111111111111111111111111"; //网上支付买家公钥

	
	public static final String PHOTO_HELP = "file:///android_asset/main/photo_help.html"; //拍照帮助
	public static final String LICENSE_URL = "file:///android_asset/main/license.html"; //注册协议
	
	/**
	 * Evaluated once, at class load, from Environment.getExternalStorageDirectory().
	 */
	public static final String APK_SAVE_PATH = Environment.getExternalStorageDirectory().toString(); //安装包保存路径
	/**
	 * Not final, so code can reassign it at runtime.
	 */
	public static String APP_VERSION = "1.0.0.0"; //程序版本号(String)
	
	/**
	 * Returns -1 when the package lookup throws NameNotFoundException.
	 */
	public static int getVerCode(Context context) {
		int verCode = -1;
		try {
			String packName = context.getPackageName();
			verCode = context.getPackageManager().getPackageInfo(packName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}

	/**
	 * Returns "1.0" only when the package lookup throws. Otherwise it returns whatever versionName
	 * the package info holds.
	 */
	public static String getVerCodeName(Context context) {
		String verName = "1.0";
		try {
			String packName = context.getPackageName();
			verName = context.getPackageManager().getPackageInfo(packName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}
	
	  /**
	   * EPAY_URL is joined into the format string. Its three %s slots take transId, chType and a
	   * Math.random() double, so two calls with the same ids still produce different rnd values.
	   */
	  public static String getVoucherUrl(final String transId,final String chType){
	  		return String.format(EPAY_URL+"?cmd=getVoucher&transId=%s&chType=%s&rnd=%s", transId,chType,Math.random());
	  }
	
	public static class BundleKey{
		public static final String IS_SHOW_SUCCESS_MESSAGE = "isShowSuccessMessage"; //是否显示成功提示框
		public static final String IS_SHOW_FAIL_MESSAGE = "isShowFailMessage"; //是否显示失败提示框
		public static final String IS_SHOW_RESULT_MESSAGE = "isShowResultMessage"; //是否显示结果提示框
	}
	
	public static class IntentKey{
		public static final String MERCHANT_INFO = "merchantInfo";
		public static final String AMOUNT = "amount";
		public static final String CARD_NO = "cardNo";
		public static final String TRADE_INFO = "tradeInfo";
	}
	
	
	public static class PackageType{
		public static final String ISO = "0"; //交易码
		public static final String BYTES = "1"; //BYTES
	}
	
	/**
	 * Each transaction kind has its own string code, from "0" to "8".
	 */
	public static class TransType{
		public static final String SIGN_IN = "0"; //签到
		public static final String MAIN_KEY_DOWN = "1"; //主密钥下载
		public static final String CONSUME = "2"; //消费
		public static final String REVOKE = "3"; //撤消/退货
		public static final String QUERY = "4"; //查询
		public static final String REVERSAL = "5"; //冲正
		public static final String SIGNATURE = "6"; //签名上送
		public static final String IC_PARAMS_DOWN = "7"; //IC卡参数下载
		public static final String ONLINE_SIGNATURE = "8"; //联机签名
	}

}
