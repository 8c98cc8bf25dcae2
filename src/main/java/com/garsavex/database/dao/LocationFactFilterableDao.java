package com.garsavex.database.dao;

import com.garsavex.models.Language;
import com.garsavex.models.LocationFactFilterable;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the LocationFactFilterable table of a guide database.
 */
public class LocationFactFilterableDao extends BaseDaoImpl<LocationFactFilterable, Void> {

    public LocationFactFilterableDao(ConnectionSource connectionSource, Class<LocationFactFilterable> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return all filterable facts in this language, ordered by position
     */
    public List<LocationFactFilterable> get(Language language) throws SQLException {
        return queryBuilder().orderBy(LocationFactFilterable.COLUMN_POSITION, true).where()
                .eq(LocationFactFilterable.COLUMN_LANGUAGE, language)
                .query();
    }
}
