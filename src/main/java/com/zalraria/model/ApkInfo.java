/*
 * Immutable description of a newer installer: all six values are set once in the constructor and
 * only read afterwards.
 */
package com.zalraria.model;

/** 新版本安装包信息，updateType为"1"时强制更新 */
public class ApkInfo {
	private String downloadUrl;
	private String apkVersion;
	/**
	 * Size, version and update type are plain strings; nothing here parses or compares them.
	 */
	private String apkSize;
	private String apkName;
	private String apkLog;
	private String updateType;

	public ApkInfo(String downloadUrl, String apkVersion, String apkSize, String apkName, String apkLog, String updateType) {
		this.downloadUrl = downloadUrl;
		this.apkVersion = apkVersion;
		this.apkSize = apkSize;
		this.apkName = apkName;
		this.apkLog = apkLog;
		this.updateType = updateType;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
	public String getApkVersion() {
		return apkVersion;
	}
	public String getApkSize() {
		return apkSize;
	}
	public String getApkName() {
		return apkName;
	}
	public String getApkLog() {
		return apkLog;
	}
	public String getUpdateType() {
		return updateType;
	}
}
