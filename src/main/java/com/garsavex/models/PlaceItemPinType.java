package com.garsavex.models;

/**
 * Icon kind of a custom pin; id is the value of the PIN_TYPE_ID item data.
 */
public enum PlaceItemPinType {
    DEFAULT(0),
    HOUSE(1),
    STAR(2),
    HEART(3),
    FOOD(4),
    SHOPPING(5);

    public final int id;

    PlaceItemPinType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the pin type with this id; DEFAULT for unknown ids
     */
    public static PlaceItemPinType getById(int id) {
        for (PlaceItemPinType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return DEFAULT;
    }
}
