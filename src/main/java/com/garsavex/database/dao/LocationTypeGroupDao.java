package com.garsavex.database.dao;

import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeGroup;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of the LocationTypeGroup table of a guide database.
 */
public class LocationTypeGroupDao extends BaseDaoImpl<LocationTypeGroup, Void> {

    public LocationTypeGroupDao(ConnectionSource connectionSource, Class<LocationTypeGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the group in this language; a group with an empty name when the database has none
     * (for example for 0, "all or mixed groups")
     */
    public LocationTypeGroup getTypeGroupForId(int groupId, Language language) throws SQLException {
        LocationTypeGroup group = queryBuilder().where()
                .eq(LocationTypeGroup.COLUMN_LOCATION_TYPE_GROUP_ID, groupId).and()
                .eq(LocationTypeGroup.COLUMN_LANGUAGE, language)
                .queryForFirst();
        return group != null ? group : new LocationTypeGroup(groupId, language, "");
    }
}
