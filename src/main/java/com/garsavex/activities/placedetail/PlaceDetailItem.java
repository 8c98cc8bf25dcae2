/*
 * Describes one page of the place-detail pager. It pairs the id of the shown place (an Integer
 * location or facility id, or a UUID place-list item id) with the fragment class that renders it.
 * The static factories build items, and the list helpers map inputs through the single-item
 * factories in input order. For locations and pins, the "B" fragment is chosen only on non-tablet
 * devices with the new_poi_detail_screen_enabled resource flag set. Facility items carry no
 * fragment class. Two items are equal when both the id and the fragment class match.
 */
package com.garsavex.activities.placedetail;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.placedetail.pin.PinDetailFragment;
import com.garsavex.activities.placedetail.pin.PinDetailFragmentB;
import com.garsavex.activities.placedetail.poi.PoiDetailFragment;
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB;
import com.garsavex.helpers.FormFactor;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Facility;
import com.garsavex.models.Location;
import com.garsavex.models.PlaceListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * T is bound to Serializable so the whole item can be put into a Bundle, as
 * PlaceDetailPagerAdapter does under "FRAGMENT_PLACE_DETAIL_ITEM".
 */
public class PlaceDetailItem<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = -467133989834743141L;
    private T mData;
    /**
     * PlaceDetailPagerAdapter creates the page from this class through newInstance; it is left
     * null by the Facility factory.
     */
    private Class<? extends AbstractFragment> mPageClass;

    // hidden
    private PlaceDetailItem() {}

    public T getData() {
        return mData;
    }

    public Class<? extends AbstractFragment> getPageClass() {
        return mPageClass;
    }

    public static PlaceDetailItem<Integer> newItem(Location location) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<Integer>();
        item.mData = location.getLocationId();

        // Examples: a phone with the flag true gets PoiDetailFragmentB, and a phone with the flag
        // false gets PoiDetailFragment. A tablet always gets PoiDetailFragment, and because of
        // short-circuiting the resource flag is not even read.
        item.mPageClass = (DeviceInfo.getFormFactor() != FormFactor.TABLET)
                && AppState.getInstance().getResources().getBoolean(R.bool.new_poi_detail_screen_enabled)
                ? PoiDetailFragmentB.class : PoiDetailFragment.class;

        return item;
    }

    /**
     * This applies the same fragment choice as the Location overload, but from a bare id;
     * newItemListFromLocationIds builds its items through it.
     */
    public static PlaceDetailItem<Integer> newItem(int locationId) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<Integer>();
        item.mData = locationId;

        item.mPageClass = (DeviceInfo.getFormFactor() != FormFactor.TABLET)
                && AppState.getInstance().getResources().getBoolean(R.bool.new_poi_detail_screen_enabled)
                ? PoiDetailFragmentB.class : PoiDetailFragment.class;

        return item;
    }

    public static PlaceDetailItem<Integer> newItem(Facility facility) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<Integer>();
        item.mData = facility.getId();
        // No page class is set, so a pager cannot instantiate a page for a facility item.
        item.mPageClass = null;
        return item;
    }

    public static PlaceDetailItem<UUID> newItem(PlaceListItem placeListItem) {
        PlaceDetailItem<UUID> item = new PlaceDetailItem<UUID>();

        // Only GARSAVEX_LOCATION and PIN produce an item; any other type returns null, so callers
        // must check.
        switch (placeListItem.getType()) {
            case GARSAVEX_LOCATION:
                item.mPageClass = (DeviceInfo.getFormFactor() != FormFactor.TABLET)
                        && AppState.getInstance().getResources().getBoolean(R.bool.new_poi_detail_screen_enabled)
                        ? PoiDetailFragmentB.class : PoiDetailFragment.class;
                break;
            case PIN:
                item.mPageClass = (DeviceInfo.getFormFactor() != FormFactor.TABLET)
                        && AppState.getInstance().getResources().getBoolean(R.bool.new_poi_detail_screen_enabled)
                        ? PinDetailFragmentB.class : PinDetailFragment.class;
                break;
            default:
                return null;
        }

        // The id is assigned only after the switch, because unsupported types have already
        // returned.
        item.mData = placeListItem.getPlaceListItemId();

        return item;
    }

    /**
     * This returns one item per id in the same order; each element is unboxed, so the list must
     * not contain null.
     */
    public static List<PlaceDetailItem> newItemListFromLocationIds(List<Integer> locationId) {
        List<PlaceDetailItem> items = new ArrayList<PlaceDetailItem>(locationId.size());
        for (Integer currentLocation : locationId) {
            items.add(newItem(currentLocation.intValue()));
        }
        return items;
    }

    /**
     * Each location goes through the Location overload, so the result has the same size and order
     * as the input.
     */
    public static List<PlaceDetailItem<?>> newItemListFromLocations(List<? extends Location> locations) {
        List<PlaceDetailItem<?>> items = new ArrayList<PlaceDetailItem<?>>(locations.size());
        for (Location currentLocation : locations) {
            items.add(newItem(currentLocation));
        }
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaceDetailItem)) {
            return false;
        }

        PlaceDetailItem item = (PlaceDetailItem) o;

        if (!mData.equals(item.mData)) {
            return false;
        }
        return mPageClass.equals(item.mPageClass);
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier combination of the same two fields used by equals keeps hashCode
        // consistent with it.
        int result = mData.hashCode();
        result = 31 * result + mPageClass.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "PlaceDetailItem{" +
                "mData=" + mData +
                ", mPageClass=" + mPageClass +
                '}';
    }
}
