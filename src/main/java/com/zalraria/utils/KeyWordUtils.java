/*
 * Registers a global-layout listener that, whenever the visible window shrinks by more than a
 * quarter of the root view height, scrolls a ScrollView by just enough to bring the target view's
 * bottom above the visible area.
 */
package com.zalraria.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * 软键盘弹出时滚动页面，使指定的控件不被键盘挡住
 */
public class KeyWordUtils {

	/**
	 * @param rootLayoutId 根布局
	 * @param targetViewId 需要露出的控件
	 * @param scrollViewId 包含该控件的ScrollView
	 */
	public static void pullKeywordTop(Activity activity, int rootLayoutId, int targetViewId, int scrollViewId) {
		final View root = activity.findViewById(rootLayoutId);
		final View target = activity.findViewById(targetViewId);
		final ScrollView scrollView = (ScrollView) activity.findViewById(scrollViewId);
		// If any of the three views is missing, no listener is added.
		if (root == null || target == null || scrollView == null) {
			return;
		}
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				// The part of the root view below the visible frame is taken as the keyboard
				// height.
				int keyboardHeight = root.getRootView().getHeight() - visible.bottom;
				// A cut of more than a quarter counts as a keyboard, which rules out small cuts.
				// With a root height of 2000 px the cut has to be above 500 px.
				if (keyboardHeight > root.getRootView().getHeight() / 4) {
					int[] location = new int[2];
					target.getLocationInWindow(location);
					// How far the target's bottom lies below the visible bottom. For example, a
					// target at y 1600 with height 100 and a visible bottom of 1500 gives 200 px
					// to scroll.
					int hidden = location[1] + target.getHeight() - visible.bottom;
					if (hidden > 0) {
						scrollView.smoothScrollBy(0, hidden);
					}
				}
			}
		});
	}
}
