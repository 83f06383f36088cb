/*
 * Drives the app's account, settings, message, update, share and exit screens through JobTest's
 * helpers against the in-process server, whose store the tests read to check saved passwords,
 * captchas, crash uploads and wallet entries. Most tests start from launch() or login() and follow
 * each started screen with openNext() or nextStarted(). exits() lets a test confirm that
 * System.exit was reached without ending the JVM.
 */
package com.zalraria.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zalraria.StartApp;
import com.zalraria.common.AppConfig;
import com.zalraria.device.ControllerFactory;
import com.zalraria.device.DeviceType;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.model.Notification;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.AccountSecurityActivity;
import com.zalraria.ui.App;
import com.zalraria.ui.ChangePasswordActivity;
import com.zalraria.ui.ChangePayPasswordActivity;
import com.zalraria.ui.ContactActivity;
import com.zalraria.ui.DeviceSelectActivity;
import com.zalraria.ui.HelpActivity;
import com.zalraria.ui.InitPwdActivity;
import com.zalraria.ui.LockPatternActivity;
import com.zalraria.ui.LockPatternSettingsActivity;
import com.zalraria.ui.LoginActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.NotificationActivity;
import com.zalraria.ui.RegisterActivity;
import com.zalraria.ui.SettingsActivity;
import com.zalraria.ui.UserGuideActivity;
import com.zalraria.ui.WebBrowserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class AccountJobsTest extends JobTest {

	/**
	 * The phone number whose password 123456 the tests below log in with and change.
	 */
	private static final String TEL = "13800000001";

	@Test
	public void launchUploadsCrashLogShowsGuideAndTabsAndExitsOnSecondBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A crash log in files/crash; after launch it must be uploaded and deleted.
		File log = new File(app.getFilesDir(), "crash/crash_1.log");
		log.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(log)) {
			out.write("java.lang.IllegalStateException: test".getBytes("UTF-8"));
		}
		// Reports a connected Wi-Fi network, so a connectivity check sees the device online.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		open(com.zalraria.ui.LoadingActivity.class, null);
		// After the loading screen, the guide is the next screen started.
		assertEquals(UserGuideActivity.class.getName(), nextStarted().getComponent().getClassName());
		MainActivity main = (MainActivity) openNext();
		settle();
		// The first recorded crash upload has to include the file part.
		assertTrue(server.store.crashes.get(0).contains("files=[file]"));
		assertFalse(log.exists());
		assertTrue(texts(main).contains("未登录"));
		click(main, R.id.layout_more);
		click(main, R.id.layout_user);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only warns and leaves the Activity running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second back press has to reach System.exit.
		assertTrue(exits(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
		assertTrue(main.isFinishing());
	}

	@Test
	public void showsTheGuideAgainFromMore() throws Exception {
		MainActivity main = launch();
		click(main, R.id.layout_introduce);
		Activity guide = openNext();
		assertTrue(guide instanceof UserGuideActivity);
		ViewGroup pager = (ViewGroup) guide.findViewById(R.id.userguide_svp_pager);
		// The last pager page has an image and closes the guide when clicked.
		assertNotNull(((ImageView) pager.getChildAt(pager.getChildCount() - 1)).getDrawable());
		pager.getChildAt(pager.getChildCount() - 1).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void registersWithCaptchaAndReadsTheAgreement() throws Exception {
		launch();
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.btn_register);
		Intent regIntent = nextStarted();
		RegisterActivity reg = open(RegisterActivity.class, regIntent);
		click(reg, R.id.text_license);
		Activity web = openNext();
		assertTrue(web instanceof WebBrowserActivity);
		assertTrue(texts(web).contains("用户服务协议"));

		type(reg, R.id.edit_user_name, "13900000002");
		click(reg, R.id.btn_get_captcha);
		type(reg, R.id.edit_password, "abc123");
		type(reg, R.id.edit_confirm_password, "abc123");
		// Captchas are stored under the phone number, a slash and a per-flow suffix; registration
		// reads suffix 1.
		type(reg, R.id.edit_captcha, server.store.captchas.get("13900000002/1"));
		click(reg, R.id.btn_register);
		confirm();
		// The server keeps the password only as a hash of phone and password.
		assertEquals(Store.hashPwd("13900000002", "abc123"), server.store.users.get("13900000002").get("password"));

		// Passes the register screen's result back to the login screen, which then fills in the
		// new number.
		shadowOf(login).receiveResult(regIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		// Spaces are removed before comparing, so grouping in the displayed number does not
		// matter.
		assertEquals("13900000002", ((TextView) login.findViewById(R.id.edit_user_name)).getText().toString().replace(" ", ""));
	}

	@Test
	public void wrongCaptchaRegistersNobody() throws Exception {
		RegisterActivity reg = open(RegisterActivity.class, null);
		type(reg, R.id.edit_user_name, "13900000002");
		click(reg, R.id.btn_get_captcha);
		String sent = server.store.captchas.get("13900000002/1");
		type(reg, R.id.edit_password, "abc123");
		type(reg, R.id.edit_confirm_password, "abc123");
		// The typed code always differs from the sent one: "1111" sent gives "2222", any other
		// code gives "1111".
		type(reg, R.id.edit_captcha, sent.equals("1111") ? "2222" : "1111");
		click(reg, R.id.btn_register);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(server.store.users.containsKey("13900000002"));
	}

	@Test
	public void logsInWithPhoneAndPassword() throws Exception {
		LoginActivity login = login();
		assertTrue(login.isFinishing());
		assertEquals(TEL, App.getInstance().getUserInfo().getTel());
		assertEquals("Test Merchant", App.getInstance().getUserInfo().getMerchantName());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		launch();
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.edit_user_name, TEL);
		type(login, R.id.edit_password, "654321");
		click(login, R.id.btn_login);
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// A refused login leaves no user info on App.
		assertNull(App.getInstance().getUserInfo());
	}

	@Test
	public void resetsAForgottenPassword() throws Exception {
		launch();
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.text_forget_password);
		Activity reset = openNext();
		assertTrue(reset instanceof InitPwdActivity);
		type(reset, R.id.edit_user_name, TEL);
		click(reset, R.id.btn_get_captcha);
		type(reset, R.id.edit_password, "654321");
		type(reset, R.id.edit_confirm_password, "654321");
		// The reset flow reads the captcha with suffix 3.
		type(reset, R.id.edit_captcha, server.store.captchas.get(TEL + "/3"));
		click(reset, R.id.btn_reset_pwd);
		confirm();
		assertTrue(reset.isFinishing());
		assertEquals(Store.hashPwd(TEL, "654321"), server.store.users.get(TEL).get("password"));
	}

	@Test
	public void changesTheLoginPassword() throws Exception {
		Activity security = accountSecurity();
		click(security, R.id.layout_update_password);
		Activity change = openNext();
		assertTrue(change instanceof ChangePasswordActivity);
		click(change, R.id.btn_get_captcha);
		type(change, R.id.edit_old_password, "123456");
		type(change, R.id.edit_password, "654321");
		type(change, R.id.edit_confirm_password, "654321");
		// The change-password flow reads suffix 2.
		type(change, R.id.edit_captcha, server.store.captchas.get(TEL + "/2"));
		click(change, R.id.btn_change_password);
		confirm();
		// After the change, the login screen is started again.
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(Store.hashPwd(TEL, "654321"), server.store.users.get(TEL).get("password"));
	}

	@Test
	public void setsThePayPassword() throws Exception {
		Activity security = accountSecurity();
		click(security, R.id.layout_update_pay_password);
		Activity change = openNext();
		assertTrue(change instanceof ChangePayPasswordActivity);
		click(change, R.id.btn_get_captcha);
		type(change, R.id.edit_login_password, "123456");
		type(change, R.id.edit_pay_password, "888888");
		type(change, R.id.edit_confirm_password, "888888");
		// The pay-password flow reads suffix 4 and stores the hash under "payPassword".
		type(change, R.id.edit_captcha, server.store.captchas.get(TEL + "/4"));
		click(change, R.id.btn_change_password);
		confirm();
		assertTrue(change.isFinishing());
		assertEquals(Store.hashPwd(TEL, "888888"), server.store.users.get(TEL).get("payPassword"));
	}

	@Test
	public void setsUnlocksWithAndCancelsTheGestureLock() throws Exception {
		login();
		// The first login opens the gesture screen; drawing the same pattern twice sets it.
		Activity set = openNext();
		assertTrue(set instanceof LockPatternActivity);
		draw(set, 0, 1, 2, 5);
		draw(set, 0, 1, 2, 5);
		assertTrue(set.isFinishing());
		assertTrue(AppConfig.getInstance().getLockPatternFlag());

		// Clearing the user and launching again makes the app ask for the gesture; drawing it logs
		// the user back in.
		App.getInstance().setUserInfo(null);
		launch();
		Activity unlock = openNext();
		assertTrue(unlock instanceof LockPatternActivity);
		draw(unlock, 0, 1, 2, 5);
		assertTrue(unlock.isFinishing());
		assertEquals(TEL, App.getInstance().getUserInfo().getTel());

		AccountSecurityActivity security = open(AccountSecurityActivity.class, null);
		assertTrue(texts(security).contains("已开启"));
		click(security, R.id.layout_lock_pattern);
		Activity settings = openNext();
		assertTrue(settings instanceof LockPatternSettingsActivity);
		click(settings, R.id.btn_change_pattern);
		Activity change = openNext();
		draw(change, 0, 3, 6, 7);
		draw(change, 0, 3, 6, 7);
		// The pattern is stored as the list of cell indexes in its toString form.
		assertEquals("[0, 3, 6, 7]", AppConfig.getInstance().getLockPattern());
		click(settings, R.id.btn_cancel_pattern);
		assertFalse(AppConfig.getInstance().getLockPatternFlag());
	}

	@Test
	public void exitsAfterConfirmation() throws Exception {
		MainActivity main = launch();
		// A connected reader is set on App so the test can check that exit disconnects it.
		DeviceController reader = ControllerFactory.getController(DeviceType.M60A2, main, new DeviceListener() {
			public void onConnectSuccess() {
			}

			public void onConnectFailed(Throwable t) {
			}

			public void onConnectLost(boolean clientReq, Throwable t) {
			}
		});
		reader.connect(Collections.singletonMap("blueToothAddress", "00:11:22:33:44:55"));
		App.getInstance().setController(reader);
		click(main, R.id.btn_exit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking OK in the exit confirmation must call System.exit.
		assertTrue(exits(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		assertTrue(main.isFinishing());
		assertFalse(reader.isConnected());
	}

	@Test
	public void keepsCountsShowsAndDeletesAPushedMessage() throws Exception {
		login();
		// Discards the gesture screen that the first login starts.
		nextStarted();
		MainActivity main = App.getInstance().getMainActivity();
		// The broadcast carries a title and a message; after settle, one unread message is
		// counted.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED_ACTION)
				.putExtra(MainActivity.KEY_TITLE, "结算通知").putExtra(MainActivity.KEY_MESSAGE, "今日结算已到账"));
		settle();
		assertEquals(1, Notification.getNotReadCount());
		confirm();

		click(main, R.id.layout_msg);
		Activity centre = openNext();
		assertTrue(centre instanceof NotificationActivity);
		assertTrue(texts(centre).contains("今日结算已到账"));
		// Opening the message centre marks all messages read.
		assertEquals(0, Notification.getNotReadCount());
		ListView list = (ListView) centre.findViewById(R.id.listview);
		((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
		settle();
		List<Notification> left = Notification.getNotificationList();
		assertTrue(left == null || left.isEmpty());
	}

	@Test
	public void showsHelpAndCallsSupport() throws Exception {
		MainActivity main = launch();
		click(main, R.id.layout_help);
		Activity help = openNext();
		assertTrue(help instanceof HelpActivity);
		ListView list = (ListView) help.findViewById(R.id.list_view);
		// Clicks help item 8; its answer has to appear on the screen.
		list.performItemClick(list.getAdapter().getView(8, null, list), 8, 8);
		assertTrue(texts(help).contains("一个手机号码只支持绑定一个商户"));
		click(help, R.id.btn_contact_us);
		assertEquals("tel", nextStarted().getData().getScheme());

		click(main, R.id.layout_contact);
		Activity contact = openNext();
		assertTrue(contact instanceof ContactActivity);
		click(contact, R.id.htv_tel);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel", call.getData().getScheme());
	}

	@Test
	public void changesReaderTypeSoundAndVoicePrompts() throws Exception {
		MainActivity main = launch();
		click(main, R.id.layout_settings);
		Activity settings = openNext();
		assertTrue(settings instanceof SettingsActivity);
		click(settings, R.id.layout_select_dev);
		assertEquals(DeviceSelectActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(settings, R.id.layout_audio_effect);
		// The audio-effect row opens the system sound settings screen.
		assertEquals("com.android.settings.SoundSettings", nextStarted().getComponent().getClassName());
		boolean voice = AppConfig.getInstance().isVoicePrompt();
		// Each toggle click flips the voice-prompt flag, so two clicks restore it.
		click(settings, R.id.toggle_voice_prompt);
		assertEquals(!voice, AppConfig.getInstance().isVoicePrompt());
		click(settings, R.id.toggle_voice_prompt);
		assertEquals(voice, AppConfig.getInstance().isVoicePrompt());
		// Clicking the row flips the flag once more, and reloading the config from storage shows
		// the new value was saved.
		click(settings, R.id.layout_voice_prompt);
		AppConfig.loadConfig(settings);
		assertEquals(!voice, AppConfig.getInstance().isVoicePrompt());
	}

	@Test
	public void checksForAnUpdateAtStartAndByHandThenDownloadsAndInstalls() throws Exception {
		byte[] apk = "new release".getBytes("UTF-8");
		// Offers version 1.0.1 with an APK body, so launch shows an update notice.
		server.store.release.put("appVer", "1.0.1");
		server.store.release.put("description", "修复问题");
		server.store.release.put("apk", apk);
		MainActivity main = launch();
		StringBuilder notice = new StringBuilder();
		StartApp.collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), notice);
		assertTrue(notice.toString().contains("版本号：1.0.1"));
		// Declining the notice at launch still leaves the manual check under More available.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();

		click(main, R.id.layout_update);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		settle();
		Intent install = nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points to a downloaded file whose bytes match the served APK.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void sharesForARedPacket() throws Exception {
		login();
		nextStarted();
		MainActivity main = App.getInstance().getMainActivity();
		click(main, R.id.layout_share);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("手机收款"));
		// The broadcast is limited to the app's package and tells it the share succeeded; a
		// red-packet message and a wallet entry must follow.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(OnekeyShare.ACTION_SHARED).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		settle();
		assertEquals("成功领取10元红包！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		boolean paid = false;
		for (Map<String, Object> w : server.store.wallet) {
			// At least one wallet entry must carry the share remark.
			paid |= "分享红包".equals(w.get("remarks"));
		}
		assertTrue(paid);
	}

	@Test
	public void rotatedMainScreenStaysAndEndsTheOldHomeTimers() throws Exception {
		// Threads alive before setup, so only threads the new screen starts are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
		settle();
		List<Thread> timers = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// Only new threads whose stack mentions an inner class of HomeFragment count as its
			// timers; two are expected.
			if (!before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("HomeFragment$")) {
				timers.add(t.getKey());
			}
		}
		assertEquals(2, timers.size());
		// Drains the starts from the first creation, so the check after recreate sees only new
		// ones.
		while (nextStarted() != null) {
		}
		main.recreate();
		settle();

		// Recreating must not start another screen and must still show the logged-out text.
		assertNull(nextStarted());
		assertTrue(texts(main.get()).contains("未登录"));
		// Each timer found before recreation must stop within 2 seconds of an interrupt.
		for (Thread t : timers) {
			t.interrupt();
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}

	/** Logs in, leaves the gesture screen the first login opens, and opens account security from the Me tab. */
	private Activity accountSecurity() throws Exception {
		login();
		nextStarted();
		click(App.getInstance().getMainActivity(), R.id.layout_account_security);
		Activity security = openNext();
		assertTrue(security instanceof AccountSecurityActivity);
		return security;
	}

	/** Clicks OK on the alert dialog shown last. */

	/** Draws a gesture through the given cells (row * 3 + column) on the lock pattern view. */
	private void draw(Activity activity, int... cells) throws InterruptedException {
		View view = activity.findViewById(R.id.lpv_lock);
		// The view is split into a 3 by 3 grid of square cells sized by its shorter side and
		// centred in it.
		float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			// Cell centre: column cell % 3 and row cell / 3, each plus half a cell, after the
			// centring offset. In a 300 by 300 view, cell 5 is at x 250 and y 150.
			float x = (view.getWidth() - size * 3) / 2 + size * (cells[i] % 3 + 0.5f);
			float y = (view.getHeight() - size * 3) / 2 + size * (cells[i] / 3 + 0.5f);
			// The first point is a DOWN and the rest are MOVEs; all events share one timestamp.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == cells.length - 1) {
				// The gesture ends with an UP at the last cell.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Lets the pattern view's handling and any screen change finish before the next step.
		settle();
	}

	/** Runs an action that ends the process, stopping System.exit; true when it was called. */
	private static boolean exits(Runnable action) {
		final boolean[] exited = { false };
		// Every other permission check is allowed, so only checkExit changes behaviour.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exited[0] = true;
				// Throwing stops System.exit and unwinds out of action or out of the looper idle.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// Runs work posted to the main looper, where the exit may happen.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
		} finally {
			// The security manager is always removed, so later tests can exit and use permissions
			// normally.
			System.setSecurityManager(null);
		}
		return exited[0];
	}
}
