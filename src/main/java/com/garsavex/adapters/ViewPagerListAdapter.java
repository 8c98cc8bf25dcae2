package com.garsavex.adapters;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link android.support.v4.view.PagerAdapter} for use with {@link android.support.v4.view.ViewPager}.
 *
 * @param <T> The type of data shown in the pager
 *
 */
public abstract class ViewPagerListAdapter<T> extends PagerAdapter {

    /**
     * Owned by the adapter. setData copies into it and getData hands out a copy, so outside lists
     * never change it behind notifyDataSetChanged.
     */
    private final List<T> mData = new ArrayList<>();

    public List<T> getData() {
        return new ArrayList<T>(mData);
    }

    /**
     * A null list throws on addAll after the old data is already cleared.
     */
    public void setData(List<T> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Get the data at the requested index.
     * @param position The position to retrieve
     * @return The data at the requested index
     */
    public T getItem(int position) {
        return mData.get(position);
    }

    /**
     * Implement this method to provide a View that is distinctly mapped to the data it represents.
     * Create the view in the provided {@code container}.  It will be added to the Pager directly.
     *
     * @param position The position of the View. This may be used to determine which data is associated with the view
     * @param data The data object associated with the View
     * @param container The container for the View
     * @return The {@link View} for the given position and data
     */
    public abstract View getView(int position, T data, ViewPager container);

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The container must be a ViewPager, otherwise this cast throws.
        ViewPager vp = (ViewPager) container;
        T data = getItem(position);
        View view = getView(position, data, vp);
        vp.addView(view);
        // The page view itself is the key object, which is why isViewFromObject compares by
        // identity.
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
