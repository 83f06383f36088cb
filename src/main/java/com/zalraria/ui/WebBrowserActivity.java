/*
 * Shows either a web address or a page bundled in assets inside a WebView, under a title bar.
 * Callers start it through showWebActivity, which packs the title, the url and the share flag into
 * the Intent. onCreate reads them back and turns a url without a scheme into an asset URL. It then
 * wires the back button, the optional share button and the title updates before it loads the page.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;

/**
 * 网页浏览：显示网址或 assets 中的页面（如 "main/license.html"），标题为空时用网页标题
 */
public class WebBrowserActivity extends BaseActivity {

	/**
	 * Intent extra keys: showWebActivity writes them and onCreate reads them, so renaming one side
	 * alone breaks the hand-off.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";
	private static final String KEY_SHOW_SHARE = "showShare";

	public static void showWebActivity(Activity activity, String title, String url) {
		showWebActivity(activity, title, url, false);
	}

	public static void showWebActivity(Activity activity, String title, String url, boolean showShare) {
		Intent intent = new Intent(activity, WebBrowserActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		intent.putExtra(KEY_SHOW_SHARE, showShare);
		activity.startActivity(intent);
	}

	private TextView textTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);

		final String title = getIntent().getStringExtra(KEY_TITLE);
		String url = getIntent().getStringExtra(KEY_URL);
		// 不带协议的地址是 assets 中的文件
		final String fullUrl = url != null && !url.contains("://") ? "file:///android_asset/" + url : url;

		textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setText(title);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View btnShare = findViewById(R.id.btn_share);
		// The share button is made visible and clickable only when the flag was passed as true.
		// Otherwise it keeps the visibility set in the layout.
		if (getIntent().getBooleanExtra(KEY_SHOW_SHARE, false)) {
			btnShare.setVisibility(View.VISIBLE);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("text/plain");
					// The title text is read when the button is clicked, so a page title that
					// arrived later is what gets shared. The startsWith("http") check below also
					// matches https addresses.
					send.putExtra(Intent.EXTRA_SUBJECT, textTitle.getText().toString());
					// assets 中的页面只分享标题，网页连同地址一起分享
					send.putExtra(Intent.EXTRA_TEXT, textTitle.getText()
							+ (fullUrl != null && fullUrl.startsWith("http") ? " " + fullUrl : ""));
					startActivity(Intent.createChooser(send, "分享"));
				}
			});
		}

		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// The page title replaces the bar text only when the caller gave no title (null or
				// empty), so a title that was given stays fixed.
				if (TextUtils.isEmpty(title))
					textTitle.setText(pageTitle);
			}
		});
		if (fullUrl != null)
			webView.loadUrl(fullUrl);
	}
}
