package com.zalraria.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import com.zalraria.common.AppConfig;
import com.zalraria.device.DeviceType;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowToast;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalraria.StartApp;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;
import com.zalraria.ui.LoadingActivity;
import com.zalraria.ui.LoginActivity;
import com.zalraria.ui.MainActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Base of the job tests: the backend stand-in runs in-process on 127.0.0.1 (a fresh one for each test), and each job is driven from its screen by typing into the real views and clicking the
 * real buttons.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class JobTest {
	protected final StubServer server = StubServer.start();

	/** Stops the server, and disconnects the reader the app kept (the controllers are kept across tests). */
	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("testcard.entry");
		DeviceController c = App.getInstance() == null ? null : App.getInstance().getController();
		if (c != null && c.isConnected()) {
			c.disConnect(true);
		}
	}

	/** Opens a screen the way the app starts it, and lets it load. */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(cls, intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent)
				.setup().visible().get();
		settle();
		return activity;
	}

	/** Opens the screen the app started last, as the system would. */
	protected Activity openNext() throws Exception {
		Intent intent = nextStarted();
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) throws InterruptedException {
		View view = activity.findViewById(id);
		view.performClick();
		settle();
	}

	/** Idles the main looper while the app's worker threads talk to the server. */
	protected void settle() throws InterruptedException {
		StartApp.settle();
	}

	/** Every text the screen shows. */
	protected String texts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		StartApp.collectTexts(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	/** Starts the app from its launcher screen and opens the screens it starts up to the main screen. */
	protected MainActivity launch() throws Exception {
		open(LoadingActivity.class, null);
		Activity next;
		do {
			next = openNext();
		} while (!(next instanceof MainActivity));
		return (MainActivity) next;
	}

	/** Starts the app and logs the seed merchant in through the login screen. */
	protected LoginActivity login() throws Exception {
		launch();
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.edit_user_name, "13800000001");
		type(login, R.id.edit_password, "123456");
		click(login, R.id.btn_login);
		return login;
	}

	/** Clicks the positive button of the dialog shown last. */
	protected void confirm() throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** What the app's trade dialog shows, or "" when it is not showing. */
	String dialogText() {
		TradeProcessDialog d = TradeProcessDialog.getInstance();
		if (d == null || !d.isShowing()) {
			return "";
		}

		StringBuilder s = new StringBuilder();
		StartApp.collectTexts(d.getWindow().getDecorView(), s);
		return s.toString();
	}

	/** The simulated audio reader (M60A1), plugged in, hands over the test card swiped or as a chip ("swipe", "ic"). */
	void audioReader(String entry) {
		System.setProperty("testcard.entry", entry);
		AppConfig.getInstance().setDeviceType(DeviceType.M60A1);
		// the audio reader is plugged into the headset jack
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
	}

	/** Types the PIN on the app's shuffled keypad. */
	void enterPin(String pin) throws Exception {
		PwdInputActivity pwd = open(PwdInputActivity.class, awaitStarted(PwdInputActivity.class));
		for (char c : pin.toCharArray()) {
			for (int i = 0; i < 10; i++) {
				Button key = pwd.findViewById(pwd.getResources().getIdentifier("keyboard_btn" + i, "id", pwd.getPackageName()));
				if (key.getText().toString().equals(String.valueOf(c))) {
					key.performClick();
					break;
				}

			}

		}

		click(pwd, R.id.btn_next);
	}

	/** Waits until the app starts this screen, and returns its intent. */
	Intent awaitStarted(Class<? extends Activity> cls) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i = nextStarted(); i != null; i = nextStarted()) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}

			}

			return false;
		}, 30);
		return found[0];
	}

	/** Settles until done holds, for at most this many seconds. */
	void waitFor(BooleanSupplier done, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; dialog shows:" + dialogText() + "; toast: " + ShadowToast.getTextOfLatestToast());
			}

			settle();
		}

	}
	/** The first view of this class in the tree. */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}

		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}

			}

		}

		return null;
	}

	/** Scrolls the list to its end and pulls it up (a load-more). */
	void pullUp(Activity activity, AdapterView<?> rows) throws InterruptedException {
		rows.setSelection(rows.getAdapter().getCount() - 1);
		settle();
		pull(activity, -600);
	}

	/** Drags the screen's pull layout by dy (down refreshes, up loads more), once its last pull has settled. */
	void pull(Activity activity, int dy) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View layout = activity.findViewById(R.id.refresh_layout);
		float x = layout.getWidth() / 2f, y = layout.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy / 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
		settle();
	}
}
