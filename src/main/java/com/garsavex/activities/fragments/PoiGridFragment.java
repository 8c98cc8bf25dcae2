/*
 * Shows a grid of a chapter's places and can also work as a picker that returns the chosen
 * location ids to the calling activity. A SelectionHelper holds the selection mode, the
 * preselected ids and the current selection, and it is read from the saved state or from the
 * fragment arguments. In any selection mode the fragment marks each POI item from that helper,
 * adds a save action, hides the map action and warns before discarding changes. Child chapters are
 * post-processed so that an introduction, either found in the list or built from the parent's
 * texts, sits at the top.
 */
package com.garsavex.activities.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.MapActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscPoiItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PoiGridFragment extends FilteringSscGridFragment implements BaseRecyclerViewAdapter.OnItemSecondaryActionListener {

    private SelectionHelper<Integer> selectionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // selectionHelper has to be assigned by parseArguments before this point, otherwise the
        // mode check fails. In selection mode the up arrow becomes a close icon.
        if (selectionHelper.selectionMode != SelectionHelper.SELECTION_MODE_NONE) {
            getAdapter().setOnItemSecondaryActionListener(this);
            final ActionBar ab = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
            if(ab != null) {
                ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }
        }
    }

    @Override
    protected void parseArguments(Bundle bundle) {
        super.parseArguments(bundle);
        // The saved state holds the current selection; the arguments the initial one.
        selectionHelper = SelectionHelper.fromArguments(bundle != null && bundle.containsKey(SelectionHelper.KEY_SELECTION_HELPER) ? bundle : getArguments());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (selectionHelper.selectionMode != SelectionHelper.SELECTION_MODE_NONE) {
            inflater.inflate(R.menu.menu_action_save, menu);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        selectionHelper.saveState(outState);
    }

    @Override
    public void finish() {
        super.finish();
        if (selectionHelper.selectionMode != SelectionHelper.SELECTION_MODE_NONE) {
            Activities.transitionSlideDown(getActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                startActivity(newMapIntent());
                return true;
            case R.id.action_save:
                // Orientation stays locked while the question is open and is unlocked on dismiss,
                // whichever button was pressed. Only the positive answer saves and finishes.
                if (selectionHelper.shouldShowNoSelectionWarning()) {
                    ActivityHelper.lockOrientation(getActivity());
                    getDialogManager().showQuestion(null, selectionHelper.noSelectionWarning, getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
                            .setOnClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        finishWithResult();
                                    }
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ActivityHelper.unlockOrientation(getActivity());
                                }
                            });
                } else {
                    finishWithResult();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // if the discard warning has been shown, dont let the super act.
        return showUnsavedSelectionWarningIfNeeded() || super.onBackPressed();
    }

    @Override
    public boolean onNavigateUp() {
        return showUnsavedSelectionWarningIfNeeded();
    }

    private boolean showUnsavedSelectionWarningIfNeeded() {
        // The warning needs a non-empty selection that differs from the preselection. For example,
        // with preselected {5} a selection of {5, 7} warns, while clearing the selection to {}
        // leaves without asking.
        if (!selectionHelper.selected.isEmpty() && !selectionHelper.selected.equals(selectionHelper.preselected)) {
            ActivityHelper.lockOrientation(getActivity());
            getDialogManager().showQuestion(null, getString(R.string.dialog_confirm_discard_message), getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                finish();
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Hands the selection to the activity with RESULT_OK before finishing, so the caller receives
     * the location ids.
     */
    private void finishWithResult(){
            Intent result = new Intent();
            selectionHelper.addToIntent(result);
            getActivity().setResult(Activity.RESULT_OK, result);
            finish();
    }

    @Override
    protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {
        super.onPostProcessDisplayItems(displayItems);
        if(selectionHelper.selectionMode == SelectionHelper.SELECTION_MODE_NONE) return;

        // Only SscPoiItem entries take part in selection. An item's selected state is looked up by
        // the location id of its chapter.
        for (SscDisplayItem chapter : displayItems) {
            if(!(chapter instanceof SscPoiItem)) continue;
            SscPoiItem poi = (SscPoiItem) chapter;
            poi.setSelectionEnabled(true);
            poi.setSelected(selectionHelper.selected.contains(chapter.getChapter().getLocationId()),false);
            // Items are locked only in the conservative multiple mode, and only those that were
            // preselected.
            poi.setSelectionLocked(selectionHelper.selectionMode == SelectionHelper.SELECTION_MODE_CONSERVATIVE_MULTIPLE && selectionHelper.preselected.contains(chapter.getChapter().getLocationId()));
        }
    }

    @Override
    protected boolean showMapAction() {
        // The map action is hidden while children are still loading and in every selection mode.
        if(isChildChapterLoadingInProgress() || selectionHelper.selectionMode != SelectionHelper.SELECTION_MODE_NONE) return false;
        for(ServerSideChapter chapter : getChildChapters()) {
            // Latitude and longitude must both be non-zero. A chapter at latitude 0 and longitude
            // 10 does not count as having a position.
            if(chapter.getLatitude() != 0d && chapter.getLongitude() != 0d) return true;
        }
        return false;
    }

    @Override
    protected boolean showLimitedPlaceDetail() {
        return selectionHelper.selectionMode != SelectionHelper.SELECTION_MODE_NONE;
    }

    public int getSelectionMode() {
        return selectionHelper.selectionMode;
    }

    @Override
    protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> chapters) {
        super.onPostProcessChildChapters(parentChapter, chapters);
        try {
            // try to extract the introduction
            ServerSideChapter introductionChapter = extractIntroduction(parentChapter, chapters);
            if (introductionChapter != null) {
                // if POI introduction is created, place it 1st
                chapters.add(0, introductionChapter);
            }
        } catch (SQLException e) {
            // On a database error the list is left as it is, without an introduction.
            TwLog.e(getClass(), "Could not extract the introduction chapter for POI list!", e);
        }
    }

    private ServerSideChapter extractIntroduction(ServerSideChapter parentChapter, List<ServerSideChapter> chapters) throws SQLException {
        // show intro
        boolean showTeaser = getLazyLoadCount() <= 0 && showIntroduction();
        if (!showTeaser || parentChapter == null || chapters.isEmpty() || areFilteringOptionsSelected()) {
            return null;
        }

        // first check in local array
        for (Iterator<ServerSideChapter> iter = chapters.iterator(); iter.hasNext(); ) {
            ServerSideChapter chapter = iter.next();
            if (!chapter.isIntroductionChapter() && !chapter.isTripIntroductionChapter()) {
                continue;
            }
            iter.remove();
            return chapter;
        }

        // then no teaser for this parent element, just return
        Texts texts = parentChapter.getTexts(parentChapter.getLanguage());
        if (StringUtils.isEmptyString(texts.getTeaser()) && StringUtils.isEmptyString(texts.getDescription())) {
            return null;
        }

        // no intro already existing, create small artificial intro
        ServerSideChapter introduction = new ServerSideChapter();
        introduction.setGuideId(getParentChapter().getGuideId());
        introduction.setTripId(getParentChapter().getTripId());
        introduction.setLanguage(getParentChapter().getLanguage());
        introduction.setLocationId(getParentChapter().getLocationId());
        introduction.setChildViewId(ServerSideChapter.CORE_CHAPTER_INTRODUCTION);
        introduction.setItemType(ListItemType.EssentialsTextItem);

        return introduction;
    }

    public Intent newMapIntent() {
        final List<ServerSideChapter> childChapters = getChildChapters();
        final int count = childChapters.size();
        final ArrayList<Integer> chapters = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final ServerSideChapter chapter = childChapters.get(i);
            // Only POI children go into the location id list for the map. Other child chapters are
            // skipped.
            if (chapter.isPoi()) {
                chapters.add(chapter.getLocationId());
            }
        }

        final Intent mapIntent = new Intent(getApplicationContext(), MapActivity.class);
        mapIntent.putExtra("current_guide", getGuide());
        mapIntent.putExtra("server_side_chapter", getParentChapter());
        mapIntent.putExtra("location_ids", chapters);
        mapIntent.putExtra("is_virtual_chapter", isVirtualChapter());
        mapIntent.putExtra("key_place_filter_options", getPlaceFilterOptions());
        mapIntent.putExtra("KEY_PLACE_FILTER_OPTIONS_WHITELIST", getPlaceFilterOptionsWhitelist());
        return mapIntent;
    }

    /**
     * Hook that subclasses can override to turn off the introduction. Here it always allows it.
     */
    protected boolean showIntroduction() {
        return true;
    }

    @Override
    protected String onGetEmptyMessage() {
        return getString(R.string.results_empty_default_message);
    }

    @Override
    public void onSecondaryAction(int position) {
        SscPoiItem chapter = (SscPoiItem) getAdapter().getItem(position);
        int locationId = chapter.getChapter().getLocationId();
        // toggleSelection returns the new state of the tapped id. The other POI items are then
        // re-read from the helper's selected set so they match whatever state the toggle left in
        // it.
        boolean toggled = selectionHelper.toggleSelection(locationId);
        for(SscDisplayItem it : getAdapter().getDataSource()) {
            if(!(it instanceof SscPoiItem) || it.getChapter().getLocationId() == locationId) continue;
            ((SscPoiItem) it).setSelected(selectionHelper.selected.contains(it.getChapter().getLocationId()),false);
        }
        // The tapped item is updated with true as the second argument, while all the others get
        // false.
        chapter.setSelected(toggled,true);
        getAdapter().notifyDataSetChanged();
    }
}
