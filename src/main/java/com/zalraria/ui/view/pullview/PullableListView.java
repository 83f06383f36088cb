package com.zalraria.ui.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalraria.ui.view.swipemenulistview.SwipeMenuListView;

/**
 * 可下拉刷新、上拉加载（可关闭）的列表
 */
public class PullableListView extends SwipeMenuListView implements Pullable {

	private boolean canPullUp = true;

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0)
			return true;
		View first = getChildAt(0);
		return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getPaddingTop());
	}

	@Override
	public boolean canPullUp() {
		if (!canPullUp)
			return false;
		if (getCount() == 0)
			return true;
		View last = getChildAt(getChildCount() - 1);
		return getLastVisiblePosition() == getCount() - 1
				&& (last == null || last.getBottom() <= getHeight() - getPaddingBottom());
	}
}
