/*
 * The more tab: a settings-style list that links to the contact, help, settings, guide, message
 * centre and licence screens, and also shows the version, checks for upgrades and exits the app.
 * Views and click handlers are injected in onCreateView before initView fills them. An
 * unread-notification badge on the message centre label is refreshed on resume and whenever
 * MainActivity sends UPDATE_NOTIFICATION through handler.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.model.Notification;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.upgrade.DownloadManager;
import com.zalraria.ui.view.BadgeView;
import com.zalraria.utils.DialogUtils;

public class MoreFragment extends Fragment implements FragmentHandlerListener {
	@ViewInject(R.id.btn_exit)
	Button btnExit;
	@ViewInject(R.id.layout_contact)
	RelativeLayout layoutContact;
	@ViewInject(R.id.layout_update)
	RelativeLayout layoutUpdate;
	@ViewInject(R.id.layout_settings)
	RelativeLayout layoutSettings;
	@ViewInject(R.id.layout_msg)
	RelativeLayout layoutMsg;
	@ViewInject(R.id.layout_help)
	RelativeLayout layoutHelp;
	@ViewInject(R.id.layout_license)
	RelativeLayout layoutLicense;
	@ViewInject(R.id.layout_introduce)
	RelativeLayout layoutIntroduce;
	@ViewInject(R.id.text_msg_center)
	TextView textMsgCenter;
	@ViewInject(R.id.text_version)
	TextView textVerion;

	private BadgeView badgeViewForNotification;
	FragmentHandlerListener fragmentlistener;

	/**
	 * MainActivity passes itself here when building the tabs, and the listener is kept in
	 * fragmentlistener.
	 */
	public MoreFragment(FragmentHandlerListener fragmentlistener) {
		this.fragmentlistener = fragmentlistener;
	}

	public void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	/**
	 * Starts an activity from the host, copying the bundle's extras onto the intent only when the
	 * bundle is non-null. The fragment must be attached, since getActivity supplies the context.
	 */
	public void startActivity(Class<?> cls, Bundle bundle) {
		Activity activity = getActivity();
		Intent intent = new Intent();
		intent.setClass(activity, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivity(intent);
	}

	@OnClick(R.id.btn_exit)
	private void onExitButtonClick(View v) {
		DialogUtils.confirmDialog("提示信息", "你确定退出应用?", getActivity(),
				new DialogUtils.DialogListener() {

					@Override
					public void onClick(int result) {
						// A result of 1 is the confirm choice; a connected device controller is
						// disconnected before App exits.
						if (result == 1) {
							DeviceController controller = App.getInstance()
									.getController();
							if (controller != null && controller.isConnected()) {
								controller.disConnect(true);
							}
							
							App.getInstance().AppExit(getActivity());
						}
					}
				});

	}

	@OnClick(R.id.layout_contact)
	private void onContactButtonClick(View v) {
		startActivity(ContactActivity.class);
	}

	@OnClick(R.id.layout_help)
	private void onHelpButtonClick(View v) {
		startActivity(HelpActivity.class);
	}

	@OnClick(R.id.layout_settings)
	private void onSettingsButtonClick(View v) {
		startActivity(SettingsActivity.class);
	}

	@OnClick(R.id.layout_update)
	private void onUpdateButtonClick(View v) {
		new DownloadManager(true, getActivity()).checkDownload();
	}

	@OnClick(R.id.layout_introduce)
	private void onIntroduceButtonClick(View v) {
		startActivity(UserGuideActivity.class);
	}

	@OnClick(R.id.layout_msg)
	private void onMsgButtonClick(View v) {
		startActivity(NotificationActivity.class);
	}

	@OnClick(R.id.layout_license)
	private void onLicenseButtonClick(View v) {
		String title = "用户服务协议";
		// Opens the licence page from this asset path with a share button shown.
		String assetsFilePath = "main/license.html";
		boolean showShareButton = true;
		WebBrowserActivity.showWebActivity(getActivity(), title,
				assetsFilePath, showShareButton);
	}

	/**
	 * Uses the same badge logic as MainActivity, but attaches the badge to the message centre
	 * label. Any exception while reading the count hides the badge instead of leaving an old
	 * number on screen.
	 */
	private void getNotificationCount() {
		try {

			// 未读通知数
			int count = Notification.getNotReadCount();

			if (count > 0) {
				if (badgeViewForNotification == null) {
					badgeViewForNotification = new BadgeView(getActivity(),
							textMsgCenter);
					badgeViewForNotification
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startActivity(NotificationActivity.class);

								}
							});

				}
				badgeViewForNotification.setText("" + count);
				badgeViewForNotification.show();
			} else {
				if (badgeViewForNotification != null)
					badgeViewForNotification.hide(false);
			}
		} catch (Exception ex) {
			if (badgeViewForNotification != null)
				badgeViewForNotification.hide(false);
		}
	}

	protected void initView(View v) {
		View btnBack = v.findViewById(R.id.btn_back);
		// The shared layout's back button is hidden because this screen is a tab.
		btnBack.setVisibility(View.GONE);
		textVerion.setText("当前版本:V" + Constants.getVerCodeName(getActivity()));

		// When AppConfig turns the guide off, both its row and the divider View04 are hidden.
		if (!AppConfig.getInstance().isShowIntroduce()) {
			layoutIntroduce.setVisibility(View.GONE);
			View split = v.findViewById(R.id.View04);
			split.setVisibility(View.GONE);
			
		}

		this.getNotificationCount();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_more, container, false);
		// Injection must come before initView, which reads the injected textVerion and
		// layoutIntroduce.
		ViewUtils.inject(this, v); // 注入view和事件
		this.initView(v);
		return v;
	}

	@Override
	public void onResume() {

		// Refreshes the badge each time the tab returns, so counts that changed while another
		// screen was in front show up.
		getNotificationCount();
		super.onResume();

	}

	@Override
	public void handler(int requestCode, Object response) {
		// handler can be called from MainActivity's worker threads, so the badge update is posted
		// to the UI thread. When the fragment is detached, getActivity is null and the request is
		// dropped. Only UPDATE_NOTIFICATION is acted on.
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					switch (requestCode) {
					case MainActivity.RequestCode.UPDATE_NOTIFICATION:
						getNotificationCount();
						break;
					default:
						break;
					}
				}
			});

	}
}
