/*
 * Shows year and month number pickers in an AlertDialog and reports the chosen pair. The stored
 * year and month start at the current date and can be preset with setDate. They are overwritten on
 * confirm, so reopening the same instance starts from the last pick.
 */
package com.zalraria.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * 年月选择对话框（如卡片有效期）：确定时回调所选年、月（1-12）
 */
public class DatePickerDialog {

	public interface DatePickerListener {
		void onResult(int year, int month);
	}

	private final Activity activity;
	private final String title;
	private DatePickerListener datePickerListener;
	private int year, month;

	public DatePickerDialog(Activity activity, String title) {
		this.activity = activity;
		this.title = title;
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
		month = calendar.get(Calendar.MONTH) + 1;
	}

	public void setDatePickerListener(DatePickerListener listener) {
		this.datePickerListener = listener;
	}

	public void setDate(int year, int month) {
		this.year = year;
		this.month = month;
	}

	public void show() {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		final NumberPicker yearPicker = new NumberPicker(activity);
		// The year range always includes the stored year. With current year Y and a preset of Y-3
		// it runs from Y-3 to Y+20, and with a preset of Y+25 it runs from Y to Y+25.
		yearPicker.setMinValue(Math.min(year, thisYear));
		yearPicker.setMaxValue(Math.max(year, thisYear + 20));
		yearPicker.setValue(year);
		final NumberPicker monthPicker = new NumberPicker(activity);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		// A month outside 1 to 12 is clamped, so 0 shows as 1 and 13 shows as 12.
		monthPicker.setValue(Math.max(1, Math.min(12, month)));
		LinearLayout layout = new LinearLayout(activity);
		layout.setGravity(Gravity.CENTER);
		layout.addView(yearPicker);
		layout.addView(monthPicker);
		new AlertDialog.Builder(activity).setTitle(title).setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						year = yearPicker.getValue();
						month = monthPicker.getValue();
						if (datePickerListener != null)
							datePickerListener.onResult(year, month);
					}
				}).setNegativeButton("取消", null).show();
	}
}
