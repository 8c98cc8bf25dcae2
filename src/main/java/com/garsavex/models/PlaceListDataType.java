package com.garsavex.models;

/**
 * Kinds of values stored for a place list; id is the typeId column of PlaceListData.
 */
public enum PlaceListDataType {
    UNKNOWN(0),
    /**
     * Start date of the trip, in epoch seconds.
     */
    TRIP_START_DATE(1);

    public final int id;

    PlaceListDataType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static PlaceListDataType fromId(int id) {
        for (PlaceListDataType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
