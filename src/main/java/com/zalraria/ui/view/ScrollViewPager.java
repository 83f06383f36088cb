package com.zalraria.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可关闭手势滑动的 ViewPager
 */
public class ScrollViewPager extends ViewPager {

	private boolean enableTouchScroll = true;

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableTouchScroll(boolean enable) {
		this.enableTouchScroll = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return enableTouchScroll && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return enableTouchScroll && super.onTouchEvent(event);
	}
}
