package com.garsavex.database.dao;

import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Language;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of the FacilityType table of a guide's facilities database.
 */
public class FacilityTypeDao extends BaseDaoImpl<FacilityType, Void> {

    public FacilityTypeDao(ConnectionSource connectionSource, Class<FacilityType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return one row (of any language) per type id
     */
    public List<FacilityType> getTypesForTypeIds(List<Integer> typeIds) throws SQLException {
        if (typeIds == null || typeIds.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Integer, FacilityType> byId = new LinkedHashMap<>();
        for (FacilityType type : queryBuilder().where().in(FacilityType.COLUMN_FACILITY_TYPE_ID, typeIds).query()) {
            if (!byId.containsKey(type.getTypeId())) {
                byId.put(type.getTypeId(), type);
            }
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * @param group a facility group id, or 0 for all groups
     * @return the types (in this language, by name) that have at least one facility
     */
    public List<FacilityType> getNonEmptyTypesForGuideAndGroup(int guideId, int group, Language language) throws SQLException {
        Dao<Facility, Integer> facilityDao = DaoManager.createDao(getConnectionSource(), Facility.class);
        QueryBuilder<Facility, Integer> usedTypes = facilityDao.queryBuilder();
        usedTypes.selectColumns(Facility.COLUMN_FACILITY_TYPE_ID);

        QueryBuilder<FacilityType, Void> qb = queryBuilder();
        qb.orderBy(FacilityType.COLUMN_NAME, true);
        Where<FacilityType, Void> where = qb.where();
        where.eq(FacilityType.COLUMN_LANGUAGE, language).and().in(FacilityType.COLUMN_FACILITY_TYPE_ID, usedTypes);
        if (group != 0) {
            where.and().eq(FacilityType.COLUMN_FACILITY_GROUP_ID, group);
        }
        return qb.query();
    }
}
