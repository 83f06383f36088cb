package com.zalraria.ui.avalidations;

import android.content.Context;

/**
 * 输入框内容的校验
 */
public abstract class ValidationExecutor {

	/** 校验通过返回true */
	public abstract boolean doValidate(Context context, String text);
}
