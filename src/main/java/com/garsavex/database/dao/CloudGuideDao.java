package com.garsavex.database.dao;

import com.garsavex.models.CloudGuide;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the user's guide list (CloudGuide table of the core database).
 */
public class CloudGuideDao extends BaseDaoImpl<CloudGuide, Integer> {

    public CloudGuideDao(ConnectionSource connectionSource, Class<CloudGuide> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the row of the guide for the user, or null
     */
    public CloudGuide getForGuideAndUser(int guideId, long linkedUserId) throws SQLException {
        return queryBuilder().where()
                .eq(CloudGuide.COLUMN_GUIDE_ID, guideId).and()
                .eq(CloudGuide.COLUMN_LINKED_USER_ID, linkedUserId)
                .queryForFirst();
    }

    /**
     * @return all rows of the user
     */
    public List<CloudGuide> getAllForUser(long linkedUserId) throws SQLException {
        return queryBuilder().where().eq(CloudGuide.COLUMN_LINKED_USER_ID, linkedUserId).query();
    }
}
