/*
 * Shows a grid of SscDisplayItem objects in which each item supplies its own layout, view holder,
 * binding and span width. Each concrete item class gets a view type id in mClassTypeMap, filled by
 * updateViewTypes when data is set or a full data change is notified. onCreateViewHolder then uses
 * the first item of that type to inflate and build the holder. Items receive the adapter when
 * bound, so they can read the dialog manager, the guide restriction flag and the primary color.
 * onDestroy unregisters the observer and passes onDestroy to every item.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.sscdisplay.SscDisplayItem;

import java.util.HashMap;
import java.util.List;

public class SscGridAdapter extends BaseRecyclerViewAdapter<SscDisplayItem, RecyclerView.ViewHolder> {

    private final IDialogManager mDialogManager;

    private HashMap<Class<? extends SscDisplayItem>, Integer> mClassTypeMap;

    private RecyclerView.AdapterDataObserver mAdapterDataObserver;
    
    private boolean mIsGuideRestricted;
    
    private int mPrimaryColor;

    public SscGridAdapter(Activity activity) {
        super(activity);

        // The activity must be an AbstractFragmentActivity or this cast throws ClassCastException.
        mDialogManager = ((AbstractFragmentActivity) activity).getDialogManager();

        setHasStableIds(true);

        // RecyclerView routes only full notifyDataSetChanged calls to onChanged, so range
        // notifications do not add new classes to the type map.
        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateViewTypes();
            }
        };
        registerAdapterDataObserver(mAdapterDataObserver);

        mClassTypeMap = new HashMap<Class<? extends SscDisplayItem>, Integer>();
    }
    
    @Override
    public void onDestroy() {
        unregisterAdapterDataObserver(mAdapterDataObserver);

        List<SscDisplayItem> items = getDataSource();
        for (int i = 0, size = items.size(); i < size; i++) {
            items.get(i).onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final SscDisplayItem item = getItemOfType(viewType);
        if(item != null) {
            final View itemView = getLayoutInflater().inflate(item.getItemLayoutId(), parent, false);
            // The holder comes from the item, not the adapter; when no item has the requested
            // type, null is returned.
            return item.onCreateViewHolder(itemView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SscDisplayItem item = getItem(position);
        item.setSscAdapter(this);
        item.onBindViewHolder(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Unboxing the map value means every item class must already be mapped, so updateViewTypes
        // has to run after the items change; an empty list reports type 0.
        return getItemCount() == 0 ? 0 : mClassTypeMap.get(getItem(position).getClass());
    }
    
    public void setGuideRestricted(boolean restricted) {
        mIsGuideRestricted = restricted;
    }
    
    public void setPrimaryColor(int primaryColor) {
    	mPrimaryColor = primaryColor;
    }
    
    public int getPrimaryColor() {
    	return mPrimaryColor;
    }

    public boolean isGuideRestricted() {
        return mIsGuideRestricted;
    }
    
    public IDialogManager getDialogManager() {
        return mDialogManager;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Notify all items that the display item has been recycled so that the item can do
        // necessary cleanup.
        for (SscDisplayItem item : getDataSource()) {
            // Holders of every view type reach each item, not only the item that created them.
            item.onRecycled(holder);
        }
    }

    @Override
    public void setDataSource(List<? extends SscDisplayItem> dataSource) {
        super.setDataSource(dataSource);
        updateViewTypes();
    }

    public void updateViewTypes() {
        List<SscDisplayItem> items = getDataSource();
        int size = mClassTypeMap.size();

        // Starting from -1 gives the first class id 0: with an empty map and items of classes A,
        // B, A, A becomes 0 and B becomes 1. Entries are never removed, so a class keeps its id
        // across data sets.
        int type = size > 0 ? size : -1;

        for (SscDisplayItem item : items) {
            Class<? extends SscDisplayItem> klass = item.getClass();
            Integer typeId = mClassTypeMap.get(klass);
            if (typeId == null) {
                type++;
                mClassTypeMap.put(klass, type);
            }
        }
    }

    private SscDisplayItem getItemOfType(int type) {
        for (SscDisplayItem item : getDataSource()) {
            // Returns the first item whose class maps to the type, so all items of one class share
            // the same layout and holder kind.
            int t = mClassTypeMap.get(item.getClass());
            if (t == type) {
                return item;
            }
        }
        return null;
    }
    
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position >= 0 && position < getItemCount()) {
                    return getItem(position).getSpanCount(spanCount);
                }
                // Positions outside the data, such as during a pending change, fall back to one
                // span.
                return 1;
            }
        };
        // Cached span indices are reused until invalidateSpanIndexCache is called, so an item's
        // span count should stay fixed for its position until then.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        return spanSizeLookup;
    }
}
