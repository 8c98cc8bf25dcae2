package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's RecyclerView adapters over a list of models: keeps the data source, the
 * inflater, and hands taps on items (primary action, secondary action, popup menu entries) to the
 * listeners set by the screen.
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** A tap on the main area of an item. */
    public interface OnItemPrimaryActionListener {
        void onPrimaryAction(int position);
    }

    /** A tap on the secondary control of an item (e.g. its add button). */
    public interface OnItemSecondaryActionListener {
        void onSecondaryAction(int position);
    }

    /** A choice from an item's popup menu (e.g. the copyright entry). */
    public interface OnItemPopupMenuClickListener {
        void onPopupMenuItemClick(int position, MenuItem menuItem);
    }

    private final Context mApplicationContext;
    private LayoutInflater mLayoutInflater;
    private final List<T> mDataSource = new ArrayList<>();
    private OnItemPrimaryActionListener mOnItemPrimaryActionListener;
    private OnItemSecondaryActionListener mOnItemSecondaryActionListener;
    private OnItemPopupMenuClickListener mOnItemPopupMenuClickListener;

    public BaseRecyclerViewAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mLayoutInflater = LayoutInflater.from(activity);
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /** A string of the app's resources, for the texts the items show. */
    public String getString(@StringRes int resId) {
        return mApplicationContext.getString(resId);
    }

    public String getString(@StringRes int resId, Object... formatArgs) {
        return mApplicationContext.getString(resId, formatArgs);
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    public List<T> getDataSource() {
        return mDataSource;
    }

    /** Replaces the data; call a notify method afterwards. */
    public void setDataSource(List<? extends T> dataSource) {
        mDataSource.clear();
        if (dataSource != null) {
            mDataSource.addAll(dataSource);
        }
    }

    public T getItem(int position) {
        return mDataSource.get(position);
    }

    public boolean isEmpty() {
        return mDataSource.isEmpty();
    }

    @Override
    public int getItemCount() {
        return mDataSource.size();
    }

    /**
     * The id of the model at the position, from its hash code, so that it stays with the model
     * when the list changes.
     */
    @Override
    public long getItemId(int position) {
        final T item = getItem(position);
        return item != null ? item.hashCode() : RecyclerView.NO_ID;
    }

    public void setOnItemPrimaryActionListener(OnItemPrimaryActionListener listener) {
        mOnItemPrimaryActionListener = listener;
    }

    public void setOnItemSecondaryActionListener(OnItemSecondaryActionListener listener) {
        mOnItemSecondaryActionListener = listener;
    }

    public void setOnItemPopupMenuClickListener(OnItemPopupMenuClickListener listener) {
        mOnItemPopupMenuClickListener = listener;
    }

    /** Makes a tap on the view a primary action on the holder's item. */
    public void listenForItemPrimaryActionClick(View view, final RecyclerView.ViewHolder holder) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemPrimaryAction(holder.getAdapterPosition());
            }
        });
    }

    /** Makes a tap on the view a secondary action on the holder's item. */
    public void listenForItemSecondaryActionClick(View view, final RecyclerView.ViewHolder holder) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemSecondaryAction(holder.getAdapterPosition());
            }
        });
    }

    public void notifyItemPrimaryAction(int position) {
        if (mOnItemPrimaryActionListener != null && position != RecyclerView.NO_POSITION) {
            mOnItemPrimaryActionListener.onPrimaryAction(position);
        }
    }

    public void notifyItemSecondaryAction(int position) {
        if (mOnItemSecondaryActionListener != null && position != RecyclerView.NO_POSITION) {
            mOnItemSecondaryActionListener.onSecondaryAction(position);
        }
    }

    public void notifyItemPopupMenuClicked(int position, MenuItem menuItem) {
        if (mOnItemPopupMenuClickListener != null && position != RecyclerView.NO_POSITION) {
            mOnItemPopupMenuClickListener.onPopupMenuItemClick(position, menuItem);
        }
    }

    /** Drops the listeners; the adapter is not used afterwards. */
    public void onDestroy() {
        mOnItemPrimaryActionListener = null;
        mOnItemSecondaryActionListener = null;
        mOnItemPopupMenuClickListener = null;
    }
}
