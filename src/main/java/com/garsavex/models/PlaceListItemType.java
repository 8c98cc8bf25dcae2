package com.garsavex.models;

/**
 * Kinds of place list items; id is the typeId column of PlaceListItem.
 */
public enum PlaceListItemType {
    UNKNOWN(0),
    /**
     * Starts a day of a trip.
     */
    SEPARATOR(1),
    /**
     * A location of a guide (POI, city ...).
     */
    GARSAVEX_LOCATION(2),
    /**
     * A custom pin dropped by the user.
     */
    PIN(3);

    public final int id;

    PlaceListItemType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static PlaceListItemType fromId(int id) {
        for (PlaceListItemType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
