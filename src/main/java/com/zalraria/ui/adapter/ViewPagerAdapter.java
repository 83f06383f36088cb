/*
 * Serves a caller-owned list of fragments to a ViewPager, one fragment per page.
 */
package com.zalraria.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 主界面的页面适配器，每页一个Fragment
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only for pages the FragmentManager does not hold yet, so
		// the list has to keep its order while the adapter is in use.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments == null ? 0 : fragments.size();
	}
}
