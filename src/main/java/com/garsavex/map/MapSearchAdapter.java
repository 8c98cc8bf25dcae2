package com.garsavex.map;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.search.PlaceSearchAggregator;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.helpers.search.skobbler.SkobblerPlaceSearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The suggestion list of the map search field: the field's filter asks the aggregator (on the
 * filter thread) and each row shows a result's name, its address area and a "take over" button
 * (R.id.takeover_button, tagged with the result) that copies the name into the query.
 */
public class MapSearchAdapter extends BaseAdapter implements Filterable {

	private final LayoutInflater mInflater;
	private PlaceSearchAggregator mAggregator;
	private AutoCompleteTextView mSearchField;
	private View.OnClickListener mTakeOverButtonClickListener;
	private List<MapSearchListResult> mResults = Collections.emptyList();
	private final Filter mFilter = new SearchFilter();

	public MapSearchAdapter(PlaceSearchAggregator aggregator, AutoCompleteTextView searchField, Activity activity) {
		mAggregator = aggregator;
		mSearchField = searchField;
		mInflater = LayoutInflater.from(activity);
	}

	public void setTakeOverButtonClickListener(View.OnClickListener listener) {
		mTakeOverButtonClickListener = listener;
	}

	/** Stops the search and drops the results and the references to the search field, aggregator and listener. */
	public void onDestroy() {
		if (mAggregator != null) {
			mAggregator.onDestroy();
		}
		mAggregator = null;
		mSearchField = null;
		mTakeOverButtonClickListener = null;
		mResults = Collections.emptyList();
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return mResults.size();
	}

	@Override
	public MapSearchListResult getItem(int position) {
		return mResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.map_search_list_item, parent, false);
		PlaceSearchResult result = getItem(position).getResult();

		((TextView) view.findViewById(R.id.map_search_result_name)).setText(result.getName());
		String subtitle = result.getType() == PlaceSearchResultType.ADDRESS && result instanceof SkobblerPlaceSearchResult
				? ((SkobblerPlaceSearchResult) result).getAddressBoundary() : null;
		TextView subtitleView = (TextView) view.findViewById(R.id.map_search_result_subtitle);
		subtitleView.setText(subtitle);
		subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

		View takeOverButton = view.findViewById(R.id.takeover_button);
		takeOverButton.setTag(result);
		takeOverButton.setOnClickListener(mTakeOverButtonClickListener);
		return view;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	private class SearchFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			List<MapSearchListResult> rows = new ArrayList<>();
			PlaceSearchAggregator aggregator = mAggregator;
			if (aggregator != null && constraint != null && constraint.toString().trim().length() > 0) {
				try {
					for (PlaceSearchResult result : aggregator.search(constraint.toString().trim())) {
						rows.add(new MapSearchListResult(result));
					}
				} catch (Exception e) {
					TwLog.w(MapSearchAdapter.class, "Place search failed for '" + constraint + "'", e);
				}
			}
			filterResults.values = rows;
			filterResults.count = rows.size();
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults filterResults) {
			if (mSearchField == null) {
				return;
			}
			mResults = filterResults.values != null ? (List<MapSearchListResult>) filterResults.values : Collections.<MapSearchListResult>emptyList();
			if (filterResults.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return resultValue instanceof MapSearchListResult ? ((MapSearchListResult) resultValue).getResult().getName() : super.convertResultToString(resultValue);
		}
	}
}
