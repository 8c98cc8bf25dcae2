package com.garsavex.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's ListView adapters over a list of models.
 */
public abstract class BaseListViewAdapter<T> extends BaseAdapter {

    private final Activity mActivity;
    private final LayoutInflater mLayoutInflater;
    private final List<T> mDataSet = new ArrayList<>();

    public BaseListViewAdapter(Activity activity) {
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /** The data, which may be changed in place (then call notifyDataSetChanged). */
    public List<T> getDataSet() {
        return mDataSet;
    }

    /** Replaces the data; call notifyDataSetChanged afterwards. */
    public void setDataSource(List<? extends T> dataSource) {
        mDataSet.clear();
        if (dataSource != null) {
            mDataSet.addAll(dataSource);
        }
    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public T getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
