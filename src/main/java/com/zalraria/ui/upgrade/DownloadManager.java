/*
 * Checks the server at Constants.EPAY_URL for a newer app version and offers to download it.
 * checkDownload sends a checkVersion request on a background thread and parses the reply. Any
 * newer release is stored in apkinfo, and one of the four CHECK_ codes goes to handler, which
 * closes the progress dialog and shows a toast or the upgrade dialog. isAccord decides whether the
 * check is visible; when it is false, only a found upgrade reaches the user. checkTodayUpdate
 * keeps a check-date record in the preferences named by UpdateShared.
 */
package com.zalraria.ui.upgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.model.ApkInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;
import com.zalraria.ui.dialog.CustomDialog;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.IntentUtil;
import com.zalraria.utils.NumericUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * App检测更新类
 */
public class DownloadManager {
	private CustomDialog noticeDialog;
	private ApkInfo apkinfo;
	private ProgressDialog progressDialog;
	private Context mContext;
	/**
	 * When true, a progress dialog and every result toast are shown; when false, only the upgrade
	 * dialog can appear.
	 */
	private boolean isAccord = true;
	/**
	 * Day-only format for the dates kept in preferences, so equal strings mean the same calendar
	 * day.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	// 检测失败
	static final int CHECK_FAIL = 0;
	// 检测成功
	static final int CHECK_SUCCESS = 1;
	// 当前已是最新版本
	static final int CHECK_NOUPGRADE = 2;
	// 网络连接不正常
	static final int CHECK_NETFAIL = 3;

	public DownloadManager(boolean isAccord, Context context) {
		this.isAccord = isAccord;
		this.mContext = context;
	}

	/**
	 * Bound to the thread that creates this object, so messages from the worker thread run there;
	 * it always dismisses the progress dialog first, because any of the four outcomes ends the
	 * check.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			switch (msg.what) {
			case CHECK_FAIL:
				if (isAccord) {
					Toast.makeText(mContext, "从服务器获取更新数据失败。", Toast.LENGTH_SHORT).show();
				}
				break;
			case CHECK_SUCCESS:
				// Shown even when isAccord is false, because apkinfo was set just before this
				// message was sent.
				showNoticeDialog();
				break;
			case CHECK_NOUPGRADE:
				if (isAccord) {
					Toast.makeText(mContext, "当前版本是最新版本", Toast.LENGTH_SHORT).show();
				}
				break;
			case CHECK_NETFAIL:
				if (isAccord) {
					Toast.makeText(mContext, "网络连接不正常。", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * 检测服务器更新
	 */
	public void checkDownload() {
		if (isAccord) {
			progressDialog = ProgressDialog.show(mContext, "", "请稍后，正在检查更新...");
		}
		new Thread() {
			public void run() {
				String verCode = Constants.getVerCodeName(mContext);
				// Connectivity is checked before any request, so an offline device gets the
				// network message rather than a parse failure.
				if (!IntentUtil.isConnect(mContext)) {
					handler.sendEmptyMessage(CHECK_NETFAIL);
				} else {
					Map<String, String> mapParams = new HashMap<String, String>();
					mapParams.put("cmd", "checkVersion");
					mapParams.put("version", verCode);
					mapParams.put("organId", AppConfig.getInstance().getDefaultOrganId());
					mapParams.put("system", "ANDROID");
					String response = HttpUtils.httpPost(
							Constants.EPAY_URL, mapParams);
					// A reply that cannot be parsed as JSON, or that lacks an expected key, falls
					// through to the catch and reports CHECK_FAIL.
					try {
						JSONObject jsonObj = new JSONObject(response);
						if (jsonObj.getBoolean("success")) {
							// org.json returns a JSON null as an object whose text is "null", so
							// both tests mean there is no newer release; a missing data key makes
							// get throw and ends in CHECK_FAIL.
							if (jsonObj.get("data") == null
									|| jsonObj.get("data").toString()
											.equals("null")) {
								handler.sendEmptyMessage(CHECK_NOUPGRADE);
							} else {
								JSONObject dataObj = jsonObj
										.getJSONObject("data");
								String appVer = dataObj.getString("appVer");
								String updateType = dataObj
										.getString("updateType");
								String fileSize = dataObj.getString("fileSize");
								// An empty or non-numeric size becomes 0 bytes, shown as 0.0KB,
								// rather than failing the check.
								if (fileSize == null || fileSize.equals("")) {
									fileSize = "0";
								}
								int fSize = 0;
								try {
									fSize = Integer.parseInt(fileSize);
								} catch (Exception e) {
								}
								fileSize = DownloadManager.bytes2kb(fSize);
								String apkUrl = dataObj.getString("url");
								String apkName = "zalraria"
										+ appVer + ".apk";
								String description = jsonObj
										.getString("message");
								int currentCode = Constants.getVerCode(mContext);
								// The version name is compared as digits with the dots removed:
								// appVer 1.2.3 becomes 123 and is compared with the code from
								// Constants.getVerCode.
								int versionCode = NumericUtils.parseInt(
										appVer.replace(".", ""), -1);
								if (versionCode > currentCode) {
									// apkinfo is written here on the worker thread and read by
									// showNoticeDialog once the message is delivered.
									apkinfo = new ApkInfo(apkUrl, appVer,
											fileSize, apkName, description,
											updateType);
									handler.sendEmptyMessage(CHECK_SUCCESS);
								} else {
									handler.sendEmptyMessage(CHECK_NOUPGRADE);
								}
							}
						} else {
							handler.sendEmptyMessage(CHECK_FAIL);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(CHECK_FAIL);
					}
				}
			};
		}.start();
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		// Builds the text from apkinfo, so this must only run after CHECK_SUCCESS has stored a
		// release.
		StringBuffer sb = new StringBuffer();
		sb.append("版本号：" + showVersion(apkinfo.getApkVersion()) + "\n");
		sb.append("文件大小：" + apkinfo.getApkSize() + "\n");
		sb.append("更新日志：\n" + apkinfo.getApkLog());
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle("版本更新");
		builder.setMessage(sb.toString());
		builder.setIcon(R.drawable.upgrade);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String path = Constants.APK_SAVE_PATH + "//"
						+ apkinfo.getApkName();
				DownloadInstall downloadInstall = new DownloadInstall(mContext, path,
						apkinfo);
				new DownloadAsyncTask(downloadInstall).execute(new String[] {
						apkinfo.getDownloadUrl(), path });
				dialog.dismiss();
			}
		});
		// An updateType of "1" replaces the postpone button with one that exits the app, and
		// below, the dialog also cannot be cancelled by back or an outside touch.
		if (apkinfo.getUpdateType() != null && apkinfo.getUpdateType().equals("1")) {
			builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					App.getInstance().AppExit(mContext);
				}
			});
		} else {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		noticeDialog = builder.create();
		if (apkinfo.getUpdateType() != null && apkinfo.getUpdateType().equals("1")) {
			noticeDialog.setCancelable(false);
			noticeDialog.setCanceledOnTouchOutside(false);
		}
		noticeDialog.show();
	}

	private String showVersion(String version) {
		String versionStr = version;
		// Puts a dot between every character of a version that has none: replacing the empty
		// string turns 123 into .1.2.3., and the substring drops the outer dots to give 1.2.3.
		if (version.indexOf(".") == -1) {
			versionStr = version.replace("", ".");
			versionStr = versionStr.substring(1, versionStr.length() - 1);
		}
		return versionStr;
	}

	/**
	 * 文件大小转换
	 * 
	 * @param size
	 * @return
	 */
	public static String bytes2kb(long size) {
		// Megabytes are used only when the value is above one, and each division rounds up to two
		// places: 2097152 gives 2.0MB, exactly 1048576 gives 1.0 and falls through to 1024.0KB,
		// and 512000 gives 500.0KB.
		BigDecimal filesize = new BigDecimal(size);
		BigDecimal megabyte = new BigDecimal(1024 * 1024);
		float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		if (returnValue > 1)
			return (returnValue + "MB");
		BigDecimal kilobyte = new BigDecimal(1024);
		returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		return (returnValue + "KB");
	}

	/**
	 * 检测当天是否检测过APP更新
	 * 
	 * @return true 表示需要检测； false 表示无需检测
	 */
	private boolean checkTodayUpdate() {
		// Returns true when a check should run; the first call, with no stored dates, records
		// today as both dates along with the current version name and code, and still returns
		// true.
		boolean flag = true;
		SharedPreferences sp = mContext.getSharedPreferences(
				UpdateShared.SETTING_UPDATE_APK_INFO, Context.MODE_PRIVATE);
		String checkDate = sp.getString(UpdateShared.CHECK_DATE, "");
		String updateDate = sp.getString(UpdateShared.UPDATE_DATE, "");
		Log.i("---------------checkDate------------", checkDate);
		Log.i("---------------updateDate------------", updateDate);
		if ("".equals(checkDate) && "".equals(updateDate)) {
			// 第一次检测，生成数据
			int versionCode = IntentUtil.getCurrentVersionCode(mContext);
			String versionName = IntentUtil.getCurrentVersionName(mContext);
			String currentDate = this.sdf.format(new Date());
			sp.edit().putString(UpdateShared.CHECK_DATE, currentDate)
					.putString(UpdateShared.UPDATE_DATE, currentDate)
					.putString(UpdateShared.APK_VERSION, versionName)
					.putInt(UpdateShared.APK_VERCODE, versionCode).commit();
		} else {
			// 再次检测：
			// 1。距上次更新不足10天，则不检测。
			// 2。今天已检测过，则不检测。
			// 3。日期解析异常，一律不检测。
			try {
				long nowTime = new Date().getTime();
				long updateTime = this.sdf.parse(updateDate).getTime();
				// Whole days since the stored update date, truncated by integer division: with
				// updateDate 12 days ago and checkDate not today the result is true, while 9 days
				// gives false whatever checkDate holds.
				long days = (nowTime - updateTime) / 1000 / 3600 / 24;
				if (days < 10) {
					flag = false;
				} else {
					if (checkDate.equalsIgnoreCase(this.sdf.format(new Date()))) {
						flag = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
		}
		return flag;
	}
}
