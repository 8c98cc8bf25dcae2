package com.garsavex.database.dao;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * DAO of the guide table of a guide database.
 */
public class GuideDao extends BaseDaoImpl<Guide, Void> {

    public GuideDao(ConnectionSource connectionSource, Class<Guide> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the guide row of this guide, trip and language, or null
     */
    public Guide getGuide(int guideId, int tripId, Language language) throws SQLException {
        return queryBuilder().where()
                .eq(Guide.COLUMN_LOCATION_ID, guideId).and()
                .eq(Guide.COLUMN_TRIP_ID, tripId).and()
                .eq(Guide.FOREIGN_COLUMN_LANGUAGE, language)
                .queryForFirst();
    }

    /**
     * @return the installed map entries (core database) of the locations mapped to this guide
     */
    public List<LocationMapEntry> getGuideMapEntries(int guideId) throws SQLException {
        List<LocationMapGuideMapping> mappings = DBHelperFactory.getHelper(DatabaseType.CORE)
                .getLocationMapGuideMappingDao().queryBuilder()
                .where().eq(LocationMapGuideMapping.COLUMN_GUIDE_ID, guideId).query();
        if (mappings.isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> locationIds = new ArrayList<>(mappings.size());
        for (LocationMapGuideMapping mapping : mappings) {
            locationIds.add(mapping.getLocationId());
        }
        return DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryBuilder()
                .where().in(LocationMapEntry.COLUMN_LOCATION_ID, locationIds).query();
    }

    /**
     * Posted (sticky) when a guide's database was installed or updated.
     */
    public static class GuideUpdatedEvent {

        private final Guide mGuide;
        private final Date mUpdateTime;

        public GuideUpdatedEvent(Guide guide, Date updateTime) {
            mGuide = guide;
            mUpdateTime = updateTime;
        }

        public Guide getGuide() {
            return mGuide;
        }

        public Date getUpdateTime() {
            return mUpdateTime;
        }

        /**
         * @return whether the event is about this guide (same guide id and language)
         */
        public boolean isForGuide(Guide guide) {
            return guide != null && mGuide != null
                    && guide.getGuideId() == mGuide.getGuideId()
                    && guide.getLanguage() == mGuide.getLanguage();
        }
    }
}
