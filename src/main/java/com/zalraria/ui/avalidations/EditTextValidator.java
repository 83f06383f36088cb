/*
 * Keeps a button enabled only while every registered field has text, and checks field contents
 * with each model's executor on demand. Register models with add, then call execute once to attach
 * text watchers and set the starting state. validate is separate and is called when the form is
 * submitted.
 */
package com.zalraria.ui.avalidations;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.ArrayList;

public class EditTextValidator {	
	/**
	 * List order is the order in which both setEnabled and validate visit the fields.
	 */
	private ArrayList<ValidationModel> validationModels;

	public EditTextValidator(Context context) {
		init(context, null);
	}

	public EditTextValidator(Context context, View button) {
		init(context, button);
	}

	private Context context;
	private View button;

	/**
	 * Both constructors go through here, and button may stay null until setButton is called.
	 */
	private void init(Context context, View button) {
		this.context = context;
		this.button = button;
		this.validationModels = new ArrayList<ValidationModel>();
	}

	/**
	 * The first empty field disables the button and stops the scan. Each non-empty field before it
	 * enables the button. For example, with fields "a" and "", the button is enabled at the first
	 * and then disabled at the second. With no models or a null button, nothing changes.
	 */
	private void setEnabled() {
		for (ValidationModel vm : validationModels) {
			if (button == null)
				continue;
			if (vm.isTextEmpty()) {
				button.setEnabled(false);
				break;
			} else {
				if (!button.isEnabled()) {
					button.setEnabled(true);
				}
			}
		}
	}

	public EditTextValidator add(ValidationModel model) {
		validationModels.add(model);
		return this;
	}

	public EditTextValidator execute() {
		for (ValidationModel model : validationModels) {
			// A model without an EditText ends execute here, so later models get no watcher and
			// the initial setEnabled below is skipped.
			if (model.getEditText() == null)
				return this;
			model.getEditText().addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each text change rechecks every registered field, not just the one edited.
					setEnabled();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		// Sets the button state for the fields' current text before the user types anything.
		setEnabled();
		return this;
	}

	public View getButton() {
		return button;
	}

	/**
	 * The watchers read this field when they fire, so a button set after execute takes effect on
	 * the next text change.
	 */
	public EditTextValidator setButton(View button) {
		this.button = button;
		return this;
	}

	/**
	 * Stops at the first failing field. A model lacking an executor or EditText is skipped, and
	 * the models after it are still checked.
	 */
	public boolean validate() {
		for (ValidationModel vm : validationModels) {
			if (vm.getValidationExecutor() == null || vm.getEditText() == null)
				continue;
			if (!vm.getValidationExecutor().doValidate(context, vm.getEditText().getText().toString()))
				return false;
		}
		return true;
	}
}
