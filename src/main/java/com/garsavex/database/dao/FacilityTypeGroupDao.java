package com.garsavex.database.dao;

import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Language;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of the FacilityTypeGroup table of a guide's facilities database.
 */
public class FacilityTypeGroupDao extends BaseDaoImpl<FacilityTypeGroup, Void> {

    public FacilityTypeGroupDao(ConnectionSource connectionSource, Class<FacilityTypeGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the group in this language; a group with an empty name when the database has none
     * (for example for 0, "all or mixed groups")
     */
    public FacilityTypeGroup getGroupForId(int groupId, Language language) throws SQLException {
        FacilityTypeGroup group = queryBuilder().where()
                .eq(FacilityTypeGroup.COLUMN_FACILITY_GROUP_ID, groupId).and()
                .eq(FacilityTypeGroup.COLUMN_LANGUAGE, language)
                .queryForFirst();
        return group != null ? group : new FacilityTypeGroup(groupId, language, "");
    }
}
