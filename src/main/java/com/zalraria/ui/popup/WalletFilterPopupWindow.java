/*
 * Wallet filter: supplies the income and expense type options and passes the type and time values
 * selected in the base popup to its listener. The result is dropped while no listener is set.
 */
package com.zalraria.ui.popup;

import android.app.Activity;

/**
 * 钱包明细筛选：收支类型（0 全部，1 收入，2 支出）和时间（0 今天，1 近一周，2 近一月，3 全部）
 */
public class WalletFilterPopupWindow extends FilterPopupWindow {

	public interface OnFilterListener {
		void onFilter(String type, String time);
	}

	private OnFilterListener onFilterListener;

	public WalletFilterPopupWindow(Activity activity) {
		super(activity, new String[][] { { "0", "全部" }, { "1", "收入" }, { "2", "支出" } });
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
