package com.garsavex.models;

/**
 * Kinds of facts stored for a location; id is the typeId column of the Fact table.
 */
public enum FactType {
    UNKNOWN(0),
    ADDRESS(1),
    PHONE(2),
    EMAIL(3),
    WEBSITE(4),
    OPENING_HOURS(5),
    RATES(6),
    PRICE_LEVEL(7),
    CLASSIFICATION(8),
    KEYWORDS(9),
    EXTERNAL_LINK(10),
    READ_MORE_URL(11),
    EXT_IMAGE_URL(12),
    LOCATION_IMAGE_OVERLAY_ICON(13),
    POI_IMAGE_OVERLAY(14),
    MASTERCARD_ACCEPTED(15),
    DISCOUNT_PERCENT(16),
    EXPIRATION_DATE(17),
    TOUR_PRICE_SORT_EUROCENTS(18),
    ACCOMMODATION_FROM_PRICE_EUROCENTS(19),
    VIRTUAL_CHAPTER_LOCATION_TYPE_IDS(20),
    MAP_TRACK(21),
    MAP_WAY_POINT(22);

    public final int id;

    FactType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the type with this id, or UNKNOWN
     */
    public static FactType fromId(int id) {
        for (FactType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
