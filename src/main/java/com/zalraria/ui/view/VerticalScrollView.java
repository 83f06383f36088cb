package com.zalraria.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zalraria.ui.view.pullview.PullableScrollView;

/**
 * 商城首页的纵向滚动视图，可在 PullToRefreshLayout 中上拉下拉
 */
public class VerticalScrollView extends PullableScrollView {

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
