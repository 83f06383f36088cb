package com.zalraria.ui.popup;

import android.app.Activity;

/**
 * 交易明细筛选：交易类型（0 全部，1 消费，2 撤销）和时间（1 今天，2 近一周，3 近一月，4 近三月）
 */
public class TransFilterPopupWindow extends FilterPopupWindow {

	public interface OnFilterListener {
		void onFilter(String transType, String timeType);
	}

	private OnFilterListener onFilterListener;

	public TransFilterPopupWindow(Activity activity) {
		super(activity, new String[][] { { "0", "全部" }, { "1", "消费" }, { "2", "撤销" } });
	}

	public void setOnFilterListener(OnFilterListener listener) {
		this.onFilterListener = listener;
	}

	@Override
	void onFilter(String type, String time) {
		if (onFilterListener != null)
			onFilterListener.onFilter(type, time);
	}
}
