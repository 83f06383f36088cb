/*
 * Pages through guide images that are found by resource name, showing each as an ImageView that is
 * created on demand. The constructor collects the drawable ids once. instantiateItem and
 * destroyItem add and remove the page views, and each page view is also its own key object.
 */
package com.zalraria.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户引导页：依次显示图片guide_1、guide_2……（没有时显示应用图标），点最后一页关闭引导
 */
public class UserGuideAdapter extends PagerAdapter {
	private Activity mActivity;
	private List<Integer> mImages = new ArrayList<Integer>();

	public UserGuideAdapter(Activity activity) {
		this.mActivity = activity;
		String pkg = activity.getPackageName();
		// getIdentifier returns 0 for a missing name, and the scan stops at the first gap: with
		// guide_1, guide_2 and guide_4 present, only two pages are shown.
		for (int i = 1; ; i++) {
			int id = activity.getResources().getIdentifier("guide_" + i, "drawable", pkg);
			if (id == 0) {
				break;
			}
			mImages.add(id);
		}
		// The icon fallback keeps at least one page. That page is also the last one, so tapping it
		// closes the activity.
		if (mImages.isEmpty()) {
			mImages.add(activity.getApplicationInfo().icon);
		}
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(mActivity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageResource(mImages.get(position));
		if (position == mImages.size() - 1) {
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.finish();
				}
			});
		}
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
