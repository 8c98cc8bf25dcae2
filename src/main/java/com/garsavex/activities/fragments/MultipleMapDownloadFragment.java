/*
 * Shows a guide's offline maps as one main map for the guide's own location plus a list of further
 * maps, and starts a download or opens a management dialog when one is tapped.
 * updateExistingEntries merges installed entries from the core database with the available
 * entries, splits off the main entry and refills the adapter. The header and the list read the
 * fields it fills, so it has to run before the views are built. Start, progress and finish events
 * of matching map download or delete tasks for this guide drive a progress dialog, and each
 * finished successful task reloads the entries.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.adapters.MapDownloadListAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class MultipleMapDownloadFragment extends AbstractDownloadFragment implements AdapterView.OnItemClickListener {

    // Views
    private ListView mListView;
    /**
     * Subtitle and downloaded check of the main map section. Both are assigned only when that
     * section is built, so they stay null if the guide had no main entry at that point.
     */
    private TextView mMainEntrySubTitle;
    private View mMainEntryDownloadedCheck;

    // Adapters
    private MapDownloadListAdapter mAdapter;

    // The combined map entries from all sources.
    private List<LocationMapEntry> mCombinedEntries;
    // The actual map entry for the guide.
    private LocationMapEntry mMainEntry;

    // Pending map entry we are currently downloading.
    private LocationMapEntry mPendingEntry;

    // Progress dialog for downloading/deleting.
    private ProgressDialogFragment mProgressDialog;

    @Override
    protected void updateExistingEntries() {
        // Existing entries are added first, so when an available entry equals an installed one,
        // the installed object is kept. Insertion order is kept, so installed maps come before
        // maps that are only available.
        LinkedHashSet<LocationMapEntry> linkedEntryMap = new LinkedHashSet<>();
        // Installed entries are found through this guide's location mappings rather than a guide
        // id on the entry itself.
        try {
            // get all map mappings of this guide
            List<LocationMapGuideMapping> mappings = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapGuideMappingDao()
                    .queryBuilder().where().eq("guideId", mGuide.getGuideId()).query();

            // get the location ids from the mapping
            List<Integer> locationIds = new ArrayList<>(mappings.size());
            for (LocationMapGuideMapping mapping : mappings) {
                locationIds.add(mapping.getLocationId());
            }

            // query all already installed / downloaded entries for this guide
            mExistingMapEntries = new ArrayList<>(DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao()
                    .queryBuilder().where().in("locationId", locationIds).query());
        } catch (SQLException e) {
            // On a database error both lists are reset to empty and the method returns before
            // touching the adapter, so the list keeps whatever it showed before.
            mExistingMapEntries = new ArrayList<>();
            mCombinedEntries = new ArrayList<>();
            TwLog.e(getClass(), "Could not fetch entries!", e);
            return;
        }

        // An installed entry takes the time the server last generated its map, so the update
        // check sees a map generated after the install.
        for (LocationMapEntry existing : mExistingMapEntries) {
            // indexOf relies on LocationMapEntry.equals to pair an installed entry with its
            // server-side counterpart. A result of -1 means the map is no longer offered, and its
            // time stays as it was.
            int available = mAvailableMapEntries.indexOf(existing);
            if (available >= 0) {
                existing.setLastGenerated(mAvailableMapEntries.get(available).getLastGenerated());
            }
        }
        linkedEntryMap.addAll(mExistingMapEntries);
        linkedEntryMap.addAll(mAvailableMapEntries);
        mCombinedEntries = new ArrayList<>(linkedEntryMap);

        // extract the main map entry
        mMainEntry = null;
        // Every entry whose location id equals the guide's location is removed from the list. If
        // there are several, the last one seen becomes mMainEntry.
        for (Iterator<LocationMapEntry> iter = mCombinedEntries.iterator(); iter.hasNext(); ) {
            LocationMapEntry entry = iter.next();
            if (entry.getLocationId() == mGuide.getLocationId()) {
                mMainEntry = entry;
                iter.remove();
            }
        }

        // The adapter's own data set is cleared and refilled instead of being swapped for a new
        // list. mListView is null when this runs from onCreate, before any view exists.
        mAdapter.getDataSet().clear();
        mAdapter.getDataSet().addAll(mCombinedEntries);
        mAdapter.notifyDataSetChanged();
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header view takes the first list positions, so the adapter index is the list
        // position minus the header count. With one header, list position 1 is adapter item 0.
        final LocationMapEntry mapEntry = mAdapter.getItem(position - mListView.getHeaderViewsCount());
        onMapEntryClick(mapEntry);
    }

    private void onMapEntryClick(final LocationMapEntry mapEntry) {
        // Orientation is locked for both branches, and nothing in this method unlocks it again.
        ActivityHelper.lockOrientation(getActivity());
        // A last-updated time of 0 means the map was never downloaded. The entry is remembered in
        // mPendingEntry so the finish event can name it later.
        if (mapEntry.getLastUpdated() == 0) {
            mPendingEntry = mapEntry;
            AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
            downloadMapEntry(mapEntry);
        } else {
            // if downloaded, show the management dialog
            showMapManageDialog(mapEntry);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.MultipleMapDownloadFragment_FullContainer) {
            // mMainEntry can be null here when the main map was removed after the full section
            // was built.
            if (mMainEntry != null) {
                onMapEntryClick(mMainEntry);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create list adapter
        mAdapter = new MapDownloadListAdapter(getActivity());
        // mAdapter must exist before this call, because updateExistingEntries writes into the
        // adapter's data set.
        updateExistingEntries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) findViewById(R.id.MultipleMapFragment_ListView);

        // The header is added before setAdapter. ListView required that order before API 19.
        initHeader();
        // mCombinedEntries was filled in onCreate, and on a database error it is an empty list,
        // never null.
        mAdapter.setDataSource(mCombinedEntries);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        return mContentView;
    }

    private void initHeader() {
        View headerView = getActivity().getLayoutInflater()
                .inflate(R.layout.mupltiple_map_download_fragment_header, mListView, false);

        // Set the downloadable objects description
        TextView individualDescriptionText = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_IndividualDescriptionText);
        // The individual-maps description only appears when there are other maps. Its wording
        // depends on whether a main map exists to download in full.
        if (!mCombinedEntries.isEmpty()) {
            individualDescriptionText.setText(getString(mMainEntry != null
                            ? R.string.multiple_map_download_description_download_individual_maps
                            : R.string.multiple_map_download_description_download_no_full_available
                    , mGuide.getName()));
        } else {
            individualDescriptionText.setVisibility(View.GONE);
        }

        if (mMainEntry != null) {
            initFullDownloadSection(headerView);
        }

        // Passing false makes the header row not selectable, so onItemClick never gets a header
        // position. Taps on the full section reach onClick through the container's own listener.
        mListView.addHeaderView(headerView, null, false);
    }

    private void initFullDownloadSection(View headerView) {
        View fullDownloadContainer = headerView.findViewById(R.id.MultipleMapDownloadFragment_FullContainer);
        TextView fullDescriptionText = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_FullDescriptionText);
        TextView fullTitleText = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_UpdateTitle);
        mMainEntrySubTitle = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_UpdateSubtitle);
        mMainEntryDownloadedCheck = headerView.findViewById(R.id.MultipleMapDownloadFragment_CheckDownloaded);

        // Set download item text
        fullTitleText.setText(mMainEntry.getName());

        fullDownloadContainer.setVisibility(View.VISIBLE);
        fullDownloadContainer.setOnClickListener(this);

        // Build the description

        String guideName = mGuide.getName();
        // The format string receives the guide name three times, once for each of its
        // placeholders.
        String fullDescriptionString = getString(R.string.multiple_map_download_description_main_map_not_downloaded,
                guideName, guideName, guideName);

        fullDescriptionText.setVisibility(View.VISIBLE);
        fullDescriptionText.setText(fullDescriptionString);

        setMainDownloadSectionTexts();
    }

    /**
     * Fills the main map section from mMainEntry. A downloaded map shows its last update date with
     * a visible check, and one not yet downloaded shows its readable file size.
     */
    private void setMainDownloadSectionTexts() {
        if (mMainEntry == null) {
            // The null check covers a header that was built without a main section, where these
            // views were never assigned.
            if (mMainEntrySubTitle != null) {
                mMainEntrySubTitle.setText("");
                mMainEntryDownloadedCheck.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (mMainEntry.getLastUpdated() > 0) {
            final long lastUpdate = mMainEntry.getLastUpdated();
            String subTitle = getString(R.string.data_mgmt_download_last_update,
                    DateHelper.getFormattedDate(getActivity(), new Date(lastUpdate)));
            mMainEntrySubTitle.setText(subTitle);
            mMainEntryDownloadedCheck.setVisibility(View.VISIBLE);
        } else {
            String fileSize = StringUtils.getReadableFileSize(mMainEntry.getFileSize(), "#");
            mMainEntrySubTitle.setText(fileSize);
            mMainEntryDownloadedCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows a progress dialog for map tasks of this guide. Tasks that isPendingTask rejects, and
     * other task types, are ignored.
     */
    public void onEventMainThread(GuideTaskEvent.TaskStartEvent event) {
        if (!isPendingTask(event.getTask().getTaskType())) {
            return;
        }
        final IGuideTask task = event.getTask();
        if(event.getTask().getGuideId() == mGuide.getGuideId() &&
                (task.getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL || task.getTaskType() == IGuideTask.TaskType.MAP_DELETE)) {
            // The map name in the message comes from the guide's pending entry, not from
            // mPendingEntry, so tasks started elsewhere are described too.
            LocationMapEntry mapEntry = mGuide.getPendingMapEntry();

            // Removing the sticky event keeps it from being delivered again when the fragment
            // re-registers, which would open a second dialog.
            EventBus.getDefault().removeStickyEvent(event);
            String message, title, cancel;
            title = getString(R.string.dialog_wait_title);
            message = getString(R.string.dialog_wait_text);
            cancel = getString(R.string.dialog_cancel);
            switch (event.getTask().getTaskType()) {
                case MAP_DOWNLOAD_INSTALL:
                    title = getString(R.string.guide_download_download_maps);
                    message = getString(R.string.service_download_map, mapEntry.getName());
                    break;
                case MAP_DELETE:
                    title = getString(R.string.guide_download_delete_maps);
                    message = getString(R.string.dialog_delete_map, mapEntry.getName());
                    break;
            }

            IDialogManager dialogHelper = getDialogManager();
            // The dialog is built with a maximum of 100, which matches the progress values that
            // TaskProgressEvent passes to setProgress.
            mProgressDialog = dialogHelper.buildProgress(title,
                    message, 100, cancel);
            dialogHelper.show(mProgressDialog, "AbstractDownloadActivity_Progress");
        }
    }

    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        if (!isPendingTask(event.getTask().getTaskType())) {
            return;
        }
        final IGuideTask task = event.getTask();
        if(event.getTask().getGuideId() == mGuide.getGuideId() &&
                (task.getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL || task.getTaskType() == IGuideTask.TaskType.MAP_DELETE)) {

            // The pending count is decremented before the activity check, so it stays correct even
            // when the fragment is detached and returns early.
            decrementPendingTasks(event.getTask().getTaskType());


            if (getActivity() == null) {
                return;
            }

            EventBus.getDefault().removeStickyEvent(event);


            // The dialog is dismissed on every outcome. A failed task shows the error toast only
            // when it was not cancelled by the user.
            if (mProgressDialog != null) {
                getDialogManager().dismissDialog();
                mProgressDialog = null;
            }
            if (!event.getTask().isSuccess()) {
                if (!task.isCanceled()) {
                    showGenericErrorToast();
                }
                return;
            }
            if (task.getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL) {
                // mPendingEntry was set in onMapEntryClick and is cleared once the done message is
                // shown; a download this fragment did not start names the guide's pending entry.
                getDialogManager().showInfo(getString(R.string.service_download_map_done, (mPendingEntry != null ? mPendingEntry : mGuide.getPendingMapEntry()).getName()));
                mPendingEntry = null;
            }
            // A successful download or delete reloads the installed entries and then refreshes the
            // main section, which reads the new mMainEntry.
            updateExistingEntries();
            setMainDownloadSectionTexts();
        }
    }

    public void onEventMainThread(GuideTaskEvent.TaskProgressEvent event) {
        if (!isPendingTask(event.getTask().getTaskType())) {
            return;
        }
        final IGuideTask task = event.getTask();
        if(event.getTask().getGuideId() == mGuide.getGuideId() &&
                (task.getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL || task.getTaskType() == IGuideTask.TaskType.MAP_DELETE)) {
            // Progress events are sticky too. Each one is removed after its value is applied, and
            // without a dialog the value is dropped.
            EventBus.getDefault().removeStickyEvent(event);
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(task.getProgress());
            }
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_multiple_map_download;
    }
}
