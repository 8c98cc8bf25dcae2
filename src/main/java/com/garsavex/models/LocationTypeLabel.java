package com.garsavex.models;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The location types (category sub ids) the app itself tells apart; id is the locationTypeId of
 * the LocationType table and the categorySubId of a location.
 */
public enum LocationTypeLabel {
    UNKNOWN(0, LocationTypeGroupLabel.OTHER),
    WORLD_REGION(1, LocationTypeGroupLabel.DESTINATIONS),
    COUNTRY(2, LocationTypeGroupLabel.DESTINATIONS),
    REGION(3, LocationTypeGroupLabel.DESTINATIONS),
    SUBREGION(4, LocationTypeGroupLabel.DESTINATIONS),
    CITY(5, LocationTypeGroupLabel.DESTINATIONS),
    NEIGHBORHOOD(6, LocationTypeGroupLabel.DESTINATIONS),
    SIGHT(10, LocationTypeGroupLabel.ATTRACTIONS),
    MUSEUM(11, LocationTypeGroupLabel.ATTRACTIONS),
    PARK(12, LocationTypeGroupLabel.ATTRACTIONS),
    GUIDED_TOUR(13, LocationTypeGroupLabel.ATTRACTIONS),
    HOTEL(20, LocationTypeGroupLabel.ACCOMMODATIONS),
    HOSTEL(21, LocationTypeGroupLabel.ACCOMMODATIONS),
    APARTMENT(22, LocationTypeGroupLabel.ACCOMMODATIONS),
    CAMPING(23, LocationTypeGroupLabel.ACCOMMODATIONS),
    RESTAURANT(30, LocationTypeGroupLabel.GASTRONOMY),
    CAFE(31, LocationTypeGroupLabel.GASTRONOMY),
    BAR(40, LocationTypeGroupLabel.NIGHTLIFE),
    CLUB(41, LocationTypeGroupLabel.NIGHTLIFE),
    SHOP(50, LocationTypeGroupLabel.SHOPPING),
    MARKET(51, LocationTypeGroupLabel.SHOPPING);

    /**
     * The types of places to stay.
     */
    public static final Set<LocationTypeLabel> ACCOMMODATION_LOCATION_TYPES =
            Collections.unmodifiableSet(EnumSet.of(HOTEL, HOSTEL, APARTMENT, CAMPING));

    private static final Set<LocationTypeLabel> AREAS =
            Collections.unmodifiableSet(EnumSet.of(WORLD_REGION, COUNTRY, REGION, SUBREGION, CITY, NEIGHBORHOOD));

    public final int id;
    public final LocationTypeGroupLabel group;

    LocationTypeLabel(int id, LocationTypeGroupLabel group) {
        this.id = id;
        this.group = group;
    }

    public int getId() {
        return id;
    }

    /**
     * @return whether the type is an area (world region to neighbourhood) rather than a place
     */
    public boolean isArea() {
        return AREAS.contains(this);
    }

    /**
     * @return the label with this id; UNKNOWN for null and unknown ids
     */
    public static LocationTypeLabel fromId(Integer id) {
        if (id == null) {
            return UNKNOWN;
        }
        for (LocationTypeLabel label : values()) {
            if (label.id == id) {
                return label;
            }
        }
        return UNKNOWN;
    }
}
