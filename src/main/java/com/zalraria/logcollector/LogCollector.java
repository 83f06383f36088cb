/*
 * Keeps crash reports on disk and sends them to a server later. init stores the context, upload
 * URL and extra parameters in static fields. It also installs a default uncaught-exception handler
 * that writes one report file per crash into the crash folder under the app's files directory,
 * then hands the exception to whatever handler was installed before. upload later reads every file
 * in that folder on a new thread and posts each one with the stored parameters. A file is deleted
 * only when the server answers with success true. init must run first: upload returns quietly
 * while the context or URL is still null.
 */
package com.zalraria.logcollector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.zalraria.logcollector.utils.Constants;
import com.zalraria.logcollector.utils.LogHelper;
import com.zalraria.utils.HttpUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 崩溃日志收集：init后未捕获的异常写入日志文件（应用目录crash/下），upload时把保存的日志连同init给出的参数上传，
 * 上传成功的日志删除。
 */
public class LogCollector {
	private static final String TAG = "LogCollector";
	/**
	 * Set by init; the crash handler, upload and the file helpers all read these statics.
	 */
	private static Context mContext;
	private static String mUploadUrl;
	private static Map<String, String> mParams;

	public static void init(Context context, String uploadUrl, Map<String, String> params) {
		// The application context outlives any single Activity, so a static field holding it keeps
		// no screen alive; the fallback covers a context whose getApplicationContext gives null.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mUploadUrl = uploadUrl;
		mParams = params;
		LogHelper.enableDefaultLog = Constants.DEBUG;
		// The earlier handler is captured before being replaced, so the crash still reaches it.
		// The report is written first because that handler may end the process.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				saveCrashLog(ex);
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	/**
	 * 在后台线程上传保存的日志
	 * @param isWifiOnly 为true时只在WiFi下上传
	 */
	public static void upload(final boolean isWifiOnly) {
		if (mContext == null || mUploadUrl == null) {
			return;
		}
		if (isWifiOnly && !isWifi()) {
			LogHelper.d(TAG, "not wifi, upload later");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				File[] logs = getLogDir().listFiles();
				if (logs == null) {
					return;
				}
				for (File log : logs) {
					try {
						// A fresh map per file starts again from the caller's values and keeps the
						// clientId entry out of the caller's own mParams map.
						Map<String, String> params = new HashMap<String, String>();
						if (mParams != null) {
							params.putAll(mParams);
						}
						params.put("clientId", Constants.CLIENT_ID);
						Map<String, Object> files = new HashMap<String, Object>();
						files.put("file", readFile(log));
						String response = HttpUtils.post(mUploadUrl, params, files);
						// A null reply, a reply without success true, or one that is not JSON (the
						// parse throws into the catch) leaves the file in place for the next
						// upload.
						if (response != null && new JSONObject(response).optBoolean("success")) {
							log.delete();
						}
					} catch (Exception e) {
						// A failure on one file is logged and the loop goes on to the remaining
						// files.
						LogHelper.e(TAG, "upload " + log.getName() + ": " + e);
					}
				}
			}
		}).start();
	}

	private static void saveCrashLog(Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			pw.println("clientId=" + Constants.CLIENT_ID);
			pw.println("package=" + mContext.getPackageName());
			pw.println("model=" + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT);
			ex.printStackTrace(pw);
			pw.flush();
			File dir = getLogDir();
			// The folder may not exist before the first crash. If it cannot be made, the
			// FileOutputStream below throws and the error is only logged.
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "crash_" + System.currentTimeMillis() + ".log"));
			out.write(sw.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			LogHelper.e(TAG, "save crash log: " + e);
		}
	}

	private static File getLogDir() {
		return new File(mContext.getFilesDir(), "crash");
	}

	private static boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No ConnectivityManager, or no connected active network, counts as not WiFi, so a
		// WiFi-only upload is skipped.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static byte[] readFile(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads in 4096-byte chunks until read returns -1, holding the whole report in memory
			// for the multipart post.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
