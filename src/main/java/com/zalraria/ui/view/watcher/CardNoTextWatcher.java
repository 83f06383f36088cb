/*
 * Groups card digits in fours by asking for a space before every digit index divisible by four.
 */
package com.zalraria.ui.view.watcher;

import android.widget.EditText;

/**
 * 银行卡号每 4 位一组，如 6222 6001 1001 2345 678
 */
public class CardNoTextWatcher extends GroupTextWatcher {

	public CardNoTextWatcher(EditText editText) {
		super(editText);
	}

	@Override
	boolean spaceBefore(int index) {
		return index % 4 == 0;
	}
}
