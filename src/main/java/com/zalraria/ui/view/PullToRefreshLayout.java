package com.zalraria.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalraria.ui.view.pullview.Pullable;

/**
 * 下拉刷新、上拉加载的容器。
 * 子视图：可拉动的内容视图（实现 Pullable），其前面可放一个刷新头、后面可放一个加载尾（如 id loadmore_view），
 * 头尾中的第一个 TextView 显示状态；没有头尾时自动加上文字头尾。
 * 内容在顶部时下拉、在底部时上拉，拉过头尾高度后松手回调 onRefresh / onLoadMore，
 * 调用方完成后调用 refreshFinish / loadmoreFinish（0 成功，1 失败）。
 */
public class PullToRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	private static final int INIT = 0, REFRESHING = 1, LOADING = 2, DONE = 3;

	private OnRefreshListener onRefreshListener;
	private View headView, pullableView, loadmoreView;
	private TextView headText, loadmoreText;
	private int state = INIT;
	/** 当前拉动距离：正为下拉，负为上拉 */
	private float pullDistance = 0;
	/** 1 下拉，-1 上拉，0 未拉动 */
	private int mode = 0;
	private float downX, downY;
	private boolean canPullDown = true, canPullUp = true, canLeftRight = false;
	private final int touchSlop;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.onRefreshListener = listener;
	}

	public void setCanPullDown(boolean canPullDown) {
		this.canPullDown = canPullDown;
	}

	public void setCanPullUp(boolean canPullUp) {
		this.canPullUp = canPullUp;
	}

	/** 为 true 时横向为主的拖动不当作下拉/上拉，留给内容视图（如侧滑菜单） */
	public void setCanLeftRight(boolean canLeftRight) {
		this.canLeftRight = canLeftRight;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int index = 0;
		while (index < getChildCount() && !(getChildAt(index) instanceof Pullable))
			index++;
		if (index == getChildCount())
			index = getChildCount() == 3 ? 1 : 0;
		if (index >= getChildCount())
			return;
		pullableView = getChildAt(index);
		headView = index > 0 ? getChildAt(index - 1) : null;
		loadmoreView = index + 1 < getChildCount() ? getChildAt(index + 1) : null;
		if (headView == null) {
			headView = newStateText();
			addView(headView, 0);
		}
		if (loadmoreView == null) {
			loadmoreView = newStateText();
			addView(loadmoreView);
		}
		headText = findText(headView);
		loadmoreText = findText(loadmoreView);
	}

	private TextView newStateText() {
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.GRAY);
		text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(50)));
		return text;
	}

	private static TextView findText(View view) {
		if (view instanceof TextView)
			return (TextView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView text = findText(group.getChildAt(i));
				if (text != null)
					return text;
			}
		}
		return null;
	}

	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pullableView == null)
			return;
		// 刷新头在内容上方、加载尾在内容下方，随拉动距离一起平移
		int width = right - left;
		headView.layout(0, -headView.getMeasuredHeight(), width, 0);
		int contentBottom = pullableView.getBottom();
		loadmoreView.layout(0, contentBottom, width, contentBottom + loadmoreView.getMeasuredHeight());
	}

	private float threshold(View view) {
		return Math.max(view.getHeight(), dp(50));
	}

	private void setPullDistance(float distance) {
		pullDistance = distance;
		if (pullableView == null)
			return;
		headView.setTranslationY(distance);
		pullableView.setTranslationY(distance);
		loadmoreView.setTranslationY(distance);
	}

	private void setText(TextView text, String value) {
		if (text != null)
			text.setText(value);
	}

	/** 按拖动方向判断能否开始拉动，返回 1 下拉、-1 上拉、0 不拉 */
	private int pullMode(MotionEvent ev) {
		float dx = ev.getX() - downX, dy = ev.getY() - downY;
		if (state != INIT || pullableView == null || Math.abs(dy) < touchSlop
				|| (canLeftRight && Math.abs(dx) > Math.abs(dy)))
			return 0;
		Pullable pullable = pullableView instanceof Pullable ? (Pullable) pullableView : null;
		if (dy > 0 && canPullDown && (pullable == null || pullable.canPullDown()))
			return 1;
		if (dy < 0 && canPullUp && (pullable == null || pullable.canPullUp()))
			return -1;
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			mode = pullMode(ev);
			return mode != 0;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			mode = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mode == 0)
				mode = pullMode(ev);
			if (mode != 0)
				pull(ev);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mode != 0) {
				pull(ev);
				release();
			}
			mode = 0;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void pull(MotionEvent ev) {
		// 拉动有阻力：手指移动距离的一半
		float distance = (ev.getY() - downY) / 2;
		if (mode > 0) {
			setPullDistance(Math.max(0, distance));
			setText(headText, pullDistance >= threshold(headView) ? "释放立即刷新" : "下拉刷新");
		} else {
			setPullDistance(Math.min(0, distance));
			setText(loadmoreText, -pullDistance >= threshold(loadmoreView) ? "释放立即加载" : "上拉加载更多");
		}
	}

	private void release() {
		if (mode > 0 && pullDistance >= threshold(headView)) {
			state = REFRESHING;
			setPullDistance(headView.getHeight());
			setText(headText, "正在刷新...");
			if (onRefreshListener != null)
				onRefreshListener.onRefresh(this);
		} else if (mode < 0 && -pullDistance >= threshold(loadmoreView)) {
			state = LOADING;
			setPullDistance(-loadmoreView.getHeight());
			setText(loadmoreText, "正在加载...");
			if (onRefreshListener != null)
				onRefreshListener.onLoadMore(this);
		} else {
			setPullDistance(0);
		}
	}

	/** 刷新结束：0 成功，1 失败；显示结果后收起刷新头 */
	public void refreshFinish(int refreshResult) {
		if (state != REFRESHING)
			return;
		setText(headText, refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
		hideLater();
	}

	/** 加载结束：0 成功，1 失败；显示结果后收起加载尾 */
	public void loadmoreFinish(int refreshResult) {
		if (state != LOADING)
			return;
		setText(loadmoreText, refreshResult == SUCCEED ? "加载成功" : "加载失败");
		hideLater();
	}

	private void hideLater() {
		state = DONE;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setPullDistance(0);
				state = INIT;
			}
		}, 500);
	}
}
