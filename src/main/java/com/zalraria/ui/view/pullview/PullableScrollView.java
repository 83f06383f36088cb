package com.zalraria.ui.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可下拉刷新、上拉加载（可关闭）的 ScrollView
 */
public class PullableScrollView extends ScrollView implements Pullable {

	private boolean canPullUp = true;

	public PullableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	@Override
	public boolean canPullDown() {
		return getScrollY() == 0;
	}

	@Override
	public boolean canPullUp() {
		return canPullUp && (getChildCount() == 0 || getScrollY() >= getChildAt(0).getHeight() - getHeight());
	}
}
