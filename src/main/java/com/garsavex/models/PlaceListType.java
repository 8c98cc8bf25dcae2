package com.garsavex.models;

/**
 * Kind of a place list (trip); id is the typeId column of PlaceList.
 */
public enum PlaceListType {
    STANDARD_LIST(1),
    MY_PINS_LIST(2);

    public final int id;

    PlaceListType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the type with this id; STANDARD_LIST for unknown ids
     */
    public static PlaceListType fromId(int id) {
        for (PlaceListType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return STANDARD_LIST;
    }
}
