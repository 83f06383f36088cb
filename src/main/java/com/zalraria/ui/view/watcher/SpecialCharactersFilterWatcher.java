/*
 * Strips characters outside an allowed set from an EditText after each edit and moves the cursor
 * to the end when anything was removed. Only afterTextChanged does work; the other two callbacks
 * are empty.
 */
package com.zalraria.ui.view.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 去掉输入中的特殊字符，只留汉字、字母、数字、空格和 - # ( )
 */
public class SpecialCharactersFilterWatcher implements TextWatcher {

	private final EditText editText;

	public SpecialCharactersFilterWatcher(EditText editText) {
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
		// Keeps CJK ideographs U+4E00 to U+9FA5, ASCII letters and digits, space, hyphen, '#', and
		// both ASCII and full-width parentheses. Every other character is dropped.
		String fixed = text.replaceAll("[^\\u4e00-\\u9fa5a-zA-Z0-9 \\-#()（）]", "");
		// Replacing the Editable calls afterTextChanged again. On that second pass the text
		// already equals fixed, so this check stops the loop.
		if (!fixed.equals(text)) {
			s.replace(0, s.length(), fixed);
			// The whole text was replaced, so the old cursor position no longer applies and the
			// cursor goes to the end.
			editText.setSelection(editText.getText().length());
		}
	}
}
