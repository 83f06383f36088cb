/*
 * Holds one process-wide set of app settings: branding text, feature switches and per-channel
 * amount limits read from string resources, plus user and device state kept in the private
 * "sys_config" SharedPreferences. loadConfig fills the shared instance from resources and then
 * from preferences, and marks it loaded. saveConfig writes back only the preference-backed fields.
 * The organ-id checks and getDeviceTypeList read defaultOrganId, so they see the field default
 * until loadConfig has run. Limits are floats in yuan, as the field comments state.
 */
package com.zalraria.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.DeviceType;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.model.PayType;
import com.zalraria.utils.PayUtils;
import com.zalraria.wheelview.R;

public class AppConfig {
	private static final String SHARED_NAME = "sys_config";

	/**
	 * Created by getInstance on its first call and returned on every later call, so loadConfig,
	 * saveConfig, the organ-id checks and all getters and setters share this one object.
	 */
	static AppConfig instance;
	public static AppConfig getInstance(){
		if(instance == null){
			instance = new AppConfig();
		}
		return instance;
	}
	
	/**
	 * An unknown resource id makes Resources throw; inside loadConfig that exception is swallowed
	 * by its catch block and stops the load at that point.
	 */
	private static String getResourceString(Activity activity,int resourceId){
		return activity.getResources().getString(resourceId);
	}
	
	/**
	 * Builds a new array on each call. By default it holds four model entries; when isVShuaApp
	 * matches the loaded organ id it holds two entries instead, labelled V-26 and V-27 and mapped
	 * to M60A1 and P27. Call it after loadConfig, or the check sees only the default organ id.
	 */
	public static DeviceTypeBean[] getDeviceTypeList(){
		DeviceTypeBean[] beans = new DeviceTypeBean[]{
				new DeviceTypeBean("ME11", DeviceType.ME11),
				new DeviceTypeBean("ME30", DeviceType.ME30),
				new DeviceTypeBean("M60", DeviceType.M60A1),
				new DeviceTypeBean("P27", DeviceType.P27),
		};
		if(isVShuaApp()){
			beans = new DeviceTypeBean[]{
					new DeviceTypeBean("V-26", DeviceType.M60A1),
					new DeviceTypeBean("V-27", DeviceType.P27),
			};
		}
		return beans;
	}
	
