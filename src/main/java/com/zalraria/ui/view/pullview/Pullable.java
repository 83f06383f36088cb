package com.zalraria.ui.view.pullview;

/**
 * PullToRefreshLayout 中可被下拉、上拉的内容视图
 */
public interface Pullable {
	/** 已到顶部，可以下拉刷新 */
	boolean canPullDown();

	/** 已到底部，可以上拉加载 */
	boolean canPullUp();
}
