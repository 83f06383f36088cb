/*
 * Downloads a file on a background thread while DownloadInstall shows its progress. onPreExecute
 * opens the progress dialog, each chunk can publish a percentage, and onPostExecute passes success
 * or failure back. params[0] is the URL and params[1] is the path to save to, and both must be
 * given.
 */
package com.zalraria.ui.upgrade;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包：参数为下载地址和保存路径，下载完成后交给DownloadInstall安装
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {
	private DownloadInstall mDownloadInstall;

	public DownloadAsyncTask(DownloadInstall downloadInstall) {
		this.mDownloadInstall = downloadInstall;
	}

	@Override
	protected void onPreExecute() {
		mDownloadInstall.showProgress();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			// Any status other than 200 counts as a failure, and no file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// getContentLength returns -1 when the server sends no length, and in that case no
			// progress is published.
			long total = conn.getContentLength();
			File file = new File(params[1]);
			// Parent directories are created first. If that fails, the FileOutputStream throws and
			// the task returns false.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					if (isCancelled()) {
						// Cancelling stops the download at the next chunk. The inner finally still
						// closes both streams, and the outer one disconnects.
						return false;
					}
					out.write(buf, 0, n);
					done += n;
					if (total > 0) {
						// Computed in long so that done*100 cannot overflow: 500000 of 2000000
						// bytes gives 25.
						publishProgress((int) (done * 100 / total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mDownloadInstall.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mDownloadInstall.finish(result);
	}
}
