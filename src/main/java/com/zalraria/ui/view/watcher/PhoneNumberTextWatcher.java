/*
 * Groups a phone number 3-4-4 by having GroupTextWatcher put a space before index 3 and before
 * index 7.
 */
package com.zalraria.ui.view.watcher;

import android.widget.EditText;

/**
 * 手机号按 3-4-4 分组，如 138 0000 0001
 */
public class PhoneNumberTextWatcher extends GroupTextWatcher {

	public PhoneNumberTextWatcher(EditText editText) {
		super(editText);
	}

	@Override
	boolean spaceBefore(int index) {
		return index == 3 || index == 7;
	}
}
