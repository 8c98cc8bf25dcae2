package com.garsavex.database.dao;

import com.garsavex.helpers.LocationPath;
import com.garsavex.models.GuideLocationPath;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the LocationPath table of a guide database.
 */
public class LocationPathDao extends BaseDaoImpl<GuideLocationPath, Void> {

    public LocationPathDao(ConnectionSource connectionSource, Class<GuideLocationPath> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return whether the guide database has any paths for the guide (older databases have none)
     */
    public boolean hasRecords(int guideId) throws SQLException {
        return queryBuilder().where().eq(GuideLocationPath.COLUMN_GUIDE_ID, guideId).countOf() > 0;
    }

    private List<LocationPath> getPaths(int locationId, int guideId) throws SQLException {
        GuideLocationPath row = queryBuilder().where()
                .eq(GuideLocationPath.COLUMN_LOCATION_ID, locationId).and()
                .eq(GuideLocationPath.COLUMN_GUIDE_ID, guideId)
                .queryForFirst();
        return LocationPath.ofMultiple(row != null && row.getPath() != null ? row.getPath() : "");
    }

    /**
     * @return the first path of the location, or LocationPath.EMPTY
     */
    public LocationPath getFirstPath(int locationId, int guideId) throws SQLException {
        List<LocationPath> paths = getPaths(locationId, guideId);
        return paths.isEmpty() ? LocationPath.EMPTY : paths.get(0);
    }

    /**
     * @return the path of the location with the fewest ids (the first of equal ones), or
     * LocationPath.EMPTY
     */
    public LocationPath getShortestPath(int locationId, int guideId) throws SQLException {
        LocationPath shortest = null;
        for (LocationPath path : getPaths(locationId, guideId)) {
            if (shortest == null || path.locationIds.size() < shortest.locationIds.size()) {
                shortest = path;
            }
        }
        return shortest != null ? shortest : LocationPath.EMPTY;
    }
}
