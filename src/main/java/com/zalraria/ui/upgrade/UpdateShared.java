/*
 * Key names for the preferences file where DownloadManager records check and update dates and the
 * current version.
 */
package com.zalraria.ui.upgrade;

public class UpdateShared {
	
/*******************************App自动更新************************************************/
	public static final String SETTING_UPDATE_APK_INFO = "epay_upgrade_setting";
	public static final String CHECK_DATE = "checkdate";
	public static final String UPDATE_DATE = "updatedate";
	public static final String APK_VERSION = "apkversion";
	public static final String APK_VERCODE = "apkvercode";
}
