package com.garsavex.models;

/**
 * A marked point on the map (for example a stop of a walk) with an icon, title and description.
 * iconName names a colour resource, for example "color_accent".
 */
public class MapWayPoint extends MapPoint {

    private static final long serialVersionUID = -1569311436829434294L;

    private String mIconName;
    private String mTitle;
    private String mDescription;

    public MapWayPoint() {
    }

    public MapWayPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public String getIconName() {
        return mIconName;
    }

    public void setIconName(String iconName) {
        mIconName = iconName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        MapWayPoint that = (MapWayPoint) o;
        if (mIconName != null ? !mIconName.equals(that.mIconName) : that.mIconName != null) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        return mDescription != null ? mDescription.equals(that.mDescription) : that.mDescription == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        return result;
    }
}
