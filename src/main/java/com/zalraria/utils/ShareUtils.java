/*
 * Opens a share panel with promotional text, and after a successful share reports it to the server
 * and shows the reward result in a dialog. share() sets up the OnekeyShare panel with text from
 * App share content or from the built-in list, and its listener calls shareSuccess. The host
 * activity supplies the UI thread for the dialogs and must be a BaseActivity, because shareSuccess
 * casts it.
 */
package com.zalraria.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareListener;

import com.zalraria.common.Constants;
import com.zalraria.model.ShareContent;
import com.zalraria.ui.App;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.wheelview.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareUtils {

	String[] shareString = { "我在易宝付免费领取了POS机，商城产品免费领。每天奖励40元现金红包，快下载！" };

	String url = "http://down.example";

	OnekeyShare onekeyShare = null;

	/**
	 * Index into shareString for the next share; it wraps back to 0 after the last entry.
	 */
	int sendIndex = 0;

	Activity context;

	public ShareUtils(Activity context) {
		super();
		this.context = context;
	}

	private String initImagePath(Context context) {

		String path = null;

		try {

			// Uses external storage when it is mounted, otherwise the app's internal files
			// directory. Either way the file is named after the app name.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())
					&& Environment.getExternalStorageDirectory().exists()) {

				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/zalraria/"
						+ context.getResources().getString(R.string.app_name)
						+ ".png";

			} else {

				path = context.getApplicationContext().getFilesDir()
						.getAbsolutePath()
						+ "/zalraria/"
						+ context.getResources().getString(R.string.app_name)
						+ ".png";

			}

			File file = new File(path);

			// The launcher icon is written only when the file is absent, so an existing file is
			// reused as it is.
			if (!file.exists()) {

				file.createNewFile();

				Bitmap pic = BitmapFactory
						.decodeResource(context.getResources(),
								com.zalraria.oem.yiqufu.R.drawable.ic_launcher);

				FileOutputStream foutput = new FileOutputStream(file);

				pic.compress(Bitmap.CompressFormat.JPEG, 100, foutput);

				foutput.flush();

				foutput.close();

			}

		} catch (Throwable e) {
			e.printStackTrace();
			// Any Throwable along the way makes the result null.
			path = null;
		}

		return path;

	}

	private void shareSuccess() {
		AsyncTask<String, String, Boolean> async = new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {

				Map<String, String> maps = new HashMap<String, String>();
				maps.put("cmd", "shareSuccess");
				maps.put("merchantId", App.getInstance().getUserInfo()
						.getMerchantNo());
				try {
					String resultString = HttpUtils.httpPost(
							Constants.EPAY_URL, maps);

					// A null or empty response skips both dialogs and returns false. A JSON error
					// is swallowed with the same result.
					if (resultString != null && !resultString.equals("")) {
						JSONObject obj = new JSONObject(resultString);
						// The success flag decides which dialog appears. The dialogs are posted to
						// the UI thread because this code runs in the background.
						boolean isSuccess = obj.getBoolean("success");
						obj.getString("message");
						if (isSuccess) {

							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogUtils.alertDialog("提示", "成功领取10元红包！",
											com.zalraria.oem.yiqufu.R.drawable.icon_success, context,
											null);
								}
							});
							return true;

						} else {
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogUtils.alertDialog("提示", "今日任务完成，明天继续！",
											com.zalraria.oem.yiqufu.R.drawable.icon_success, context,
											null);

								}
							});
							return false;
						}
					}

				} catch (Exception ex) {


				}
				return false;
			}
		};
		((BaseActivity) context).putAsyncTask(async);

	}

	public void share() {

		try {

			onekeyShare = new OnekeyShare();

			// Makes sure the icon image file exists before the panel opens.
			initImagePath(context);


			onekeyShare.setTheme(OnekeyShareTheme.CLASSIC);

			onekeyShare.disableSSOWhenAuthorize();


			onekeyShare.setShareListener(new ShareListener() {

				@Override
				public void success() {
					shareSuccess();
				}

				@Override
				public void info(String info) {

				}

				@Override
				public void failure() {

				}

				@Override
				public void cancel() {
				}
			});

			String shareTextString = shareString[sendIndex];
			String titleString = "易宝付POS免费送啦！";
			ShareContent shareContent = App.getInstance().getShareContent();
			// Share content from the server, when present, replaces the default text and title.
			if (shareContent != null) {
				shareTextString = shareContent.getContent();
				titleString = shareContent.getTitle();
				shareContent.getImageUrl();

			}

			onekeyShare.setTitle(titleString);
			onekeyShare.setTitleUrl(url);
			String parentOrganStr = App.getInstance().getUserInfo()
					.getParentOrganId();
			if (!TextUtils.isEmpty(parentOrganStr)) {
				// A non-empty parent organization id is appended after a prefix; otherwise nothing
				// is added.
				parentOrganStr = "注册号" + parentOrganStr;
			} else {
				parentOrganStr = "";
			}
			onekeyShare.setText(shareTextString + parentOrganStr + "！ " + url);

			onekeyShare.setSite("易宝付MPOS");
			onekeyShare.setSiteUrl(url);

			onekeyShare.show(context);


			// With one entry in shareString, the index always returns to 0.
			sendIndex++;
			if (sendIndex >= shareString.length) {
				sendIndex = 0;
			}

		} catch (Exception e) {
		}

	}

}
