package com.garsavex.activities.tripplanner;

/**
 * One entry of an "add to list" chooser: the list's name and colour and whether the item is in it.
 */
public class PlaceListLinearEntryModel {

    private final String mName;

    private final int mColor;

    private final boolean mChecked;

    public PlaceListLinearEntryModel(String name, int color, boolean checked) {
        mName = name;
        mColor = color;
        mChecked = checked;
    }

    public String getName() {
        return mName;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isChecked() {
        return mChecked;
    }
}
