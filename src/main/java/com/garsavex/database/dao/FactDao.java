package com.garsavex.database.dao;

import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the Fact table of a guide database.
 */
public class FactDao extends BaseDaoImpl<Fact, Void> {

    public FactDao(ConnectionSource connectionSource, Class<Fact> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the first fact (by position) of this type for the location, or null
     */
    public Fact findFact(Location location, Language language, FactType type) throws SQLException {
        return queryBuilder().orderBy(Fact.COLUMN_POSITION, true).where()
                .eq(Fact.COLUMN_LOCATION_ID, location.getLocationId()).and()
                .eq(Fact.COLUMN_GUIDE_ID, location.getGuideId()).and()
                .eq(Fact.COLUMN_LANGUAGE, language).and()
                .eq(Fact.COLUMN_TYPE_ID, type.id)
                .queryForFirst();
    }

    public boolean factExists(int locationId, int guideId, Language language, int typeId) throws SQLException {
        return queryBuilder().where()
                .eq(Fact.COLUMN_LOCATION_ID, locationId).and()
                .eq(Fact.COLUMN_GUIDE_ID, guideId).and()
                .eq(Fact.COLUMN_LANGUAGE, language).and()
                .eq(Fact.COLUMN_TYPE_ID, typeId)
                .countOf() > 0;
    }

    /**
     * @return all facts of the location in this language, ordered by type and position
     */
    public List<Fact> getFacts(int locationId, int guideId, Language language) throws SQLException {
        return queryBuilder().orderBy(Fact.COLUMN_TYPE_ID, true).orderBy(Fact.COLUMN_POSITION, true).where()
                .eq(Fact.COLUMN_LOCATION_ID, locationId).and()
                .eq(Fact.COLUMN_GUIDE_ID, guideId).and()
                .eq(Fact.COLUMN_LANGUAGE, language)
                .query();
    }

    /**
     * @return the facts of these locations in this language
     */
    public List<Fact> getFactsForLocations(List<Integer> locationIds, int guideId, Language language) throws SQLException {
        return queryBuilder().orderBy(Fact.COLUMN_TYPE_ID, true).orderBy(Fact.COLUMN_POSITION, true).where()
                .in(Fact.COLUMN_LOCATION_ID, locationIds).and()
                .eq(Fact.COLUMN_GUIDE_ID, guideId).and()
                .eq(Fact.COLUMN_LANGUAGE, language)
                .query();
    }
}
