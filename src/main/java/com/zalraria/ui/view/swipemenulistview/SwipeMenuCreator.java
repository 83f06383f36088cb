package com.zalraria.ui.view.swipemenulistview;

/**
 * 为列表每一行创建侧滑菜单
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
