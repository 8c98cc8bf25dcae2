package com.garsavex.activities.fragments;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.AvailableMapsRequest;
import com.garsavex.network.api.AvailableMapsResponse;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Base of the fragments of the download screen (AbstractDownloadActivity): the guide (argument
 * "RedesignAbstractDownloadFragment_Guide"), its map entries, and map downloads and deletions
 * started through the DownloadManagerService. The task events (GuideTaskEvent) of the tasks this
 * fragment started reach the subclass's onEventMainThread methods; {@link #isPendingTask} tells
 * them apart from others' tasks.
 */
public abstract class AbstractDownloadFragment extends AbstractFragment {
    private static final String KEY_GUIDE = "RedesignAbstractDownloadFragment_Guide";
    private static final String MAP_MANAGE_DIALOG_TAG = "AbstractDownloadActivity_MapManageDialog";

    protected Guide mGuide;
    protected List<LocationMapEntry> mExistingMapEntries = new ArrayList<>();
    /** The map entries of the guide that the server offers. */
    protected List<LocationMapEntry> mAvailableMapEntries = new ArrayList<>();

    private final Map<IGuideTask.TaskType, Integer> mPendingTasks = new EnumMap<>(IGuideTask.TaskType.class);

    /** Reloads {@link #mExistingMapEntries} and what is shown of them. */
    protected abstract void updateExistingEntries();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mGuide = (Guide) getArguments().getSerializable(KEY_GUIDE);
        super.onCreate(savedInstanceState);
        loadAvailableMapEntries();
    }

    /** Asks the server for the guide's maps, then shows them with the downloaded ones. */
    private void loadAvailableMapEntries() {
        getNetworkManager().executeAsync(new AvailableMapsRequest(getApplicationContext(), getLanguage(), mGuide.getGuideId()),
                new ConnectionListener<AvailableMapsResponse>() {
                    @Override
                    public void onStart(Request<AvailableMapsResponse> request) {
                    }

                    @Override
                    public void onCancel(Request<AvailableMapsResponse> request) {
                    }

                    @Override
                    public void onFinish(Request<AvailableMapsResponse> request, final AvailableMapsResponse response) {
                        // getEntries() hands the list over once.
                        final List<LocationMapEntry> entries = response != null && response.isHttpStatusOk() ? response.getEntries() : null;
                        if (entries == null) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                mAvailableMapEntries = new ArrayList<>(entries);
                                updateExistingEntries();
                            }
                        });
                    }

                    @Override
                    public void onError(Request<AvailableMapsResponse> request, Exception exception) {
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** Downloads and installs the map of the entry. */
    public void downloadMapEntry(LocationMapEntry mapEntry) {
        startMapTask(mapEntry, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
    }

    /** Deletes the map of the entry. */
    public void deleteMapEntry(LocationMapEntry mapEntry) {
        startMapTask(mapEntry, IGuideTask.TaskType.MAP_DELETE);
    }

    /**
     * Asks what to do with a downloaded map: update it or delete it. The host activity answers
     * the dialog (by its tag) for the guide's pending map entry.
     */
    protected void showMapManageDialog(LocationMapEntry mapEntry) {
        mGuide.setPendingMapEntry(mapEntry);
        getDialogManager().show(getDialogManager().buildQuestion(
                mapEntry.getName(),
                null,
                getString(R.string.data_mgmt_download_btn_update),
                getString(R.string.guide_download_delete_maps),
                getString(R.string.dialog_cancel)), MAP_MANAGE_DIALOG_TAG);
    }

    /** True while a task of this type that this fragment started has not finished. */
    protected boolean isPendingTask(IGuideTask.TaskType taskType) {
        Integer count = mPendingTasks.get(taskType);
        return count != null && count > 0;
    }

    protected void decrementPendingTasks(IGuideTask.TaskType taskType) {
        Integer count = mPendingTasks.get(taskType);
        if (count != null && count > 0) {
            mPendingTasks.put(taskType, count - 1);
        }
    }

    private void startMapTask(LocationMapEntry mapEntry, IGuideTask.TaskType taskType) {
        if (getActivity() == null) {
            return;
        }

        mGuide.setPendingMapEntry(mapEntry);
        Integer count = mPendingTasks.get(taskType);
        mPendingTasks.put(taskType, count == null ? 1 : count + 1);
        getActivity().startService(DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, taskType));
    }
}
