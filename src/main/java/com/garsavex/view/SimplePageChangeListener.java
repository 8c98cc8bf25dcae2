package com.garsavex.view;

import android.support.v4.view.ViewPager;

/**
 * A page change listener that only reports the selected page.
 */
public class SimplePageChangeListener implements ViewPager.OnPageChangeListener {

    public interface OnPageSelected {
        void onPageSelected(int position);
    }

    private final OnPageSelected mOnPageSelected;

    public SimplePageChangeListener(OnPageSelected onPageSelected) {
        mOnPageSelected = onPageSelected;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mOnPageSelected.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
