package com.garsavex.database.dao;

import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.Language;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of the CategoryLocationMapping table of a guide database.
 */
public class CategoryLocationMappingDao extends BaseDaoImpl<CategoryLocationMapping, Void> {

    public CategoryLocationMappingDao(ConnectionSource connectionSource, Class<CategoryLocationMapping> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return whether the location is mapped into any category of the guide; false for a null id
     */
    public Boolean locationMappingExists(Integer locationId, int guideId, int tripId, Language language) throws SQLException {
        if (locationId == null) {
            return false;
        }
        return queryBuilder().where()
                .eq(CategoryLocationMapping.COLUMN_LOCATION_ID, locationId).and()
                .eq(CategoryLocationMapping.COLUMN_GUIDE_ID, guideId).and()
                .eq(CategoryLocationMapping.COLUMN_TRIP_ID, tripId).and()
                .eq(CategoryLocationMapping.COLUMN_LANGUAGE, language)
                .countOf() > 0;
    }
}
