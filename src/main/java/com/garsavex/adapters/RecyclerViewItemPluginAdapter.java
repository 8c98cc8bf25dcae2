package com.garsavex.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.view.SectionHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A RecyclerView adapter over a list of any items, each rendered by the first of its
 * {@link ItemPlugin}s that is for it. A {@link SectionHeader} in the list is shown as its own row
 * followed by one row per section item; {@link #getItems()} still returns the list as set.
 */
public class RecyclerViewItemPluginAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater mInflater;
    private final List<ItemPlugin<?, ?>> mPlugins;
    private List<Object> mItems = new ArrayList<>();

    public RecyclerViewItemPluginAdapter(Context context, ItemPlugin<?, ?>[] plugins) {
        mInflater = LayoutInflater.from(context);
        mPlugins = new ArrayList<>(Arrays.asList(plugins));
    }

    public RecyclerViewItemPluginAdapter(Context context, ItemPlugin<?, ?> plugin, ItemPlugin<?, ?>... morePlugins) {
        mInflater = LayoutInflater.from(context);
        mPlugins = new ArrayList<>();
        mPlugins.add(plugin);
        mPlugins.addAll(Arrays.asList(morePlugins));
    }

    /*
     * The item lists are raw Lists, so that Kotlin callers can both assign lists of any element type
     * (adapter.items = listOfTickets) and change the returned list in place.
     */

    /** The items as set (section headers not expanded); the list may be changed in place. */
    @SuppressWarnings("rawtypes")
    public List getItems() {
        return mItems;
    }

    /** Replaces the items and redraws the list. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setItems(List items) {
        mItems = items != null ? new ArrayList<Object>(items) : new ArrayList<>();
        notifyDataSetChanged();
    }

    @SuppressWarnings("rawtypes")
    public List getData() {
        return getItems();
    }

    /** Replaces the items and redraws the list. */
    @SuppressWarnings("rawtypes")
    public void setData(List items) {
        setItems(items);
    }

    /** The rows as shown: section headers followed by their items. */
    private List<Object> rows() {
        boolean hasSections = false;
        for (Object item : mItems) {
            if (item instanceof SectionHeader) {
                hasSections = true;
                break;
            }
        }
        if (!hasSections) {
            return mItems;
        }
        final List<Object> rows = new ArrayList<>();
        for (Object item : mItems) {
            rows.add(item);
            if (item instanceof SectionHeader) {
                rows.addAll(((SectionHeader) item).getSectionItems());
            }
        }
        return rows;
    }

    public Object getRow(int position) {
        return rows().get(position);
    }

    private int pluginIndexFor(Object item) {
        for (int i = 0; i < mPlugins.size(); i++) {
            if (mPlugins.get(i).isFor(item)) {
                return i;
            }
        }
        throw new IllegalStateException("No item plugin for " + (item != null ? item.getClass() : null));
    }

    @Override
    public int getItemCount() {
        return rows().size();
    }

    @Override
    public int getItemViewType(int position) {
        return pluginIndexFor(getRow(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemPlugin<?, ?> plugin = mPlugins.get(viewType);
        final View view = mInflater.inflate(plugin.getLayoutResId(), parent, false);
        return plugin.newHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object item = getRow(position);
        mPlugins.get(pluginIndexFor(item)).bindHolder(holder, item);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        for (ItemPlugin<?, ?> plugin : mPlugins) {
            if (plugin.isFor(holder)) {
                plugin.onViewRecycled(holder);
                break;
            }
        }
    }

    /** Span sizes for a grid: each row takes what its plugin asks for. */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position < 0 || position >= getItemCount()) {
                    return spanCount;
                }
                return mPlugins.get(pluginIndexFor(getRow(position))).getSpanSize(spanCount);
            }
        };
    }
}
