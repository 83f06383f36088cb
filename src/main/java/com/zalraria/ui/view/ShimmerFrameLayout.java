package com.zalraria.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 闪光效果的容器，这里只作普通 FrameLayout 使用
 */
public class ShimmerFrameLayout extends FrameLayout {

	public ShimmerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
