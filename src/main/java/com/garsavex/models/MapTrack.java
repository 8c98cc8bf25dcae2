package com.garsavex.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map (for example the route of a walk) in one colour (ARGB).
 */
public class MapTrack implements Serializable {

    private static final long serialVersionUID = 2383451208939016735L;

    private List<MapPoint> mPoints = new ArrayList<>();
    private int mTrackColor;
    private String mTitle;

    public List<MapPoint> getPoints() {
        return mPoints;
    }

    public void setPoints(List<MapPoint> points) {
        mPoints = points != null ? points : new ArrayList<MapPoint>();
    }

    public int getTrackColor() {
        return mTrackColor;
    }

    public void setTrackColor(int trackColor) {
        mTrackColor = trackColor;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String toString() {
        return "MapTrack{" + "points=" + mPoints.size() + ", color=" + Integer.toHexString(mTrackColor) + ", title='" + mTitle + '\'' + '}';
    }
}
