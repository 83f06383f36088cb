/*
 * Shows download progress and then opens the package installer for the saved file.
 * DownloadAsyncTask calls showProgress, setProgress and finish on the UI thread, in that order.
 * finish opens the file at the save path given here, so the download task has to write to that
 * same path.
 */
package com.zalraria.ui.upgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zalraria.model.ApkInfo;

import java.io.File;

/**
 * 新版本下载进度框和下载完成后的安装
 */
public class DownloadInstall {
	private Context mContext;
	private String mSavePath;
	private ApkInfo mApkInfo;
	private ProgressDialog mProgressDialog;

	public DownloadInstall(Context context, String savePath, ApkInfo apkInfo) {
		this.mContext = context;
		this.mSavePath = savePath;
		this.mApkInfo = apkInfo;
	}

	/** 显示下载进度框 */
	void showProgress() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("正在下载 " + mApkInfo.getApkName());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		// The dialog cannot be cancelled, so it stays open until finish dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/** @param percent 已下载百分比 */
	void setProgress(int percent) {
		// Ignores progress that arrives before the dialog exists.
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(percent);
		}
	}

	/** 下载结束：成功时安装，失败时提示 */
	void finish(boolean success) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (!success) {
			Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(mSavePath)), "application/vnd.android.package-archive");
			// The new-task flag lets the install screen start even when mContext is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mContext, "安装失败，请到" + mSavePath + "手动安装", Toast.LENGTH_LONG).show();
		}
	}
}
