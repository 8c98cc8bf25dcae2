package com.garsavex.database.dao;

import com.garsavex.models.LocationMapEntry;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the installed offline maps (LocationMapEntry table of the core database).
 */
public class LocationMapEntryDao extends BaseDaoImpl<LocationMapEntry, Integer> {

    public LocationMapEntryDao(ConnectionSource connectionSource, Class<LocationMapEntry> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Stores the entry; an installed entry of the same location is replaced.
     */
    @Override
    public int create(LocationMapEntry entry) throws SQLException {
        return idExists(entry.getLocationId()) ? update(entry) : super.create(entry);
    }

    /**
     * @return the installed entries of the location
     */
    public List<LocationMapEntry> getDownloaded(int locationId) throws SQLException {
        return queryBuilder().where()
                .eq(LocationMapEntry.COLUMN_LOCATION_ID, locationId).and()
                .gt(LocationMapEntry.COLUMN_LAST_UPDATED, 0)
                .query();
    }

    /**
     * Forgets every installed map.
     */
    public int deleteAll() throws SQLException {
        return deleteBuilder().delete();
    }
}
