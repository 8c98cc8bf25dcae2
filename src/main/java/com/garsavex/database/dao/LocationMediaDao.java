package com.garsavex.database.dao;

import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * DAO of the LocationMedia table of a guide database.
 */
public class LocationMediaDao extends BaseDaoImpl<LocationMedia, Void> {

    public LocationMediaDao(ConnectionSource connectionSource, Class<LocationMedia> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the first image (by position) of the chapter's location, or null
     */
    public LocationMedia getFirstImageMedia(ServerSideChapter chapter) throws SQLException {
        return queryBuilder().orderBy(LocationMedia.COLUMN_POSITION, true).where()
                .eq(LocationMedia.COLUMN_LOCATION_ID, chapter.getLocationId()).and()
                .eq(LocationMedia.COLUMN_GUIDE_ID, chapter.getGuideId()).and()
                .eq(LocationMedia.COLUMN_MEDIA_TYPE_ID, LocationMedia.MEDIA_TYPE_IMAGE)
                .queryForFirst();
    }

    /**
     * @return the media of a location, ordered by position
     */
    public List<LocationMedia> getMediaForLocation(int locationId, int guideId) throws SQLException {
        return queryBuilder().orderBy(LocationMedia.COLUMN_POSITION, true).where()
                .eq(LocationMedia.COLUMN_LOCATION_ID, locationId).and()
                .eq(LocationMedia.COLUMN_GUIDE_ID, guideId)
                .query();
    }

    /**
     * @return the media rows with these media ids
     */
    public List<LocationMedia> getMedia(Collection<Long> mediaIds) throws SQLException {
        if (mediaIds == null || mediaIds.isEmpty()) {
            return Collections.emptyList();
        }
        return queryBuilder().where().in(LocationMedia.COLUMN_MEDIA_ID, new ArrayList<Object>(mediaIds)).query();
    }
}
