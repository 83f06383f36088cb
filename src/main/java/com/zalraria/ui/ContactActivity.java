/*
 * Shows the app version and a contact phone number. Tapping the number opens the dialer with it,
 * and the back button closes the screen, both through one shared click listener set up in
 * initView.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.zalraria.common.Constants;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;

/**
 * 
 * Description : 联系我们
 * 
 */
public class ContactActivity extends BaseActivity {
	@ViewInject(R.id.text_version_info)
	TextView txtVersionInfo;
	@ViewInject(R.id.htv_tel)
	TextView htvTel;

	/**
	 * One listener serves both views and dispatches on the clicked view's id.
	 */
	private View.OnClickListener mlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.htv_tel:
				// Hyphens are removed from the string resource, so a value such as "12-34" is
				// dialled as "1234".
				String tel = getResources().getString(R.string.tel).replace("-", "");
				// ACTION_VIEW with a tel: URI opens the dialer with the number filled in, without
				// placing the call.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel));
				ContactActivity.this.startActivity(intent);
				break;
			case R.id.btn_back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void initView() {
		super.initView();
		// The back button has no injected field, so it is looked up directly. This only works once
		// setContentView has run.
		findViewById(R.id.btn_back).setOnClickListener(mlistener);
		htvTel.setOnClickListener(mlistener);
		String versionName = "Android版：V" + Constants.getVerCodeName(this);
		txtVersionInfo.setText(versionName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		ViewUtils.inject(this);
		initView();
	}
}