	/**
	 * All reads sit in one try block, resources first and preferences second. The first exception
	 * (a missing resource, or text that Float.parseFloat rejects) skips every later assignment,
	 * and those fields keep their current values. Boolean.parseBoolean never throws: any text
	 * other than "true", ignoring case, gives false. Example: if online_pay_max_amount read "5k",
	 * onlinePayMaxAmount would stay 5000, the limits after it would keep their defaults, and no
	 * preference would be loaded.
	 */
	public static void loadConfig(Activity activity){
		AppConfig config = getInstance();
		try {
			config.appName = getResourceString(activity,R.string.app_name);
			config.companyShortName = getResourceString(activity,com.zalraria.oem.yiqufu.R.string.company_short_name);
			config.companyName = getResourceString(activity,com.zalraria.oem.yiqufu.R.string.company_name);
			config.copyRights = getResourceString(activity,com.zalraria.oem.yiqufu.R.string.copy_rights);
			config.companyCopyright = getResourceString(activity,com.zalraria.oem.yiqufu.R.string.company_copyright);
			config.regLicense = getResourceString(activity,com.zalraria.oem.yiqufu.R.string.reg_license);
			config.tel = getResourceString(activity,com.zalraria.oem.yiqufu.R.string.tel);
			config.adjustTel = getResourceString(activity,com.zalraria.oem.yiqufu.R.string.adjust_tel);
			config.showIntroduce = Boolean.parseBoolean(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.show_introduce));
			config.havOnlinePay = Boolean.parseBoolean(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.hav_online_pay));
			config.showOemActivity = Boolean.parseBoolean(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.show_oem_activity));
			config.defaultOrganId = getResourceString(activity,com.zalraria.oem.yiqufu.R.string.default_organ_id);

			// Float.parseFloat accepts plain forms such as "5000" or "0.01". Text with grouping,
			// such as "5,000", throws and ends loading here.
			config.onlinePayMinAmount = Float.parseFloat(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.online_pay_min_amount));
			config.onlinePayMaxAmount = Float.parseFloat(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.online_pay_max_amount));
			
			//线上提现金额限制
			config.onlinePayWithdrawMinAmount = Float.parseFloat(getResourceString(activity, com.zalraria.oem.yiqufu.R.string.online_withdraw_min_amount));
			config.onlinePayWithdrawMaxAmount = Float.parseFloat(getResourceString(activity, com.zalraria.oem.yiqufu.R.string.online_withdraw_max_amount));

			//消费额度限制
			config.offlinePayMinAmount = Float.parseFloat(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.offline_pay_min_amount));
			config.offlinePayMaxAmount = Float.parseFloat(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.offline_pay_max_amount));

			//线下提现金额限制
			config.offlinePayWithdrawMinAmount = Float.parseFloat(getResourceString(activity, com.zalraria.oem.yiqufu.R.string.offline_withdraw_min_amount));
			config.offlinePayWithdrawMaxAmount = Float.parseFloat(getResourceString(activity, com.zalraria.oem.yiqufu.R.string.offline_withdraw_max_amount));
			// Separate from offlinePayWithdrawMaxAmount and read right after it. Both come from
			// their own resource strings.
			config.offlinePayWithdrawMaxAmountIncrease = Float.parseFloat(getResourceString(activity, com.zalraria.oem.yiqufu.R.string.offline_withdraw_max_amount_increase));

			//微信支付额度限制
			config.weixiPayMinAmount =  Float.parseFloat(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.weixi_pay_min_amount));
			config.weixiPayMaxAmount = Float.parseFloat(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.weixi_pay_max_amount));

			//快捷支付额度限制
			config.quickPayMinAmount = Float.parseFloat(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.quick_pay_min_amount));
			config.quickPayMaxAmount = Float.parseFloat(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.quick_pay_max_amount));

			// This is the last resource read, so any earlier parse failure leaves isMasterApp at
			// its field default of true.
			config.isMasterApp = Boolean.parseBoolean(getResourceString(activity,com.zalraria.oem.yiqufu.R.string.is_master_app));
			
			// Uses the same preference file name and mode as saveConfig, so the keys that
			// saveConfig writes are the ones read below.
			SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_NAME, Activity.MODE_PRIVATE);
			
			// A default applies only when its key was never written: null for lastConnectDevice,
			// true for isFirstRun and isVoicePrompt, "" for the login user, and POS for the pay
			// type.
			config.setLastConnectDevice(sharedPreferences.getString("lastConnectDevice", null));
			config.setFirstRun(sharedPreferences.getBoolean("isFirstRun", true));
			config.setLastLoginUser(sharedPreferences.getString("lastLoginUser", ""));
			// The device type is stored as the enum's int value. DeviceType.parse turns it back,
			// using NONE's int when the key is absent.
			config.setDeviceType(DeviceType.parse(sharedPreferences.getInt("deviceType", DeviceType.NONE.getIntValue())));
			config.setVoicePrompt(sharedPreferences.getBoolean("isVoicePrompt", true));
			config.setLastSelectPayType(PayType.parse(sharedPreferences.getInt("lastSelectPayType", PayType.POS.getIntValue())));

			config.setLastLoginPassword(sharedPreferences.getString("lastLoginPassword", ""));
			config.setFirstSetLockPattern(sharedPreferences.getBoolean("isFirstSetLockPattern", true));
			config.setLockPatternFlag(sharedPreferences.getBoolean("lockPatternFlag", false));
			config.setLockPattern(sharedPreferences.getString("lockPattern", ""));
			// When no clientId is stored, a value from PayUtils.getUUID() is used. It is kept in
			// preferences only once saveConfig runs.
			config.setClientId(sharedPreferences.getString("clientId", PayUtils.getUUID()));
		} catch (Exception e) {
		}
		
		// Set even when the try block stopped early, so true means a load was attempted, not that
		// every field was read.
		config.isLoadConfig = true;
	}
	
	/**
	 * Writes the eleven preference-backed fields under the same keys loadConfig reads.
	 * Resource-derived fields and lastConnectDeviceName are not saved. commit() writes
	 * synchronously, and its boolean result is not used here.
	 */
	public static void saveConfig(Context context){
		AppConfig config = getInstance();
		SharedPreferences sp = context.getSharedPreferences(SHARED_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("lastConnectDevice", config.getLastConnectDevice());
		editor.putBoolean("isFirstRun", config.isFirstRun());
		editor.putString("lastLoginUser", config.getLastLoginUser());
		editor.putInt("deviceType", config.getDeviceType().getIntValue());
		editor.putBoolean("isVoicePrompt",config.isVoicePrompt());
		editor.putInt("lastSelectPayType",config.getLastSelectPayType().getIntValue());
		editor.putBoolean("isFirstSetLockPattern",config.isFirstSetLockPattern());
		editor.putBoolean("lockPatternFlag",config.getLockPatternFlag());
		editor.putString("lastLoginPassword", config.getLastLoginPassword());
		editor.putString("lockPattern", config.getLockPattern());
		editor.putString("clientId", config.getClientId());
		editor.commit();
	}
	
	
	/**
	 * Each organ-id check compares the loaded defaultOrganId with one OemOrganId constant. A null
	 * id returns false instead of throwing.
	 */
	public static boolean isWangLianWeiLai(){
		String organId = AppConfig.getInstance().getDefaultOrganId();
		if(organId != null && organId.equals(AppConfig.OemOrganId.OEM_ORGAN_ID_WANGLIANWEILAI)){
			return true;
		}
		return false;
	}
	
	public static boolean isWangLianShiDai(){
		String organId = AppConfig.getInstance().getDefaultOrganId();
		if(organId != null && organId.equals(AppConfig.OemOrganId.OEM_ORGAN_ID_WANGLIANSHIDAI)){
			return true;
		}
		return false;
	}
	
	public static boolean isShuaKaLa(){
		String organId = AppConfig.getInstance().getDefaultOrganId();
		if(organId != null && organId.equals(AppConfig.OemOrganId.OEM_ORGAN_ID_SHUAKALA)){
			return true;
		}
		return false;
	}
	
	public static boolean isZhiXinZhiFu(){
		String organId = AppConfig.getInstance().getDefaultOrganId();
		if(organId != null && organId.equals(AppConfig.OemOrganId.OEM_ORGAN_ID_ZHIXINZHIFU)){
			return true;
		}
		return false;
	}
	
	public static boolean isChuanBaiWangLian(){
		String organId = AppConfig.getInstance().getDefaultOrganId();
		if(organId != null && organId.equals(AppConfig.OemOrganId.OEM_ORGAN_ID_CHUANBAIWANGLIAN)){
			return true;
		}
		return false;
	}
	
	public static boolean isShangFuBaoApp(){
		String organId = AppConfig.getInstance().getDefaultOrganId();
		if(organId != null && organId.equals(AppConfig.OemOrganId.OEM_ORGAN_ID_SHANGFUBAO)){
			return true;
		}
		return false;
	}

	/**
	 * Besides answering callers, this check decides which list getDeviceTypeList returns.
	 */
	public static boolean isVShuaApp(){
		String organId = AppConfig.getInstance().getDefaultOrganId();
		if(organId != null && organId.equals(AppConfig.OemOrganId.OEM_ORGAN_ID_VSHUA)){
			return true;
		}
		return false;
	}
	/**
	 * These text fields start null and are set from string resources by loadConfig. saveConfig
	 * never writes them.
	 */
	private String adjustTel; //调账电话
	private String appName; //程序名称
	private String companyCopyright; //公司版权
	private String companyName; //公司名
	private String companyShortName; //公司简称
	private String copyRights; //版权信息
	private String regLicense; //登记许可证
	private String tel; //服务电话
	
	/**
	 * Read through isLoadConfig(). Only loadConfig sets it.
	 */
	private boolean isLoadConfig = false; //是否已加载参数

	private boolean showIntroduce = true; //是否显示产品介绍
	private boolean havOnlinePay = true; //是否支持网上支付
	private boolean showOemActivity = false; //是否显示活动

	/**
	 * Used until loadConfig reads default_organ_id. None of the OemOrganId constants equals it, so
	 * every organ-id check returns false before loading.
	 */
	private String defaultOrganId = "88888888"; //默认机构号
	
	//线上支付最小金额 (单位：元)
	private float onlinePayMinAmount = 5; 
	//线上支付最大金额 (单位：元)
	private float onlinePayMaxAmount = 5000;
	//线上提现最小金额 (单位：元)
	private float onlinePayWithdrawMinAmount = 10;
	//线上提现最大金额 (单位：元)
	private float onlinePayWithdrawMaxAmount = 10000; 

	//刷卡最小金额 (单位：元)
	private float offlinePayMinAmount = 0.01f;
	//刷卡最大金额 (单位：元)
	private float offlinePayMaxAmount = 50000;
	//线下提现最小金额 (单位：元)
	private float offlinePayWithdrawMinAmount = 10;
	//线下提现额度 (单位：元)
	private float offlinePayWithdrawMaxAmount = 10000;
	//线下提现提升额度 (单位：元)
	private float offlinePayWithdrawMaxAmountIncrease = 50000;

	//微信支付金额限制（单位：元）
	private float weixiPayMinAmount = 10;
	/**
	 * Like each limit field, this initial value holds only until loadConfig parses the matching
	 * resource. Nothing in this class requires a minimum to be below its maximum.
	 */
	private float weixiPayMaxAmount = 2000;

	//快捷支付额度
	private float quickPayMinAmount = 10;
	private float quickPayMaxAmount = 20000;
	
	/**
	 * Null until loadConfig runs. After that it holds either the stored value or a fresh
	 * PayUtils.getUUID() value.
	 */
	private String clientId;
	/**
	 * Overwritten from the is_master_app resource. Any text other than "true" makes it false.
	 */
	private boolean isMasterApp = true;
	private boolean isFirstRun = true;
	private boolean isFirstSetLockPattern = true;
	private boolean lockPatternFlag = false;
	/**
	 * Stays null when the key was never saved, because loadConfig uses null as its default.
	 */
	private String lastConnectDevice; //上次连接设备
	/**
	 * Kept only in memory: neither loadConfig nor saveConfig reads or writes it.
	 */
	private String lastConnectDeviceName; //上次连接设备名称
	/**
	 * Persisted as its int value. getDeviceConnectType derives its result from this field.
	 */
	private DeviceType deviceType = DeviceType.NONE; //设备类型
	private String lastLoginUser; //上次登录用户
	private String lastLoginPassword; //上次登录密码
	private String lockPattern; //锁屏图案
	
	private boolean isVoicePrompt = true; //是否语音提示
	
	/**
	 * Persisted as its int value and restored through PayType.parse, with POS as the fallback.
	 */
	private PayType lastSelectPayType = PayType.POS; //上次支付方式
	
	
	/**
	 * Falls back to tel when adjust_tel was null or empty. The fallback is stored in adjustTel, so
	 * later calls return it without checking again. Example: with an empty adjust_tel and tel set
	 * to T, the first call sets adjustTel to T, and it stays T even if tel is changed later.
	 */
	public String getAdjustTel() {
		if(adjustTel == null || adjustTel.equals("")){
			adjustTel = this.tel;
		}
		return adjustTel;
	}
	public String getAppName() {
		return appName;
	}
	public String getClientId() {
		return clientId;
	}
	public String getCompanyCopyright() {
		return companyCopyright;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	public String getCompanyShortName() {
		return companyShortName;
	}
	
	public String getCopyRights() {
		return copyRights;
	}
	
	public String getDefaultOrganId() {
		return defaultOrganId;
	}
	
	/**
	 * Asks the current deviceType for its connect type, so the result follows setDeviceType at
	 * once.
	 */
	public DeviceConnectType getDeviceConnectType() {
		return this.deviceType.getConnectType();
	}
	
	public DeviceType getDeviceType() {
		return deviceType;
	}
	
	public String getLastConnectDevice() {
		return lastConnectDevice;
	}
	public String getLastConnectDeviceName() {
		return lastConnectDeviceName;
	}
	
	public String getLastLoginPassword() {
		return lastLoginPassword;
	}
	
	public String getLastLoginUser() {
		return lastLoginUser;
	}
	public PayType getLastSelectPayType() {
		return lastSelectPayType;
	}
	public String getLockPattern() {
		return lockPattern;
	}
	
	/**
	 * Named get rather than is. saveConfig stores this value under the key "lockPatternFlag".
	 */
	public boolean getLockPatternFlag(){
		return this.lockPatternFlag;
	}
	public float getOfflinePayMaxAmount() {
		return offlinePayMaxAmount;
	}
	public float getOfflinePayMinAmount() {
		return offlinePayMinAmount;
	}
	
	public float getOfflinePayWithdrawMaxAmount() {
		return offlinePayWithdrawMaxAmount;
	}
	
	public float getOfflinePayWithdrawMaxAmountIncrease(){
		return offlinePayWithdrawMaxAmountIncrease;
	}

	public float getOfflinePayWithdrawMinAmount() {
		return offlinePayWithdrawMinAmount;
	}

	public float getOnlinePayMaxAmount() {
		return onlinePayMaxAmount;
	}
	public float getOnlinePayMinAmount() {
		return onlinePayMinAmount;
	}
	
	public float getOnlinePayWithdrawMaxAmount() {
		return onlinePayWithdrawMaxAmount;
	}
	
	public float getOnlinePayWithdrawMinAmount() {
		return onlinePayWithdrawMinAmount;
	}

	public float getQuickPayMaxAmount() {
		return quickPayMaxAmount;
	}

	public float getQuickPayMinAmount() {
		return quickPayMinAmount;
	}

	public String getRegLicense() {
		return regLicense;
	}

	public String getTel() {
		return tel;
	}

	public float getWeixiPayMaxAmount() {
		return weixiPayMaxAmount;
	}

	public float getWeixiPayMinAmount() {
		return weixiPayMinAmount;
	}

	public boolean isFirstRun() {
		return isFirstRun;
	}
	
	
	public boolean isFirstSetLockPattern() {
		return isFirstSetLockPattern;
	}
	
	public boolean isHavOnlinePay() {
		return havOnlinePay;
	}
	
	/**
	 * True once loadConfig has returned, even if loading stopped part way.
	 */
	public boolean isLoadConfig() {
		return isLoadConfig;
	}
	
	public boolean isMasterApp() {
		return isMasterApp;
	}
	
	public boolean isShowIntroduce() {
		return showIntroduce;
	}
	
	
	public boolean isShowOemActivity() {
		return showOemActivity;
	}
	
	public boolean isVoicePrompt() {
		return isVoicePrompt;
	}
	
	/**
	 * These setters change only the in-memory instance. Call saveConfig to keep the
	 * preference-backed ones across restarts.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}
	
	public void setFirstRun(boolean isFirstRun) {
		this.isFirstRun = isFirstRun;
	}
	
	public void setFirstSetLockPattern(boolean isFirstSetLockPattern) {
		this.isFirstSetLockPattern = isFirstSetLockPattern;
	}
	public void setLastConnectDevice(String lastConnectDevice) {
		this.lastConnectDevice = lastConnectDevice;
	}
	public void setLastConnectDeviceName(String lastConnectDeviceName) {
		this.lastConnectDeviceName = lastConnectDeviceName;
	}
	public void setLastLoginPassword(String lastLoginPassword) {
		this.lastLoginPassword = lastLoginPassword;
	}
	public void setLastLoginUser(String lastLoginUser) {
		this.lastLoginUser = lastLoginUser;
	}
	
	public void setLastSelectPayType(PayType lastSelectPayType) {
		this.lastSelectPayType = lastSelectPayType;
	}
	
	public void setLockPattern(String lockPattern) {
		this.lockPattern = lockPattern;
	}
	
	public void setLockPatternFlag(boolean lockPatternFlag){
		this.lockPatternFlag = lockPatternFlag;
	}
	
	public void setVoicePrompt(boolean isVoicePrompt) {
		this.isVoicePrompt = isVoicePrompt;
	}
	
	/**
	 * The constants are private, but Java lets the enclosing AppConfig read a nested class's
	 * private members, so only AppConfig's organ-id checks can reach them.
	 */
	public static class OemOrganId{
		private static final String OEM_ORGAN_ID_WANGLIANWEILAI = "20040001";
		private static final String OEM_ORGAN_ID_WANGLIANSHIDAI = "20070001";
		private static final String OEM_ORGAN_ID_SHUAKALA = "20080001";
		private static final String OEM_ORGAN_ID_ZHIXINZHIFU = "20090001";
		private static final String OEM_ORGAN_ID_CHUANBAIWANGLIAN = "20100001";
		private static final String OEM_ORGAN_ID_VSHUA="20030001";
		private static final String OEM_ORGAN_ID_YIQIFU="20060001";
		private static final String OEM_ORGAN_ID_SHANGFUBAO="20010001";
		private static final String OEM_ORGAN_ID_QIANFUTONG="20050001";
	}
	
	/**
	 * Eleven distinct ints from 0 to 10. The fields are public and not final, so any code can
	 * reassign them.
	 */
	public static class ControlBitmap{
		public static int POS_PAY = 0; 
		public static int ONLINE_PAY = 1; 
		public static int WEIXIN_PAY = 2; 
		public static int QUICK_PAY = 3; 
		public static int LOAN = 4; 
		public static int SHOP = 5; 
		public static int QUERY_BALANCE = 6; 
		public static int CONVENIENT_LIFE = 7; 
		public static int FUND_POOL_WARNING = 8;

		public static int ONLINE_WITHDRAW = 9;
		public static int OFFLINE_WITHDRAW = 10;
	}
	

}
