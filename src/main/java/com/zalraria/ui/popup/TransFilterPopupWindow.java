/*
 * Transaction filter: supplies the transaction type options to the base popup and forwards the
 * selected type and time values to its listener. The result is dropped while no listener is set.
 */
package com.zalraria.ui.popup;

import android.app.Activity;

/**
 * 交易明细筛选：交易类型（0 全部，1 POS，2 手机支付，3 微信，4 闪付）和时间（0 今天，1 近一周，2 近一月，3 全部）
 */
public class TransFilterPopupWindow extends FilterPopupWindow {

	public interface OnFilterListener {
		void onFilter(String transType, String timeType);
	}

	private OnFilterListener onFilterListener;

	public TransFilterPopupWindow(Activity activity) {
		super(activity, new String[][] { { "0", "全部" }, { "1", "POS" }, { "2", "手机" }, { "3", "微信" }, { "4", "闪付" } });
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
