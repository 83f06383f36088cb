/*
 * Shows a swipeable series of guide pages with a row of indicator dots that follows the current
 * page. initView builds the pager from UserGuideAdapter, registers this activity as its page
 * listener, creates one dot per page and marks the first. onPageSelected then clears every dot and
 * marks the one at the new position.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.UserGuideAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.ScrollViewPager;

public class UserGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private PagerAdapter pagerAdapter;
    private ScrollViewPager mSvpPager;
    private LinearLayout layoutDots;
    private ImageView[] imageDots;

    public UserGuideActivity() {
        super();
    }

    protected void initEvents() {
    }

    @Override
    protected void initView() {
        super.initView();
        pagerAdapter = new UserGuideAdapter(this);
        mSvpPager = (ScrollViewPager) findViewById(R.id.userguide_svp_pager);
        layoutDots = (LinearLayout) findViewById(R.id.layout_dots);
        mSvpPager.setEnableTouchScroll(true);
        mSvpPager.setAdapter(pagerAdapter);
        mSvpPager.setOnPageChangeListener(this);
        // one indicator dot per guide page
        int count = pagerAdapter.getCount();
        imageDots = new ImageView[count];
        for (int i = 0; i < count; i++) {
            ImageView dotImageView = new ImageView(this);
            dotImageView.setImageResource(R.drawable.guide_dot);
            layoutDots.addView(dotImageView);
            imageDots[i] = dotImageView;
        }
        // Assumes the adapter has at least one page, since with none, index 0 is out of range.
        imageDots[0].setImageResource(R.drawable.guide_dot_select);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userguide);
        initView();
        initEvents();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Clearing all dots instead of only the previous one means the old position never has to
        // be stored. imageDots must already be built when the first page change arrives.
        for (int i = 0; i < imageDots.length; i++) {
            imageDots[i].setImageResource(R.drawable.guide_dot);
        }
        imageDots[position].setImageResource(R.drawable.guide_dot_select);
    }

}
