package com.garsavex.database.dao;

import com.garsavex.models.Language;
import com.garsavex.models.Texts;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of the Texts table of a guide database.
 */
public class TextsDao extends BaseDaoImpl<Texts, Void> {

    public TextsDao(ConnectionSource connectionSource, Class<Texts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the texts of the location in this language, or null
     */
    public Texts getTexts(int locationId, int guideId, int tripId, Language language) throws SQLException {
        return queryBuilder().where()
                .eq(Texts.COLUMN_LOCATION_ID, locationId).and()
                .eq(Texts.COLUMN_GUIDE_ID, guideId).and()
                .eq(Texts.COLUMN_TRIP_ID, tripId).and()
                .eq(Texts.COLUMN_LANGUAGE, language)
                .queryForFirst();
    }

    /**
     * @return the name of the location in this language, or null
     */
    public String getName(Integer locationId, int guideId, int tripId, Language language) throws SQLException {
        if (locationId == null) {
            return null;
        }
        Texts texts = getTexts(locationId, guideId, tripId, language);
        return texts != null ? texts.getName() : null;
    }
}
