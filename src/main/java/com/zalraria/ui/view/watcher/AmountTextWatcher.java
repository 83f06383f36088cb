package com.zalraria.ui.view.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 金额输入：最多两位小数，不以多余的 0 或小数点开头
 */
public class AmountTextWatcher implements TextWatcher {

	private final EditText editText;

	public AmountTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		String fixed = text;
		if (fixed.startsWith("."))
			fixed = "0" + fixed;
		while (fixed.length() > 1 && fixed.charAt(0) == '0' && fixed.charAt(1) != '.')
			fixed = fixed.substring(1);
		int dot = fixed.indexOf('.');
		if (dot >= 0 && fixed.length() - dot - 1 > 2)
			fixed = fixed.substring(0, dot + 3);
		if (!fixed.equals(text)) {
			s.replace(0, s.length(), fixed);
			editText.setSelection(editText.getText().length());
		}
	}
}
