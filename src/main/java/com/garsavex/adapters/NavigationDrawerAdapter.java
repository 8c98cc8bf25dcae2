package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.navigation.NavigationItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of the navigation drawer: the title of each item, with a divider line above the items
 * whose index starts a new section.
 */
public class NavigationDrawerAdapter extends BaseListViewAdapter<NavigationItem> {

    private Set<Integer> mSectionDividerIndices = Collections.emptySet();

    public NavigationDrawerAdapter(Activity activity) {
        super(activity);
    }

    /** Indices of the items that get a divider above them. */
    public void setSectionDividerIndices(List<Integer> indices) {
        mSectionDividerIndices = indices != null ? new HashSet<>(indices) : Collections.<Integer>emptySet();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView
                : getLayoutInflater().inflate(R.layout.nav_drawer_item, parent, false);
        final NavigationItem item = getItem(position);
        ((TextView) view.findViewById(R.id.nav_drawer_item_title)).setText(item.getTitleResId());
        view.findViewById(R.id.nav_drawer_item_divider)
                .setVisibility(position > 0 && mSectionDividerIndices.contains(position) ? View.VISIBLE : View.GONE);
        return view;
    }
}
