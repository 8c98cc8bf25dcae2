package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * An implementation of {@link android.support.v4.view.PagerAdapter} to be used by
 * {@link android.support.v4.view.ViewPager} that recycles the views of its pages.
 *
 * @param <S> Generic source type.
 * @param <T> The type of ViewHolder holding the view of a page.
 *
 */
public abstract class ViewRecyclerPagerAdapter<S, T extends ViewRecyclerPagerAdapter.ViewHolder> extends PagerAdapter {

    private Context mApplicationContext;
    private LayoutInflater mLayoutInflater;

    private List<S> mItems;

    private List<T> mActiveHolders;

    /**
     * Idle holders are soft-referenced, so the collector can reclaim their views under memory
     * pressure. A cleared reference simply leads to a new holder.
     */
    private List<SoftReference<T>> mRecycledHolders;

    /**
     * Holds the root view of a page in the pager along with the adapter position it is bound to.
     */
    public static class ViewHolder {

        private final View mRootView;

        /**
         * Stays 0 until instantiateItem assigns the page position.
         */
        private int mAdapterPosition;

        /**
         * Subclasses must call through to this method and pass the root {@link View} of the inflated
         * view.
         *
         * @param rootView The root view of the page.
         */
        public ViewHolder(View rootView) {
            mRootView = rootView;
        }

        public final View getRootView() {
            return mRootView;
        }

        public final int getAdapterPosition() {
            return mAdapterPosition;
        }

        void setAdapterPosition(int position) {
            mAdapterPosition = position;
        }

        public final View findViewById(int resId) {
            return mRootView.findViewById(resId);
        }
    }

    public ViewRecyclerPagerAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mLayoutInflater = activity.getLayoutInflater();

        mItems = new ArrayList<>();

        mRecycledHolders = new ArrayList<>();
        mActiveHolders = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return o == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Takes the oldest recycled holder first.
        SoftReference<T> holderRef = !mRecycledHolders.isEmpty()
                ? mRecycledHolders.remove(0) : null;

        T holder = holderRef != null ? holderRef.get() : null;
        if (holder == null) {
            // If there aren't any holders, then we need to instantiate the view for the first time.
            Log.d(getClass().getSimpleName(), "Instantiating a new view.");
            holder = onCreateViewHolder(container);
        } else {
            Log.d(getClass().getSimpleName(), "Reusing recycled view.");
        }
        // Tracked as active so destroyItem can find the holder by its position.
        mActiveHolders.add(holder);
        holder.setAdapterPosition(position);

        View v = holder.getRootView();
        container.addView(v);
        // Binding happens after the view is attached to the pager.
        onBindViewHolder(holder, position);
        // The root view is the key object, matched by identity in isViewFromObject.
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Move this view into the recycled views list.
        Iterator<T> iterator = mActiveHolders.iterator();

        // Matches by adapter position, not by the passed object, and moves only the first match.
        // If no active holder has this position, nothing is removed.
        while (iterator.hasNext()) {
            T holder = iterator.next();
            if (holder.getAdapterPosition() == position) {
                container.removeView(holder.getRootView());
                iterator.remove();
                mRecycledHolders.add(new SoftReference<>(holder));
                // Runs after the holder is already in the recycled list.
                onViewRecycled(holder);
                break;
            }
        }
    }

    public final List<S> getItems() {
        // Returns the live list, not a copy.
        return mItems;
    }

    public final void setItems(List<S> items) {
        // Stores the caller's list itself. Neither this nor addItem calls notifyDataSetChanged.
        mItems = items;
    }

    public S getItem(int position) {
        return mItems.get(position);
    }

    public void addItem(S item) {
        mItems.add(item);
    }

    protected final Context getApplicationContext() {
        return mApplicationContext;
    }

    protected final LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * Create a new {@link com.garsavex.adapters.ViewRecyclerPagerAdapter.ViewHolder}. This method
     * is called when no recycled holder is available. The return value should never be {@code null}.
     *
     * @param container The parent {@link ViewGroup} that will encompass the Views.
     * 
     * @return An instance of {@link com.garsavex.adapters.ViewRecyclerPagerAdapter.ViewHolder}.
     */
    public abstract T onCreateViewHolder(ViewGroup container);

    /**
     * Use the provided {@link com.garsavex.adapters.ViewRecyclerPagerAdapter.ViewHolder} to display
     * data set. Bind/update views appropriately.
     *
     * @param holder Holder returned from {@link #onCreateViewHolder(android.view.ViewGroup)} or
     *               reused from the recycled holders.
     * @param position The adapter position of the item represented by this {@code ViewHolder}.
     */
    public abstract void onBindViewHolder(T holder, int position);

    /**
     * Do necessary cleanup.  By default this method does nothing.
     *
     * @param holder ViewHolder being recycled.
     */
    public void onViewRecycled(T holder) {
    }
}
