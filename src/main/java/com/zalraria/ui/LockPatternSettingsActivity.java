/*
 * Offers two actions on an existing gesture lock. Change opens LockPatternActivity in setup mode
 * and marks this screen's result OK. Cancel turns the lock flag off, stores an empty pattern,
 * saves the config and closes with RESULT_OK.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;

public class LockPatternSettingsActivity extends BaseActivity {
	@ViewInject(R.id.btn_cancel_pattern)Button btnCancelPattern;
	@ViewInject(R.id.btn_change_pattern)Button btnChangePattern;

	@Override
	protected void initView() {
		super.initView();
		
	}
	
	@OnClick(R.id.btn_return)
	public void onBackButtonClick(View view){
		finish();
	}
	
	@OnClick(R.id.btn_change_pattern)
	private void onUpdatePwdButtonClick(View view){
		Intent intent = new Intent(LockPatternSettingsActivity.this,LockPatternActivity.class);
		intent.putExtra(LockPatternActivity.KEY_LOCK_PATTERN_STATUS, false);
		startActivity(intent);
		// The result is set, but this screen stays open, so the caller receives RESULT_OK only
		// once this screen later finishes.
		setResult(RESULT_OK);
	}
	
	@OnClick(R.id.btn_cancel_pattern)
	private void onCancelButtonClick(View view){
		App.getInstance().getUserInfo();
		AppConfig.getInstance().setLockPatternFlag(false);
		// The flag is set to false and the pattern emptied together, then saveConfig persists
		// both.
		AppConfig.getInstance().setLockPattern("");
		AppConfig.getInstance().saveConfig(LockPatternSettingsActivity.this);
		setResult(RESULT_OK);
		finish();
		return;
	}
	
	// 拦截系统的Back 事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key closes the screen the same way as the return button, leaving whatever
			// result was already set.
			onBackButtonClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_pattern_settings);
		ViewUtils.inject(this);
		initView();
	}
}
