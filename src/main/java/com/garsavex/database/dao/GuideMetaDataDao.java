package com.garsavex.database.dao;

import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the GuideMetaData table of a guide database.
 */
public class GuideMetaDataDao extends BaseDaoImpl<GuideMetaData, Void> {

    public GuideMetaDataDao(ConnectionSource connectionSource, Class<GuideMetaData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the row of this guide, language and (case-sensitive) key, or null
     */
    public GuideMetaData getForGuideLanguageAndKey(int guideId, Language language, String key) throws SQLException {
        return queryBuilder().where()
                .eq(GuideMetaData.COLUMN_GUIDE_ID, guideId).and()
                .eq(GuideMetaData.COLUMN_LANGUAGE, language).and()
                .eq(GuideMetaData.COLUMN_KEY, key)
                .queryForFirst();
    }

    public List<GuideMetaData> getForGuideAndLanguage(int guideId, Language language) throws SQLException {
        return queryBuilder().where()
                .eq(GuideMetaData.COLUMN_GUIDE_ID, guideId).and()
                .eq(GuideMetaData.COLUMN_LANGUAGE, language)
                .query();
    }

    /**
     * Sets the value of the key, adding the row if there is none.
     */
    public void update(int guideId, Language language, String key, String value) throws SQLException {
        UpdateBuilder<GuideMetaData, Void> builder = updateBuilder();
        builder.updateColumnValue(GuideMetaData.COLUMN_VALUE, value);
        builder.where()
                .eq(GuideMetaData.COLUMN_GUIDE_ID, guideId).and()
                .eq(GuideMetaData.COLUMN_LANGUAGE, language).and()
                .eq(GuideMetaData.COLUMN_KEY, key);
        if (builder.update() == 0) {
            GuideMetaData metaData = new GuideMetaData();
            metaData.setGuideId(guideId);
            metaData.setLanguage(language);
            metaData.setKey(key);
            metaData.setValue(value);
            create(metaData);
        }
    }
}
