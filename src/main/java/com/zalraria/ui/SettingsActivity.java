/*
 * A settings screen with a voice-prompt switch, a link to device selection and a link to the
 * system sound settings. ViewUtils.inject binds the annotated views and click handlers in
 * onCreate. initView then seeds the switch from AppConfig. Each change to the switch or its row
 * writes the flag to AppConfig and saves the config at once.
 */
package com.zalraria.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.SlipButton;

public class SettingsActivity extends BaseActivity {

	@ViewInject(R.id.layout_select_dev)
	RelativeLayout layoutSelectDev;
	@ViewInject(R.id.layout_audio_effect)
	RelativeLayout layoutAudioEffect;
	@ViewInject(R.id.layout_voice_prompt)
	RelativeLayout layoutVoicePrompt;
	@ViewInject(R.id.toggle_voice_prompt)
	SlipButton toggleVoicePrompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Injection has to run before initView, which reads toggleVoicePrompt.
		ViewUtils.inject(this);

		initView();
	}

	@Override
	protected void initView() {
		super.initView();

		// The switch starts from the stored flag, so it matches what was saved last time.
		toggleVoicePrompt.setChecked(AppConfig.getInstance().isVoicePrompt());
		toggleVoicePrompt
				.setOnCheckChangedListener(new SlipButton.OnCheckChangedListener() {

					@Override
					public void onCheckChanged(boolean isChecked) {
						// Saving on each change means no separate save step is needed when leaving
						// the screen.
						AppConfig.getInstance().setVoicePrompt(isChecked);
						AppConfig.saveConfig(SettingsActivity.this);
					}
				});
	}

	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View v) {
		finish();
	}

	@OnClick(R.id.layout_select_dev)
	private void onSelectDevButtonClick(View v) {
		// Uses BaseActivity's startActivity(Class) helper to open the device list.
		startActivity(DeviceSelectActivity.class);
	}

	@OnClick(R.id.layout_audio_effect)
	private void onAudioEffectButtonClick(View v) {

		// An explicit component points the intent at the sound screen of the system settings
		// package; request code 0 is not handled by this class.
		Intent intent = new Intent("/");
		ComponentName cm = new ComponentName("com.android.settings",
				"com.android.settings.SoundSettings");
		intent.setComponent(cm);
		intent.setAction("android.intent.action.VIEW");
		startActivityForResult(intent, 0);
	}

	@OnClick(R.id.layout_voice_prompt)
	private void onVoicePromptButtonClick(View v) {
		// Both lines read the flag before it is flipped, so the button and AppConfig end on the
		// same new value, which is saved as the switch saves it.
		toggleVoicePrompt.setChecked(!AppConfig.getInstance().isVoicePrompt());
		AppConfig.getInstance().setVoicePrompt(
				!AppConfig.getInstance().isVoicePrompt());
		AppConfig.saveConfig(this);
	}
	
}
