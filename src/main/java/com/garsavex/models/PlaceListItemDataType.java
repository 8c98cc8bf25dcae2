package com.garsavex.models;

/**
 * Kinds of values stored for a place list item; id is the typeId column of PlaceListItemData.
 */
public enum PlaceListItemDataType {
    UNKNOWN(0),
    GUIDE_ID(1),
    LOCATION_ID(2),
    LOCATION_TYPE_ID(3),
    NAME(4),
    LATITUDE(5),
    LONGITUDE(6),
    ADDRESS(7),
    NOTES(8),
    PIN_TYPE_ID(9),
    /**
     * On a day separator: the id of the mapping (PlaceListToPlaceListItem) of the day's home base.
     */
    HOME_BASE_ID(10),
    /**
     * On a day separator made automatically: the day number.
     */
    AUTO_GENERATED_DAY(11);

    public final int id;

    PlaceListItemDataType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static PlaceListItemDataType fromId(int id) {
        for (PlaceListItemDataType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
