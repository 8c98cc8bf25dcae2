/*
 * Feeds the place-detail ViewPager: each PlaceDetailItem becomes a fragment of the item's page
 * class, created with an argument Bundle. The Bundle carries the guide, the item, the primary
 * color, the limited-mode flag, and the parent chapter and place list when present. A list of weak
 * references, one slot per position, lets getFragment return a live page without keeping destroyed
 * pages in memory. instantiateItem hands the page container to pages that implement
 * PlaceDetailPage, so setPageContainer only reaches pages instantiated after it is called.
 */
package com.garsavex.activities.placedetail;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaceDetailPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * This flag is forwarded unchanged to every page as "KEY_LIMITED_MODE".
     */
    private final boolean limitedMode;
    private List<WeakReference<AbstractFragment>> mFragmentReferences;
    private List<PlaceDetailItem<?>> mItems;
    private PlaceDetailPageContainer mPageContainer;
    private Guide mGuide;
    private ServerSideChapter mParentChapter;
    private PlaceList mParentPlaceList;
    private int mParentColor;

    public PlaceDetailPagerAdapter(final FragmentManager fm, final List<PlaceDetailItem<?>> items,
            final Guide guide, final ServerSideChapter parentChapter, final PlaceList parentPlayList,
            final int parentColor, boolean limitedMode) {
        super(fm);
        mItems = items;
        mGuide = guide;
        mParentColor = parentColor;
        mParentChapter = parentChapter;
        mParentPlaceList = parentPlayList;
        this.limitedMode = limitedMode;
        // The list is pre-filled with nulls via nCopies so that set(position, ...) works, since
        // ArrayList.set needs an existing index. The item list therefore must not change size
        // after construction.
        mFragmentReferences = new ArrayList<WeakReference<AbstractFragment>>(Collections.nCopies(mItems.size(), null));
    }

    @Override
    public AbstractFragment getItem(final int position) {
        // A page still held by its weak reference is reused; otherwise a new one is built.
        AbstractFragment fragment = getFragment(position);

        if (fragment == null) {
            final PlaceDetailItem<?> item = mItems.get(position);
            try {
                // The page class needs a public no-argument constructor; any failure, including a
                // null page class, is logged and rethrown as IllegalArgumentException.
                fragment = item.getPageClass().newInstance();
            } catch (final Exception e) {
                TwLog.e(getClass(), "can't instantiate fragment from class: " + item.getPageClass());
                throw new IllegalArgumentException(e);
            }
            final Bundle bundle = new Bundle();
            bundle.putSerializable("GUIDE", mGuide);
            bundle.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", item);
            bundle.putInt("KEY_PRIMARY_COLOR", mParentColor);
            bundle.putBoolean("KEY_LIMITED_MODE", limitedMode);
            // The parent chapter and parent place list keys are added only when non-null, so pages
            // see them absent rather than mapped to null.
            if (mParentChapter != null) {
                bundle.putSerializable("PARENT_CHAPTER", mParentChapter);
            }
            if (mParentPlaceList != null) {
                bundle.putSerializable("PARENT_PLACE_LIST", mParentPlaceList);
            }
            fragment.setArguments(bundle);

            setFragment(position, fragment);
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // FragmentStatePagerAdapter may return a fragment it already holds without calling
        // getItem, so the cache slot is refreshed here too.
        final AbstractFragment fragment = (AbstractFragment) super.instantiateItem(container, position);

        if (mPageContainer != null && fragment instanceof PlaceDetailPage) {
            ((PlaceDetailPage) fragment).setPlaceDetailPager(mPageContainer);
        }

        setFragment(position, fragment);

        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The slot is cleared first so getFragment returns null for a page the pager has removed.
        mFragmentReferences.set(position, null);
        super.destroyItem(container, position, object);
    }

    private void setFragment(final int position, final AbstractFragment fragment) {
        mFragmentReferences.set(position, new WeakReference<AbstractFragment>(fragment));
    }

    public AbstractFragment getFragment(final int position) {
        // This returns null when the position was never created, has been destroyed, or its
        // fragment was garbage-collected.
        final WeakReference<AbstractFragment> weakRef = mFragmentReferences.get(position);
        return weakRef != null ? weakRef.get() : null;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Every page gets an empty title.
        return "";
    }

    public void setPageContainer(final PlaceDetailPageContainer pageContainer) {
        mPageContainer = pageContainer;
    }
}
