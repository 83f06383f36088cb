package com.zalraria.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalraria.utils.xUtilsImageLoader;

/**
 * 自动轮播的图片横幅
 */
public class SlideShowView extends FrameLayout {

	private static final long INTERVAL = 4000;

	private final ViewPager viewPager;
	private String[] imageUrls = new String[0];
	private xUtilsImageLoader imageLoader;

	private final Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			if (imageUrls.length > 1)
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageUrls.length);
			postDelayed(this, INTERVAL);
		}
	};

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 横幅在滚动视图里，左右滑动由 ViewPager 自己向父视图申请不拦截，这里无需记录 */
	public void setParentVerticalScrollView(VerticalScrollView scrollView) {
	}

	public void setImageUrls(String[] urls) {
		imageUrls = urls;
		if (imageLoader == null)
			imageLoader = new xUtilsImageLoader(getContext());
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imageUrls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(getContext());
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoader.display(image, imageUrls[position]);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		removeCallbacks(nextPage);
		postDelayed(nextPage, INTERVAL);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(nextPage);
		super.onDetachedFromWindow();
	}
}
