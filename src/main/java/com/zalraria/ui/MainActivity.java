/*
 * Hosts the app's three-tab main screen: a ViewPager of user, home and more fragments, with a tab
 * bar and a sliding indicator line under it. Setup runs from onCreate through initView, which
 * wires up the shared database, sounds, broadcast receivers, the lock-pattern check, the upgrade
 * check and the tabs, and then shows the unread-notification badge. Fragments call back through
 * handler to switch pages, while notificationUpdate and refreshUserInfo push request codes to
 * every fragment. Each incoming message broadcast is stored as a Notification record, refreshes
 * the badges and pops up an alert.
 */
package com.zalraria.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.model.Notification;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.pospay.TransactionProcess;
import com.zalraria.ui.adapter.ViewPagerAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.upgrade.DownloadManager;
import com.zalraria.ui.view.BadgeView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.SoundUtils;
import com.zalraria.utils.UserUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity implements FragmentHandlerListener {

	/**
	 * Set true in onResume and false in onPause, so other code can tell whether this screen is in
	 * front.
	 */
	public static boolean isForeground = false;
	/**
	 * Extra names read from message broadcasts by MessageReceiver; the KEY_TITLE value becomes the
	 * stored notification title.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	private TransactionProcess.HeadsetPlugReceiver headsetPlugReceiver;

	/**
	 * Codes passed through FragmentHandlerListener.handler. Values 0 to 2 equal the ViewPager
	 * positions built in initTab, while 3 and 4 are sent from this activity to every fragment.
	 */
	public static class RequestCode {
		public final static int SELECT_USER_PAGE = 0;
		public final static int SELECT_HOME_PAGE = 1;
		public final static int SELECT_MORE_PAGE = 2;
		public final static int UPDATE_NOTIFICATION = 3;
		public final static int USER_STATUS_CHANGE = 4;
	}

	@ViewInject(R.id.layout_user)
	private LinearLayout userLinearLayout;
	@ViewInject(R.id.layout_home)
	private LinearLayout homeLinearLayout;
	@ViewInject(R.id.layout_more)
	private LinearLayout moreLinearLayout;

	@ViewInject(R.id.layout_user_content)
	private LinearLayout cUserLinearLayout;
	@ViewInject(R.id.layout_home_content)
	private LinearLayout cHomeLinearLayout;
	@ViewInject(R.id.layout_more_content)
	private LinearLayout cMoreLinearLayout;

	@ViewInject(R.id.text_user)
	private TextView userTextView;
	@ViewInject(R.id.img_user)
	private ImageView userImageView;

	@ViewInject(R.id.text_home)
	private TextView homeTextView;
	@ViewInject(R.id.img_home)
	private ImageView homeImageView;

	@ViewInject(R.id.text_more)
	private TextView moreTextView;
	@ViewInject(R.id.img_more)
	private ImageView moreImageView;

	// 用于接收消息
	private MessageReceiver mMessageReceiver;
	/**
	 * The action the message receiver filters on; onReceive also checks it again and ignores any
	 * other action.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "COM.ZALRARIA.MESSAGE_RECEIVED_ACTION";

	@ViewInject(R.id.id_viewpager)
	private ViewPager viewPager;
	private ViewPagerAdapter viewPagerAapter;
	List<Fragment> fragmentList;
	@ViewInject(R.id.iv_tabline)
	private ImageView mTabLine;// 动画图片
	/**
	 * One third of the screen width in pixels, used both as the indicator's width and as the
	 * distance it moves per page.
	 */
	private int widthScreen1_3;

	/**
	 * Time in milliseconds of the last first back press; 0 means none yet, so the first press
	 * always shows the toast.
	 */
	long exitTime = 0;

	/**
	 * Badge on the more tab, created on the first nonzero unread count and reused after that.
	 */
	private BadgeView badgeViewForNotification;

	/**
	 * Walks the enabled providers from last to first and takes the first one that has a last known
	 * fix; returns {0, 0} as latitude and longitude when none has one.
	 */
	private double[] getGPS() {
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = locationManager.getProviders(true);

		Location location = null;
		for (int i = providers.size() - 1; i >= 0; i--) {
			location = locationManager.getLastKnownLocation(providers.get(i));
			if (location != null)
				break;
		}
		double[] coord = { 0, 0 };
		if (location != null) {
			coord[0] = location.getLatitude();
			coord[1] = location.getLongitude();
		}
		return coord;
	}

	/**
	 * Builds the three tabs in a fixed order; that order must match RequestCode's page values and
	 * the click handlers below, because they select pages by index.
	 */
	private void initTab() {
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new UserFragment(this));
		fragmentList.add(new HomeFragment(this));
		fragmentList.add(new MoreFragment(this));
		viewPagerAapter = new ViewPagerAdapter(getSupportFragmentManager(),
				fragmentList);
		viewPager.setAdapter(viewPagerAapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Every tab is first drawn grey with its outline icon, then only the selected one
				// gets the accent colour and filled icon.
				resetTextViewColor();
				resetImageViewSrc();
				switch (position) {
				case 0:
					userTextView.setTextColor(getResources().getColor(
							R.color.common_button_bg_color));
					userImageView.setImageResource(R.drawable.icon_user);
					break;
				case 1:
					homeTextView.setTextColor(getResources().getColor(
							R.color.common_button_bg_color));
					homeImageView.setImageResource(R.drawable.icon_home);
					break;
				case 2:
					moreTextView.setTextColor(getResources().getColor(
							R.color.common_button_bg_color));
					moreImageView.setImageResource(R.drawable.icon_more);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLine.getLayoutParams();
				// Places the indicator under the page being scrolled. On a 1080-pixel screen
				// widthScreen1_3 is 360, so halfway from page 0 to 1 (position 0, offset 0.5)
				// gives a left margin of 180.
				lp.leftMargin = (int) ((position + positionOffset) * widthScreen1_3);
				mTabLine.setLayoutParams(lp);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			private void resetImageViewSrc() {
				userImageView.setImageResource(R.drawable.icon_user2);
				homeImageView.setImageResource(R.drawable.icon_home2);
				moreImageView.setImageResource(R.drawable.icon_more2);

			}

			private void resetTextViewColor() {
				userTextView.setTextColor(Color.parseColor("#A6A6A6"));
				homeTextView.setTextColor(Color.parseColor("#A6A6A6"));
				moreTextView.setTextColor(Color.parseColor("#A6A6A6"));
			}
		});

		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// Computed before setCurrentItem(1) so that onPageScrolled moves the indicator by a
		// nonzero step.
		widthScreen1_3 = outMetrics.widthPixels / 3;
		ViewGroup.LayoutParams lp = mTabLine.getLayoutParams();
		lp.width = widthScreen1_3;
		mTabLine.setLayoutParams(lp);
		// Opens on the home tab, position 1.
		viewPager.setCurrentItem(1);
	}

	@OnClick(R.id.layout_user)
	private void onUserLayoutClick(View v) {
		viewPager.setCurrentItem(0, true);
	}

	@OnClick(R.id.layout_home)
	private void onHomeLayoutClick(View v) {
		viewPager.setCurrentItem(1, true);
	}

	@OnClick(R.id.layout_more)
	private void onMoreLayoutClick(View v) {
		viewPager.setCurrentItem(2, true);
	}

	@Override
	protected void initView() {
		super.initView();
		App.getInstance().setMainActivity(this);

		// 创建数据库
		DbUtils db = DbUtils.create(this);
		// Transactions and debug output are enabled on the database before it is shared through
		// App.
		db.configAllowTransaction(true);
		db.configDebug(true);
		App.getInstance().setDb(db);
		// 初始化声音
		SoundUtils.init(this);

		registerMessageReceiver();
		registerHeadsetPlugReceiver();

		boolean isLockAppFlag = AppConfig.getInstance().getLockPatternFlag();
		String lockPattern = AppConfig.getInstance().getLockPattern();

		// The lock screen opens only when locking is enabled and a non-empty pattern is saved. It
		// starts for result with request code 1, and setup here continues without waiting for it.
		if (isLockAppFlag && lockPattern != null && !lockPattern.equals("")) {
			Intent intent = new Intent(this, LockPatternActivity.class);
			intent.putExtra("keyLockPatternStatus", true);
			startActivityForResult(intent, 1);
		}

		// 软件升级检查
		new DownloadManager(false, this).checkDownload();

		// 获取分享内容
		UserUtils.getShareContent(this, null);

		// initTab must run before notificationUpdate, because notificationUpdate's worker thread
		// walks fragmentList.
		initTab();

		notificationUpdate();

		getGPS();
	}

	/**
	 * Refreshes the unread badge on the more tab, then sends UPDATE_NOTIFICATION to each fragment.
	 * The badge work is posted to the UI thread, but the fragment calls run on the worker thread,
	 * so each fragment's handler must switch threads itself before touching views. Every entry in
	 * fragmentList must implement FragmentHandlerListener or the cast throws.
	 */
	public void notificationUpdate() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// 未读通知数
							int count = Notification.getNotReadCount();
							// A count of 0 hides an existing badge; no badge is created until
							// there is something unread.
							if (count > 0) {
								if (badgeViewForNotification == null) {
									badgeViewForNotification = new BadgeView(
											MainActivity.this,
											cMoreLinearLayout);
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
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				for (Fragment fragment : fragmentList) {
					FragmentHandlerListener listener = (FragmentHandlerListener) fragment;
					listener.handler(RequestCode.UPDATE_NOTIFICATION, null);
				}
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// initTab builds the three tabs with this activity as their listener, so the fragments
			// of an earlier instance (after a rotation or a restored process) are not restored.
			super.onCreate(null);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_main);
			ViewUtils.inject(this);
			initView();
		} catch (Exception e) {
			// Any failure during setup closes every activity and restarts from the loading screen.
			e.printStackTrace();
			App.getInstance().killAllActivity();
			startActivity(LoadingActivity.class);
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes both receiver registrations made in initView.
		unregisterReceiver(mMessageReceiver);
		unregisterReceiver(headsetPlugReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A second back press within 2000 ms of the first exits. For example, presses at t=0
			// and t=1500 ms end the process, while a second press at t=2500 ms only shows the
			// toast again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// System.exit ends the whole process after finishing this screen, not just this
				// activity.
				System.exit(0);
			}
			// The back key is consumed in both branches, so the default back handling never runs.
			isBack = true;
		} else {
			isBack = super.onKeyDown(keyCode, event);
		}

		return isBack;
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		isForeground = true;

		super.onResume();
	}

	/**
	 * Lets fragments switch tabs. The click handlers ignore their View argument, so passing null
	 * is fine. UPDATE_NOTIFICATION, USER_STATUS_CHANGE and any other code do nothing here.
	 */
	@Override
	public void handler(int requestCode, Object response) {
		switch (requestCode) {
		case RequestCode.SELECT_USER_PAGE:
			onUserLayoutClick(null);
			break;
		case RequestCode.SELECT_HOME_PAGE:
			onHomeLayoutClick(null);
			break;
		case RequestCode.SELECT_MORE_PAGE:
			onMoreLayoutClick(null);
			break;
		}
	}

	/**
	 * Tells every fragment that the user's status changed, calling each handler on a new
	 * background thread rather than on the UI thread.
	 */
	public void refreshUserInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (Fragment fragment : fragmentList) {
					FragmentHandlerListener listener = (FragmentHandlerListener) fragment;
					listener.handler(RequestCode.USER_STATUS_CHANGE, null);
				}
			}
		}).start();
	}

	/**
	 * Turns each message broadcast into a stored notification and an alert dialog.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				// The dialog text is the message line, followed by the extras line only when
				// extras is non-empty.
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(messge + "\n");
				if (extras != null && !extras.equals("")) {
					showMsg.append(extras + "\n");
				}

				// 保存通知，供消息中心列出
				Notification notification = new Notification();
				notification.setTitle(intent.getStringExtra(KEY_TITLE));
				notification.setContent(messge);
				notification.setCreateDate(new Date());
				Notification.save(notification);
				// The record is saved before notificationUpdate runs so that the unread count it
				// reads can include it.
				notificationUpdate();

				DialogUtils.alertDialog("通知", showMsg.toString(), R.drawable.icon_alarm,
						MainActivity.this, null);
			}
		}
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 places this receiver early when the broadcast is sent as an ordered
		// broadcast.
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		// Only senders holding the app's own signature permission reach this receiver.
		registerReceiver(mMessageReceiver, filter, getPackageName() + ".permission.MESSAGE", null);
	}

	private void registerHeadsetPlugReceiver() {
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
		// as soon as it is registered.
		headsetPlugReceiver =  new TransactionProcess.HeadsetPlugReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		this.registerReceiver(headsetPlugReceiver, filter);
	}

}
