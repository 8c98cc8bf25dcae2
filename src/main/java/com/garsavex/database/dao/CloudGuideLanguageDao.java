package com.garsavex.database.dao;

import com.garsavex.models.CloudGuide;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries over the languages of the user's guides (CloudGuide rows of the core database).
 */
public class CloudGuideLanguageDao {

    private final CloudGuideDao mCloudGuideDao;

    public CloudGuideLanguageDao(CloudGuideDao cloudGuideDao) {
        mCloudGuideDao = cloudGuideDao;
    }

    /**
     * @return the ids of the guides with a downloaded phrasebook, each once
     */
    public List<Integer> getDistinctGuideIds() throws SQLException {
        QueryBuilder<CloudGuide, Integer> qb = mCloudGuideDao.queryBuilder();
        qb.distinct().selectColumns(CloudGuide.COLUMN_GUIDE_ID);
        qb.where().isNotNull(CloudGuide.COLUMN_LAST_DOWNLOADED_PHRASEBOOK);
        List<Integer> ids = new ArrayList<>();
        GenericRawResults<String[]> results = mCloudGuideDao.queryRaw(qb.prepareStatementString());
        try {
            for (String[] row : results) {
                ids.add(Integer.valueOf(row[0]));
            }
        } finally {
            try {
                results.close();
            } catch (IOException ignored) {
                // Nothing left to release.
            }
        }
        return ids;
    }
}
