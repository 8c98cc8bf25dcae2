package com.garsavex.models;

/**
 * The groups of location types; id is the locationTypeGroupId of the LocationType table.
 */
public enum LocationTypeGroupLabel {
    DESTINATIONS(1),
    ATTRACTIONS(2),
    ACCOMMODATIONS(3),
    GASTRONOMY(4),
    NIGHTLIFE(5),
    SHOPPING(6),
    OTHER(7);

    public final int id;

    LocationTypeGroupLabel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the group with this id, or null
     */
    public static LocationTypeGroupLabel fromId(int id) {
        for (LocationTypeGroupLabel label : values()) {
            if (label.id == id) {
                return label;
            }
        }
        return null;
    }
}
