package com.garsavex.database.dao;

import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.ServerSideChapter;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * DAO of the place list items of the core database. A guide location has at most one live item,
 * shared by every list that holds it.
 */
public class PlaceListItemDao extends BaseDaoImpl<PlaceListItem, UUID> {

    public PlaceListItemDao(ConnectionSource connectionSource, Class<PlaceListItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Stores the item and the values of its loaded data rows (for example after setStringData).
     */
    @Override
    public int update(PlaceListItem item) throws SQLException {
        int updated = super.update(item);
        if (item.getItemsData() != null) {
            Dao<PlaceListItemData, UUID> dataDao = DaoManager.createDao(getConnectionSource(), PlaceListItemData.class);
            for (PlaceListItemData data : new ArrayList<>(item.getItemsData())) {
                if (data.getPlaceListItemDataId() != null) {
                    dataDao.update(data);
                }
            }
        }
        return updated;
    }

    /**
     * @return a query of the ids of the items that have a live LOCATION_ID row with one of these
     * values
     */
    private QueryBuilder<PlaceListItemData, UUID> itemIdsForLocations(Collection<Integer> locationIds) throws SQLException {
        List<String> values = new ArrayList<>(locationIds.size());
        for (Integer locationId : locationIds) {
            values.add(String.valueOf(locationId));
        }
        Dao<PlaceListItemData, UUID> dataDao = DaoManager.createDao(getConnectionSource(), PlaceListItemData.class);
        QueryBuilder<PlaceListItemData, UUID> qb = dataDao.queryBuilder();
        qb.selectColumns(PlaceListItemData.COLUMN_PLACE_LIST_ITEM_ID);
        qb.where().eq(PlaceListItemData.COLUMN_TYPE_ID, PlaceListItemDataType.LOCATION_ID.id).and()
                .in(PlaceListItemData.COLUMN_VALUE, values).and()
                .eq(PlaceListItemData.COLUMN_IS_DELETED, false);
        return qb;
    }

    /**
     * @return the live guide-location items of these locations
     */
    public List<PlaceListItem> getNonDeletedItemsForPois(List<Integer> locationIds) throws SQLException {
        if (locationIds == null || locationIds.isEmpty()) {
            return new ArrayList<>();
        }
        return queryBuilder().where()
                .in(PlaceListItem.COLUMN_ID, itemIdsForLocations(locationIds)).and()
                .eq(PlaceListItem.COLUMN_TYPE_ID, PlaceListItemType.GARSAVEX_LOCATION.id).and()
                .eq(PlaceListItem.COLUMN_IS_DELETED, false)
                .query();
    }

    /**
     * @return the live item of the location, or null
     */
    public PlaceListItem getNonDeletedItemForPoi(int locationId) throws SQLException {
        List<Integer> ids = new ArrayList<>(1);
        ids.add(locationId);
        return queryBuilder().where()
                .in(PlaceListItem.COLUMN_ID, itemIdsForLocations(ids)).and()
                .eq(PlaceListItem.COLUMN_TYPE_ID, PlaceListItemType.GARSAVEX_LOCATION.id).and()
                .eq(PlaceListItem.COLUMN_IS_DELETED, false)
                .queryForFirst();
    }

    public PlaceListItem getNonDeletedItemForPoi(ServerSideChapter poi) throws SQLException {
        return getNonDeletedItemForPoi(poi.getLocationId());
    }

    /**
     * @return the live items with these ids
     */
    public List<PlaceListItem> getNonDeletedItemsForIds(List<UUID> itemIds) throws SQLException {
        if (itemIds == null || itemIds.isEmpty()) {
            return new ArrayList<>();
        }
        return queryBuilder().where()
                .in(PlaceListItem.COLUMN_ID, new ArrayList<Object>(itemIds)).and()
                .eq(PlaceListItem.COLUMN_IS_DELETED, false)
                .query();
    }

    /**
     * @return the items (also deleted ones) with these ids
     */
    public List<PlaceListItem> getItemsForIds(Set<UUID> itemIds) throws SQLException {
        if (itemIds == null || itemIds.isEmpty()) {
            return new ArrayList<>();
        }
        return queryBuilder().where().in(PlaceListItem.COLUMN_ID, new ArrayList<Object>(itemIds)).query();
    }

    public void setDeleted(PlaceListItem item) throws SQLException {
        UpdateBuilder<PlaceListItem, UUID> ub = updateBuilder();
        ub.updateColumnValue(PlaceListItem.COLUMN_IS_DELETED, true);
        ub.where().idEq(item.getPlaceListItemId());
        ub.update();
        item.setDeleted(true);
    }
}
