/*
 * Base for filter popups that hold two radio groups: one built from a type list given by the
 * caller and one built from the shared time list. Each option is a {value, label} pair, and the
 * value is stored in the button's tag. setFilter finds buttons by that tag. The OK button reads
 * the checked tags and passes them to the subclass's onFilter.
 */
package com.zalraria.ui.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalraria.oem.yiqufu.R;

/**
 * 列表筛选弹窗：一组“类型”、一组“时间”单选项，点确定回调所选的两个值
 */
abstract class FilterPopupWindow extends PopupWindow {

	/** 时间选项：值与名称 */
	static final String[][] TIME_TYPES = { { "0", "今天" }, { "1", "近一周" }, { "2", "近一月" }, { "3", "全部" } };

	private final RadioGroup groupType, groupTime;

	FilterPopupWindow(Activity activity, String[][] types) {
		super(activity.getLayoutInflater().inflate(R.layout.popup_filter, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The background is set together with outside touch so that a tap outside the popup closes
		// it. The popup is created focusable.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		View view = getContentView();
		groupType = (RadioGroup) view.findViewById(R.id.radio_group_type);
		groupTime = (RadioGroup) view.findViewById(R.id.radio_group_time);
		addOptions(activity, groupType, types);
		addOptions(activity, groupTime, TIME_TYPES);
		view.findViewById(R.id.btn_filter_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFilter(selected(groupType), selected(groupTime));
			}
		});
	}

	abstract void onFilter(String type, String time);

	private static void addOptions(Activity activity, RadioGroup group, String[][] options) {
		for (String[] option : options) {
			RadioButton button = new RadioButton(activity);
			// Each button gets a generated id, because the RadioGroup tracks the checked button by
			// id.
			button.setId(View.generateViewId());
			button.setTag(option[0]);
			button.setText(option[1]);
			group.addView(button);
		}
	}

	private static String selected(RadioGroup group) {
		// With nothing checked the id is -1, so findViewById returns null and the value is null.
		// onFilter can therefore receive null for either group.
		View button = group.findViewById(group.getCheckedRadioButtonId());
		return button == null ? null : (String) button.getTag();
	}

	private static void check(RadioGroup group, String value) {
		// Tags are matched with equals inside a single group, so the value "0" used in both groups
		// does not clash. An unknown value leaves the current choice unchanged.
		View button = group.findViewWithTag(value);
		if (button != null)
			group.check(button.getId());
	}

	/** 显示当前的筛选值 */
	public void setFilter(String type, String time) {
		check(groupType, type);
		check(groupTime, time);
	}

	/** 显示在 view 的顶部，水平居中 */
	public void showViewTopCenter(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// With TOP gravity the y offset is measured from the top of the screen, so the popup's top
		// lines up with the view's top; a view at screen y 300 gives an offset of 300.
		showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]);
	}
}
