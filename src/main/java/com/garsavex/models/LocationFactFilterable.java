package com.garsavex.models;

import android.content.res.Resources;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationFactFilterableDao;
import com.garsavex.helpers.filtering.PriceRangeFactFilterItem;
import com.garsavex.helpers.filtering.TextFactFilterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A fact type by which the locations of a location type can be filtered, in the guide database:
 * either a set of text values (filterValues, separated by "|") or a price range in euro cents
 * (minValue to maxValue).
 */
@DatabaseTable(tableName = LocationFactFilterable.TABLE_NAME, daoClass = LocationFactFilterableDao.class)
public class LocationFactFilterable implements Serializable {

    private static final long serialVersionUID = -1137462813071325413L;

    public static final String TABLE_NAME = "LocationFactFilterable";

    public static final String COLUMN_LOCATION_TYPE_ID = "locationTypeId";
    public static final String COLUMN_FACT_TYPE = "factType";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_POSITION = "position";

    public static final String VALUE_SEPARATOR = "|";

    @DatabaseField(columnName = COLUMN_LOCATION_TYPE_ID)
    private int locationTypeId;

    @DatabaseField(columnName = COLUMN_FACT_TYPE)
    private int factType;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField(columnName = COLUMN_POSITION)
    private int position;

    @DatabaseField
    private String title;

    @DatabaseField
    private boolean isPriceRange;

    @DatabaseField
    private String filterValues;

    @DatabaseField
    private long minValue;

    @DatabaseField
    private long maxValue;

    public int getLocationTypeId() {
        return locationTypeId;
    }

    /**
     * Same as getLocationTypeId().
     */
    public int getLocationType() {
        return locationTypeId;
    }

    public int getFactType() {
        return factType;
    }

    public Language getLanguage() {
        return language;
    }

    public boolean isPriceRange() {
        return isPriceRange;
    }

    public long getMinValue() {
        return minValue;
    }

    public long getMaxValue() {
        return maxValue;
    }

    /**
     * @return the text values to choose from; empty for a price range
     */
    public List<String> getFilterValues() {
        List<String> values = new ArrayList<>();
        if (isPriceRange || filterValues == null) {
            return values;
        }
        for (String value : filterValues.split("\\" + VALUE_SEPARATOR)) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * @return the section title; the fact type's name when the database gives none
     */
    public String getTitle(Resources resources) {
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return FactType.fromId(factType).name();
    }

    /**
     * @return one unselected TextFactFilterItem per text value, or one PriceRangeFactFilterItem
     * spanning the whole range
     */
    public Collection<Object> createFilterItems() {
        List<Object> items = new ArrayList<>();
        if (isPriceRange) {
            items.add(new PriceRangeFactFilterItem(factType, minValue, maxValue, minValue, maxValue));
        } else {
            for (String value : getFilterValues()) {
                items.add(new TextFactFilterItem(factType, value, value, false));
            }
        }
        return items;
    }
}
