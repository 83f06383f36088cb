/*
 * Base for the app's activities. It registers each activity with the App singleton and keeps App's
 * "current activity" pointing at the screen in front, falling back to the main activity when the
 * current one finishes. AsyncTasks started through putAsyncTask are recorded and cancelled in
 * onDestroy. It also offers typed SharedPreferences access in a file per activity class, along
 * with dialog, toast, log and start-activity shortcuts.
 */
package com.zalraria.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.zalraria.common.AppConfig;
import com.zalraria.model.UserInfo;
import com.zalraria.pospay.TransactionProcess;
import com.zalraria.ui.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
	public final static String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Filled only by putAsyncTask and emptied by clearAsyncTask in onDestroy.
	 */
	protected List<AsyncTask<String, String, Boolean>> mAsyncTasks = new ArrayList<AsyncTask<String, String, Boolean>>();
	/**
	 * Screen size in pixels and density, read in onCreate and zero before it runs.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;
	protected float mDensity;

	/**
	 * 判断是否在当前公告可以强制成为当前活动窗口,由子类指定
	 * 
	 * @return
	 */
	protected boolean canSetCurrentActivity() {
		// Only onResume checks this. onActivityResult makes the activity current whatever this
		// returns.
		return true;
	}

	/**
	 * Tasks that are already cancelled are skipped. cancel(true) may also interrupt a running
	 * worker thread, and the list is emptied either way.
	 */
	protected void clearAsyncTask() {
		Iterator<AsyncTask<String, String, Boolean>> iterator = mAsyncTasks.iterator();
		while (iterator.hasNext()) {
			AsyncTask<String, String, Boolean> task = iterator.next();
			if (task != null && !task.isCancelled()) {
				task.cancel(true);
			}
		}
		mAsyncTasks.clear();
	}

	protected void defaultFinish() {
		// Finishes without the current-activity handoff in finish below.
		super.finish();
	}

	@Override
	public void finish() {
		// Only the activity that is current hands that role to the main activity. Finishing any
		// other activity leaves App's current activity unchanged.
		if (App.getInstance().getCurrentActivity() == this) {
			App.getInstance().setCurrentActivity(App.getInstance().getMainActivity());
		}
		super.finish();
	}

	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		// Applies a default Configuration, with fontScale 1, on every call, so text sizes here
		// ignore the system font-size setting.
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return resources;
	}

	public SharedPreferences getSharedPreferences() {
		// The file is named after the runtime subclass's full class name, so each activity type
		// has its own store. A value saved in one activity is not seen by another.
		SharedPreferences sharedPreferences = getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		return sharedPreferences;
	}

	public float getSharedValue(final String name, final float defaultValue) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		// The default is returned when the key is absent. A key stored under another type makes
		// the typed getter throw ClassCastException.
		return sharedPreferences.getFloat(name, defaultValue);
	}

	public int getSharedValue(final String name, final int defaultValue) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getInt(name, defaultValue);
	}

	public long getSharedValue(final String name, final long defaultValue) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getLong(name, defaultValue);
	}

	public String getSharedValue(final String name, final String defaultValue) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getString(name, defaultValue);
	}

	public boolean getSharedValue(final String name, final boolean defaultValue) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		return sharedPreferences.getBoolean(name, defaultValue);
	}

	public TransactionProcess getTransactionProcess() {
		// Returns null when the App instance does not exist yet.
		return App.getInstance() != null ? App.getInstance().getTransactionProcess() : null;
	}

	public UserInfo getUserInfo() {
		return App.getInstance() != null ? App.getInstance().getUserInfo() : null;
	}

	/**
	 * 初始化视图控件
	 */
	protected void initView() {

	}

	/**
	 * 是否已加载配置
	 * 
	 * @return
	 */
	protected boolean isLoadConfig() {
		return AppConfig.getInstance().isLoadConfig();
	}

	/**
	 * 是否已登录并已加载配置
	 * 
	 * @return
	 */
	protected boolean isLoginAndLoadConfig() {
		// False if either the configuration is not loaded or no user is logged in.
		return AppConfig.getInstance().isLoadConfig() && getUserInfo() != null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Marked current before super runs, so code reacting to the result already sees this
		// activity as current.
		App.getInstance().setCurrentActivity(this);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers with App first, before the subclass's own onCreate code that follows its super
		// call.
		App.getInstance().addActivity(this);

		/*
		 * 获得窗口宽度高度
		 */
		DisplayMetrics dm = new DisplayMetrics();
		// Reads the default display's metrics, in pixels, when the activity is created.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		mDensity = dm.density;
	}

	@Override
	protected void onDestroy() {
		// Tasks are cancelled before the activity is torn down, so they should not be relied on to
		// finish.
		clearAsyncTask();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Set before super.onResume, so subclass onResume code already sees this activity as
		// current.
		if (canSetCurrentActivity()) {
			App.getInstance().setCurrentActivity(this);
		}

		super.onResume();
	}

	public void putAsyncTask(AsyncTask<String, String, Boolean> task, String... params) {
		// execute returns the same task, which is recorded already running. Passing a task that
		// was executed before makes execute throw IllegalStateException.
		mAsyncTasks.add(task.execute(params));
	}

	/**
	 * 保存到本地（float）
	 * 
	 * @param name
	 * @param value
	 */
	public void saveSharedValue(final String name, final float value) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putFloat(name, value);
		// commit writes to disk synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * 保存到本地（int）
	 * 
	 * @param name
	 * @param value
	 */
	public void saveSharedValue(final String name, final int value) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	/**
	 * 保存到本地（long）
	 * 
	 * @param name
	 * @param value
	 */
	public void saveSharedValue(final String name, final long value) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(name, value);
		editor.commit();
	}

	/**
	 * 保存到本地（String）
	 * 
	 * @param name
	 * @param value
	 */
	public void saveSharedValue(final String name, final String value) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * 保存到本地（boolean）
	 * 
	 * @param name
	 * @param value
	 */
	public void saveSharedValue(final String name, final boolean value) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	/**
	 * 显示通知
	 *
	 * @param title
	 * @param message
	 */
	public AlertDialog showAlertDialog(final String title, final String message) {
		// show() builds and displays the dialog at once, so the returned dialog is already
		// visible.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.show();
		return alertDialog;
	}

	/**
	 * 显示通知
	 * 
	 * @param title
	 * @param message
	 * @param iconResId
	 * @param positiveButtonText
	 * @param positiveButtonListener
	 * @param negativeButtonText
	 * @param negativeButtonListener
	 */
	protected AlertDialog showAlertDialog(final String title, final String message, final int iconResId, final String positiveButtonText,
										  DialogInterface.OnClickListener positiveButtonListener, final String negativeButtonText,
										  DialogInterface.OnClickListener negativeButtonListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setIcon(iconResId)
				.setPositiveButton(positiveButtonText, positiveButtonListener)
				.setNegativeButton(negativeButtonText, negativeButtonListener)
				.show();
		return alertDialog;
	}

	/**
	 * 显示通知
	 * 
	 * @param title
	 * @param message
	 * @param positiveButtonText
	 * @param positiveButtonListener
	 * @param negativeButtonText
	 * @param negativeButtonListener
	 */
	protected AlertDialog showAlertDialog(final String title, final String message, final String positiveButtonText,
										  DialogInterface.OnClickListener positiveButtonListener, final String negativeButtonText,
										  DialogInterface.OnClickListener negativeButtonListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveButtonText, positiveButtonListener)
				.setNegativeButton(negativeButtonText, negativeButtonListener)
				.show();
		return alertDialog;
	}

	/**
	 * 输出日志
	 * 
	 * @param tag
	 * @param msg
	 */
	protected void showLogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * 输出日志
	 *
	 * @param tag
	 * @param msg
	 */
	protected void showLogError(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * 长时间显示Toast提示(来自res中的id)
	 *
	 * @param resId
	 */
	protected void showLongToast(int resId) {
		// An unknown resource id makes getString throw Resources.NotFoundException before any
		// toast appears.
		String text = getString(resId);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 长时间显示Toast提示
	 * 
	 * @param text
	 */
	protected void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 短时间显示Toast提示(来自res中的id)
	 *
	 * @param resId
	 */
	protected void showShortToast(int resId) {
		String text = getString(resId);
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 短时间显示Toast提示
	 * 
	 * @param text
	 */
	protected void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 启动Activity
	 * 
	 * @param cla
	 */
	public void startActivity(Class<?> cla) {
		// A null bundle means the started activity gets no extras.
		startActivity(cla, null);
	}

	/**
	 * 启动Activity
	 * 
	 * @param cls
	 * @param bundle
	 */
	public void startActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/**
	 * 启动Activity并返回结果
	 * 
	 * @param cls
	 * @param requestCode
	 */
	public void startActivityForResult(Class<?> cls, int requestCode) {
		// Starts with an Intent that carries no extras. The result comes back through
		// onActivityResult above.
		startActivityForResult(new Intent(this, cls), requestCode);
	}
}
