package com.garsavex.database.dao;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListDataType;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * DAO of the typed values of place lists (PlaceListData table of the core database).
 */
public class PlaceListDataDao extends BaseDaoImpl<PlaceListData, UUID> {

    public PlaceListDataDao(ConnectionSource connectionSource, Class<PlaceListData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return the live row of this type of the list, or null
     */
    public PlaceListData getData(PlaceList placeList, PlaceListDataType type) throws SQLException {
        return queryBuilder().where()
                .eq(PlaceListData.COLUMN_PLACE_LIST_ID, placeList.getPlaceListId()).and()
                .eq(PlaceListData.COLUMN_TYPE_ID, type.id).and()
                .eq(PlaceListData.COLUMN_IS_DELETED, false)
                .queryForFirst();
    }

    /**
     * @return the value (epoch seconds) of the list's row of this type as a date, or null when
     * there is none or it is no number
     */
    public Date getDateData(PlaceList placeList, PlaceListDataType type) throws SQLException {
        PlaceListData data = getData(placeList, type);
        if (data == null || data.getValue() == null) {
            return null;
        }
        try {
            return new Date(Long.parseLong(data.getValue().trim()) * 1000L);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stores the row. A row with a new id replaces the value of the list's live row of the same
     * type, so a list has one value per type.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(PlaceListData data) throws SQLException {
        if (data != null && (data.getPlaceListDataId() == null || !idExists(data.getPlaceListDataId()))
                && data.getPlaceList() != null && !data.isDeleted()) {
            PlaceListData existing = getData(data.getPlaceList(), data.getType());
            if (existing != null) {
                data.setPlaceListDataId(existing.getPlaceListDataId());
                return new CreateOrUpdateStatus(false, true, update(data));
            }
        }
        return super.createOrUpdate(data);
    }

    /**
     * @return all rows (also deleted ones) of these lists
     */
    public List<PlaceListData> getForItemIds(Set<UUID> placeListIds) throws SQLException {
        if (placeListIds == null || placeListIds.isEmpty()) {
            return new ArrayList<>();
        }
        return queryBuilder().where().in(PlaceListData.COLUMN_PLACE_LIST_ID, new ArrayList<Object>(placeListIds)).query();
    }

    /**
     * Removes the rows of lists that are marked deleted.
     */
    public int deleteForDeletedPlaceLists() throws SQLException {
        Dao<PlaceList, UUID> listDao = DaoManager.createDao(getConnectionSource(), PlaceList.class);
        QueryBuilder<PlaceList, UUID> deletedLists = listDao.queryBuilder();
        deletedLists.selectColumns(PlaceList.COLUMN_ID);
        deletedLists.where().eq(PlaceList.COLUMN_IS_DELETED, true);

        DeleteBuilder<PlaceListData, UUID> db = deleteBuilder();
        db.where().in(PlaceListData.COLUMN_PLACE_LIST_ID, deletedLists);
        return db.delete();
    }
}
