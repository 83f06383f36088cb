/*
 * Red rounded count badge drawn as a TextView, hidden until show is called. The constructor that
 * takes a target wraps an existing view: the wrapper takes the target's place in its parent, with
 * the same index and layout params. It then stacks the target and the badge in a FrameLayout, with
 * the badge in the top-right corner.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 未读数角标：把目标视图包进一个 FrameLayout，角标显示在其右上角
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BadgeView(Context context, View target) {
		super(context);
		init();
		// 用 FrameLayout 替换目标视图在父布局中的位置
		ViewGroup parent = (ViewGroup) target.getParent();
		// The target must already be attached to a ViewGroup parent. Its index and params are read
		// before it is removed so that the wrapper takes exactly its place.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, params);
		// The target fills the wrapper, so the wrapper's size comes from the target's old params.
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	private void init() {
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(dp(10));
		setBackground(background);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		setMinWidth(dp(18));
		setPadding(dp(5), 0, dp(5), 0);
		// The badge starts hidden, and callers set its text and then call show.
		setVisibility(View.GONE);
	}

	private int dp(int dp) {
		// Rounds to the nearest pixel: at density 2.75, dp(10) is 27.5 + 0.5, truncated to 28.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide(boolean animate) {
		setVisibility(View.GONE);
	}
}
