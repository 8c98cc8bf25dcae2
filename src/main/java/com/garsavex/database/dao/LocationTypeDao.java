package com.garsavex.database.dao;

import android.text.TextUtils;

import com.garsavex.models.GuideLocation;
import com.garsavex.models.GuideLocationPath;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * DAO of the LocationType table of a guide database.
 */
public class LocationTypeDao extends BaseDaoImpl<LocationType, Void> {

    public LocationTypeDao(ConnectionSource connectionSource, Class<LocationType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the type with this id in this language, or null (also for a null id)
     */
    public LocationType getTypeForTypeId(Integer typeId, Language language) throws SQLException {
        if (typeId == null) {
            return null;
        }
        return queryBuilder().where()
                .eq(LocationType.COLUMN_LOCATION_TYPE_ID, typeId).and()
                .eq(LocationType.COLUMN_LANGUAGE, language)
                .queryForFirst();
    }

    public List<LocationType> getTypesForTypeIds(List<Integer> typeIds, Language language) throws SQLException {
        if (typeIds == null || typeIds.isEmpty()) {
            return Collections.emptyList();
        }
        return queryBuilder().where()
                .in(LocationType.COLUMN_LOCATION_TYPE_ID, typeIds).and()
                .eq(LocationType.COLUMN_LANGUAGE, language)
                .query();
    }

    public List<LocationType> getTypesInPathForFiltering(String path, boolean descendPath, int guideId, Language language) throws SQLException {
        return getTypesInPathForFiltering(path, descendPath, 0, guideId, language);
    }

    /**
     * @param path        the path ("/1/2/") below which the locations lie; empty for the whole guide
     * @param descendPath true for all locations below the path, false for its direct children only
     * @param typeGroup   a location type group id, or 0 for all groups
     * @return the types (ordered by name) of the guide's locations below the path
     */
    public List<LocationType> getTypesInPathForFiltering(String path, boolean descendPath, int typeGroup, int guideId, Language language) throws SQLException {
        ConnectionSource cs = getConnectionSource();
        Dao<GuideLocation, Void> locationDao = DaoManager.createDao(cs, GuideLocation.class);

        QueryBuilder<GuideLocation, Void> locations = locationDao.queryBuilder();
        locations.selectColumns(GuideLocation.COLUMN_CATEGORY_SUB_ID);
        Where<GuideLocation, Void> locationWhere = locations.where();
        locationWhere.eq(GuideLocation.COLUMN_GUIDE_ID, guideId).and().eq(GuideLocation.COLUMN_LANGUAGE, language);

        if (!TextUtils.isEmpty(path)) {
            Dao<GuideLocationPath, Void> pathDao = DaoManager.createDao(cs, GuideLocationPath.class);
            QueryBuilder<GuideLocationPath, Void> paths = pathDao.queryBuilder();
            paths.selectColumns(GuideLocationPath.COLUMN_LOCATION_ID);
            Where<GuideLocationPath, Void> pathWhere = paths.where();
            // The path column holds one or more paths separated by ";".
            if (descendPath) {
                pathWhere.and(
                        pathWhere.eq(GuideLocationPath.COLUMN_GUIDE_ID, guideId),
                        pathWhere.or(
                                pathWhere.like(GuideLocationPath.COLUMN_PATH, new SelectArg(path + "%")),
                                pathWhere.like(GuideLocationPath.COLUMN_PATH, new SelectArg("%;" + path + "%"))));
            } else {
                pathWhere.and(
                        pathWhere.eq(GuideLocationPath.COLUMN_GUIDE_ID, guideId),
                        pathWhere.or(
                                pathWhere.eq(GuideLocationPath.COLUMN_PATH, new SelectArg(path)),
                                pathWhere.like(GuideLocationPath.COLUMN_PATH, new SelectArg(path + ";%")),
                                pathWhere.like(GuideLocationPath.COLUMN_PATH, new SelectArg("%;" + path)),
                                pathWhere.like(GuideLocationPath.COLUMN_PATH, new SelectArg("%;" + path + ";%"))));
            }
            locationWhere.and().in(GuideLocation.COLUMN_LOCATION_ID, paths);
        }

        QueryBuilder<LocationType, Void> types = queryBuilder();
        types.orderBy(LocationType.COLUMN_NAME, true);
        Where<LocationType, Void> typeWhere = types.where();
        typeWhere.in(LocationType.COLUMN_LOCATION_TYPE_ID, locations).and().eq(LocationType.COLUMN_LANGUAGE, language);
        if (typeGroup != 0) {
            typeWhere.and().eq(LocationType.COLUMN_LOCATION_TYPE_GROUP_ID, typeGroup);
        }
        return types.query();
    }
}
