/*
 * Pairs an input field with the check to run on it. isTextEmpty lets callers deal with a missing
 * or empty field before they call the executor.
 */
package com.zalraria.ui.avalidations;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * 一个需要校验的输入框及其校验方法
 */
public class ValidationModel {
	private EditText editText;
	private ValidationExecutor validationExecutor;

	public ValidationModel(EditText editText, ValidationExecutor validationExecutor) {
		this.editText = editText;
		this.validationExecutor = validationExecutor;
	}

	public EditText getEditText() {
		return editText;
	}

	public ValidationExecutor getValidationExecutor() {
		return validationExecutor;
	}

	public boolean isTextEmpty() {
		// A null field counts as empty, but text made only of spaces does not.
		return editText == null || TextUtils.isEmpty(editText.getText());
	}
}
