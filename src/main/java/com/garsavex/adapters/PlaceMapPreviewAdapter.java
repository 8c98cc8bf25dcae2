package com.garsavex.adapters;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;

import java.sql.SQLException;

/**
 * The place preview at the bottom of the map: title, subtitle and details of the tapped place, a
 * colour bar in the place's colour, the selection state (when the map picks places) and the row of
 * routing transport types. A POI preview remembers its location.
 */
public class PlaceMapPreviewAdapter {

    private final Guide mGuide;
    private final ViewGroup mContainer;
    private final boolean mSelectionEnabled;

    private final View mColorBar;
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final TextView mDetails;
    private final View mActionIndicator;
    private final ImageView mSelectButton;
    private final View mTransportTypeContainer;

    private GuideLocation mCurrentLocation;
    private boolean mSelected;
    private boolean mSelectionModifiable = true;
    private boolean mShowingTransportTypes;

    public PlaceMapPreviewAdapter(Guide guide, ViewGroup container, boolean selectionEnabled) {
        mGuide = guide;
        mContainer = container;
        mSelectionEnabled = selectionEnabled;
        mColorBar = container.findViewById(R.id.MapLocationPreview_ColorBar);
        mTitle = (TextView) container.findViewById(R.id.MapLocationPreview_Title);
        mSubtitle = (TextView) container.findViewById(R.id.MapLocationPreview_Subtitle);
        mDetails = (TextView) container.findViewById(R.id.MapLocationPreview_Details);
        mActionIndicator = container.findViewById(R.id.MapLocationPreview_ActionIndicator);
        mSelectButton = (ImageView) container.findViewById(R.id.Fab_Select);
        mTransportTypeContainer = container.findViewById(R.id.Routing_TransportTypeContainer);
        if (mSelectButton != null) {
            mSelectButton.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
        }
        if (mTransportTypeContainer != null) {
            mTransportTypeContainer.setVisibility(View.GONE);
        }
        mContainer.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return mContainer.getVisibility() == View.VISIBLE;
    }

    /** The POI shown, or null while a general preview (pin, facility, address...) is shown. */
    public GuideLocation getCurrentLocation() {
        return mCurrentLocation;
    }

    /** Shows the guide's POI with the location id (name and category) in the colour. */
    public void showPreview(int locationId, int color) throws SQLException {
        final GuideLocation location = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
                .getGuideLocationDao().getGuideLocationWithId(mGuide, locationId);
        if (location == null) {
            throw new SQLException("No location " + locationId + " in guide " + mGuide.getGuideId());
        }
        bind(location.getName(), location.getCategorySubName(), "", color, true);
        mCurrentLocation = location;
    }

    /**
     * Shows a place that is no guide POI. With actionable the preview shows that a tap does
     * something (e.g. save the pin).
     */
    public void showGeneralPreview(String title, String subtitle, String details, int color, boolean actionable) {
        bind(title, subtitle, details, color, actionable);
        mCurrentLocation = null;
    }

    /** Replaces the texts and colour of the preview shown. */
    public void updateText(int color, String title, String subtitle, String details) {
        setText(mTitle, title);
        setText(mSubtitle, subtitle);
        setText(mDetails, details);
        if (mColorBar != null) {
            mColorBar.setBackgroundColor(color);
        }
    }

    private void bind(String title, String subtitle, String details, int color, boolean actionable) {
        updateText(color, title, subtitle, details);
        if (mActionIndicator != null) {
            mActionIndicator.setVisibility(actionable ? View.VISIBLE : View.GONE);
        }
        updateSelectButton();
        mContainer.setVisibility(View.VISIBLE);
    }

    private static void setText(TextView view, String text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void hidePreview() {
        mContainer.setVisibility(View.GONE);
        mCurrentLocation = null;
        hideRoutingTransportTypes();
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        updateSelectButton();
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelectionModifiable(boolean modifiable) {
        mSelectionModifiable = modifiable;
        updateSelectButton();
    }

    /** Flips the selection, unless it may not be changed. */
    public void toggleSelection() {
        if (mSelectionModifiable) {
            setSelected(!mSelected);
        }
    }

    private void updateSelectButton() {
        if (mSelectButton == null || !mSelectionEnabled) {
            return;
        }
        mSelectButton.setImageResource(mSelected ? R.drawable.ic_check_white_24dp : R.drawable.ic_add_white_24dp);
        mSelectButton.setEnabled(mSelectionModifiable);
        mSelectButton.setAlpha(mSelectionModifiable ? 1f : 0.5f);
        mSelectButton.setColorFilter(ContextCompat.getColor(mContainer.getContext(),
                mSelected ? R.color.color_accent : R.color.medium_grey));
    }

    public void showRoutingTransportTypes() {
        mShowingTransportTypes = true;
        if (mTransportTypeContainer != null) {
            mTransportTypeContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideRoutingTransportTypes() {
        mShowingTransportTypes = false;
        if (mTransportTypeContainer != null) {
            mTransportTypeContainer.setVisibility(View.GONE);
        }
    }

    public boolean isShowingTransportTypes() {
        return mShowingTransportTypes;
    }
}
