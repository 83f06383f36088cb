/*
 * Shows alert, confirm, progress and list dialogs, plus toasts, from any thread. Each dialog is
 * posted through runOnUi, which skips a null or finishing Activity. One static ProgressDialog is
 * shared: showProgressDialog replaces it and hideProgressDialog dismisses it. Buttons map to
 * DialogListener codes (OK 1, cancel 0) through clickListener, which dismisses the dialog before
 * calling back.
 */
package com.zalraria.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * 对话框工具：提示框、确认框、进度框、列表选择框和Toast。可在任意线程调用，对话框在界面线程中显示。
 */
public class DialogUtils {

	/** 按钮编号：确定为1，取消为0 */
	private static final int BUTTON_OK = 1;
	private static final int BUTTON_CANCEL = 0;

	/**
	 * Holds the single progress dialog shown by any Activity. It is read and written only inside
	 * Runnables run on the UI thread.
	 */
	private static ProgressDialog progressDialog;

	public interface DialogListener {
		void onClick(int which);
	}

	/**
	 * 提示框（一个确定按钮）
	 * @param iconResId 图标，-1表示没有图标
	 */
	public static void alertDialog(final String title, final String message, final int iconResId, final Activity context, final DialogListener listener) {
		runOnUi(context, new Runnable() {
			@Override
			public void run() {
				// Not cancelable, so only the button closes it and the listener always hears a
				// choice.
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
						.setPositiveButton("确定", clickListener(listener, BUTTON_OK));
				if (iconResId != -1) {
					builder.setIcon(iconResId);
				}
				builder.show();
			}
		});
	}

	/**
	 * 确认框，点确定时which为1，点取消时为0
	 */
	public static void confirmDialog(final String title, final String message, final Activity context, final DialogListener listener) {
		runOnUi(context, new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
						.setPositiveButton("确定", clickListener(listener, BUTTON_OK))
						.setNegativeButton("取消", clickListener(listener, BUTTON_CANCEL)).show();
			}
		});
	}

	public static void showProgressDialog(final Activity context, final String message) {
		runOnUi(context, new Runnable() {
			@Override
			public void run() {
				// Closes any earlier progress dialog first, so at most one is open and the field
				// never loses track of a shown dialog.
				dismissProgressDialog();
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	public static void hideProgressDialog(final Activity context) {
		// Posts directly instead of through runOnUi, so the dialog is dismissed even while the
		// Activity is finishing. The context must not be null here.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
			}
		});
	}

	public static void showToast(final Context context, final String text) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		};
		// A non-Activity context gives no UI thread to post to, so the toast is built on the
		// calling thread.
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(show);
		} else {
			show.run();
		}
	}

	/**
	 * 文字列表选择框，选中后关闭
	 */
	public static void showTextItemSelectDialog(Activity context, String title, String[] items, AdapterView.OnItemClickListener listener) {
		showItemSelectDialog(context, title, new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items), listener);
	}

	/**
	 * 列表选择框，选中后关闭
	 */
	public static void showItemSelectDialog(final Activity context, final String title, final ListAdapter adapter, final AdapterView.OnItemClickListener listener) {
		runOnUi(context, new Runnable() {
			@Override
			public void run() {
				ListView listView = new ListView(context);
				listView.setAdapter(adapter);
				// The dialog is created before the item listener is set because that listener has
				// to dismiss this dialog.
				final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(listView).create();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The dialog is closed before the callback, so a callback that opens
						// another dialog is not covered by this one.
						dialog.dismiss();
						if (listener != null) {
							listener.onItemClick(parent, view, position, id);
						}
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Turns the platform button id into the fixed code: positive gives 1 and negative gives 0,
	 * whatever the button argument is.
	 */
	private static DialogInterface.OnClickListener clickListener(final DialogListener listener, final int which) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(which);
				}
			}
		};
	}

	private static void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				// Dismiss can throw when the owning window is already gone; the exception is
				// swallowed.
				progressDialog.dismiss();
			} catch (Exception e) {
				// 所属界面已关闭
			}
			// The reference is cleared even if dismiss threw, so the next show starts fresh.
			progressDialog = null;
		}
	}

	private static void runOnUi(final Activity context, final Runnable r) {
		if (context == null) {
			return;
		}
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Finishing is checked when the Runnable runs on the UI thread, not when it is
				// posted, because the Activity may start finishing in between.
				if (!context.isFinishing()) {
					r.run();
				}
			}
		});
	}
}
