package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.LocationMapEntry;

import java.util.Date;

/**
 * The offline map packages of a guide: each row shows the map's name and either when it was last
 * updated (downloaded maps) or its download size, with a check mark for downloaded maps.
 */
public class MapDownloadListAdapter extends BaseListViewAdapter<LocationMapEntry> {

    public MapDownloadListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView
                : getLayoutInflater().inflate(R.layout.map_download_list_item, parent, false);
        final LocationMapEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.map_download_item_title)).setText(entry.getName());
        final TextView subtitle = (TextView) view.findViewById(R.id.map_download_item_subtitle);
        final boolean downloaded = entry.getLastUpdated() > 0;
        if (downloaded) {
            subtitle.setText(getActivity().getString(R.string.data_mgmt_download_last_update,
                    DateHelper.getFormattedDate(getActivity(), new Date(entry.getLastUpdated()))));
        } else {
            subtitle.setText(StringUtils.getReadableFileSize(entry.getFileSize(), "#"));
        }
        view.findViewById(R.id.map_download_item_check).setVisibility(downloaded ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
