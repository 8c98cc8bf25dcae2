package com.garsavex.map.provider;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import com.garsavex.R;
import com.garsavex.models.FacilityType;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.PlaceItemPinType;

/**
 * The pin art of a place kind on the map: a background shape (tinted with the background color)
 * and an icon on top (tinted with the icon color). CUSTOM_PIN_n is the pin of the custom pin type
 * with id n.
 */
public enum MapIcon {
	DEFAULT(R.drawable.map_pin_background, R.drawable.map_icon_poi, R.color.pin_default_poi),
	DESTINATION(R.drawable.map_pin_background, R.drawable.map_icon_destination, R.color.pin_default_poi),
	ACCOMMODATION(R.drawable.map_pin_background, R.drawable.map_icon_accommodation, R.color.pin_default_poi),
	GUIDED_TOUR(R.drawable.map_pin_background, R.drawable.map_icon_tour, R.color.pin_default_poi),
	FACILITY(R.drawable.map_pin_background, R.drawable.map_icon_facility, R.color.pin_default_facility),
	WAY_POINT(R.drawable.map_pin_background, R.drawable.map_icon_way_point, R.color.pin_default_way_point),
	CUSTOM_PIN_0(R.drawable.map_pin_background, R.drawable.map_icon_pin, R.color.pin_default_unsaved_custom_pin),
	CUSTOM_PIN_1(R.drawable.map_pin_background, R.drawable.map_icon_accommodation, R.color.pin_default_unsaved_custom_pin),
	CUSTOM_PIN_2(R.drawable.map_pin_background, R.drawable.map_icon_destination, R.color.pin_default_unsaved_custom_pin),
	CUSTOM_PIN_3(R.drawable.map_pin_background, R.drawable.map_icon_tour, R.color.pin_default_unsaved_custom_pin),
	CUSTOM_PIN_4(R.drawable.map_pin_background, R.drawable.map_icon_poi, R.color.pin_default_unsaved_custom_pin),
	CUSTOM_PIN_5(R.drawable.map_pin_background, R.drawable.map_icon_facility, R.color.pin_default_unsaved_address_pin),
	ELNEVIA_PIN(R.drawable.map_pin_background, R.drawable.map_icon_way_point, R.color.pin_default_unsaved_address_pin);

	@DrawableRes private final int mBackgroundShapeResId;
	@DrawableRes private final int mIconResId;
	@ColorRes private final int mDefaultIconColorResId;

	MapIcon(@DrawableRes int backgroundShapeResId, @DrawableRes int iconResId, @ColorRes int defaultIconColorResId) {
		mBackgroundShapeResId = backgroundShapeResId;
		mIconResId = iconResId;
		mDefaultIconColorResId = defaultIconColorResId;
	}

	public static MapIcon getForLocationType(LocationTypeLabel label) {
		if (label == null) {
			return DEFAULT;
		}
		if (label == LocationTypeLabel.CITY || label == LocationTypeLabel.COUNTRY || label == LocationTypeLabel.REGION
				|| label == LocationTypeLabel.SUBREGION || label == LocationTypeLabel.WORLD_REGION) {
			return DESTINATION;
		}
		if (label == LocationTypeLabel.GUIDED_TOUR) {
			return GUIDED_TOUR;
		}
		if (LocationTypeLabel.ACCOMMODATION_LOCATION_TYPES.contains(label)) {
			return ACCOMMODATION;
		}
		return DEFAULT;
	}

	/** All facility types share one pin; a missing type gets it too. */
	public static MapIcon getForFacilityType(FacilityType facilityType) {
		return FACILITY;
	}

	public static MapIcon getForCustomPin(PlaceItemPinType pinType) {
		if (pinType == null) {
			return CUSTOM_PIN_0;
		}
		switch (pinType.getId()) {
			case 1: return CUSTOM_PIN_1;
			case 2: return CUSTOM_PIN_2;
			case 3: return CUSTOM_PIN_3;
			case 4: return CUSTOM_PIN_4;
			case 5: return CUSTOM_PIN_5;
			default: return CUSTOM_PIN_0;
		}
	}

	@ColorRes
	public static int getBackgroundColorResId(boolean highlighted) {
		return highlighted ? R.color.map_pin_background_highlighted : R.color.map_pin_background;
	}

	@DrawableRes
	public int getBackgroundShapeResId() {
		return mBackgroundShapeResId;
	}

	@DrawableRes
	public int getIconResId() {
		return mIconResId;
	}

	@ColorRes
	public int getDefaultIconColorResId(boolean highlighted) {
		return highlighted ? R.color.map_pin_icon_highlighted : mDefaultIconColorResId;
	}
}
