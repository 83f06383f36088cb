/*
 * Reformats the field after every edit: drops all spaces, re-inserts one before each digit index
 * the subclass's spaceBefore accepts, and restores the cursor after the same count of non-space
 * characters.
 */
package com.zalraria.ui.view.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入时按分组插入空格（调用方取值时去掉空格），光标保持在原来的数字后面
 */
abstract class GroupTextWatcher implements TextWatcher {

	private final EditText editText;
	private boolean formatting = false;

	GroupTextWatcher(EditText editText) {
		this.editText = editText;
	}

	/** 在第 index 个数字（从 0 起）前是否插入空格 */
	abstract boolean spaceBefore(int index);

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (formatting)
			return;
		String text = s.toString();
		int cursor = editText.getSelectionEnd();
		// Counting only non-space characters lets the cursor survive regrouping: typing "12345"
		// with the cursor at 5 counts 5 digits, so the cursor lands at 6, after the '5' in "1234
		// 5".
		int charsBeforeCursor = 0;
		for (int i = 0; i < cursor && i < text.length(); i++)
			if (text.charAt(i) != ' ')
				charsBeforeCursor++;
		String plain = text.replace(" ", "");
		StringBuilder sb = new StringBuilder();
		int newCursor = 0;
		for (int i = 0; i < plain.length(); i++) {
			if (i > 0 && spaceBefore(i))
				sb.append(' ');
			sb.append(plain.charAt(i));
			if (i + 1 == charsBeforeCursor)
				newCursor = sb.length();
		}
		if (cursor < 0 || cursor >= text.length())
			newCursor = sb.length();
		if (sb.toString().equals(text))
			return;
		// Replacing the Editable fires afterTextChanged again, and this flag makes that nested
		// call return at once.
		formatting = true;
		s.replace(0, s.length(), sb);
		formatting = false;
		editText.setSelection(Math.min(newCursor, editText.getText().length()));
	}
}
