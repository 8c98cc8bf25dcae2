package com.garsavex.database.dao;

import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * DAO of the typed values of place list items (PlaceListItemData table of the core database).
 */
public class PlaceListItemDataDao extends BaseDaoImpl<PlaceListItemData, UUID> {

    public PlaceListItemDataDao(ConnectionSource connectionSource, Class<PlaceListItemData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Stores the row. A row with a new id replaces the value of the item's live row of the same
     * type, so an item has one value per type.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(PlaceListItemData data) throws SQLException {
        if (data != null && (data.getPlaceListItemDataId() == null || !idExists(data.getPlaceListItemDataId()))
                && data.getPlaceListItem() != null && !data.isDeleted()) {
            PlaceListItemData existing = queryBuilder().where()
                    .eq(PlaceListItemData.COLUMN_PLACE_LIST_ITEM_ID, data.getPlaceListItem().getPlaceListItemId()).and()
                    .eq(PlaceListItemData.COLUMN_TYPE_ID, data.getTypeId()).and()
                    .eq(PlaceListItemData.COLUMN_IS_DELETED, false)
                    .queryForFirst();
            if (existing != null) {
                data.setPlaceListItemDataId(existing.getPlaceListItemDataId());
                return new CreateOrUpdateStatus(false, true, update(data));
            }
        }
        return super.createOrUpdate(data);
    }

    /**
     * Marks the row deleted (nothing for null).
     */
    public int updateDeleted(PlaceListItemData data) throws SQLException {
        if (data == null) {
            return 0;
        }
        UpdateBuilder<PlaceListItemData, UUID> ub = updateBuilder();
        ub.updateColumnValue(PlaceListItemData.COLUMN_IS_DELETED, true);
        ub.where().idEq(data.getPlaceListItemDataId());
        data.setDeleted(true);
        return ub.update();
    }

    /**
     * Marks every live row of this type with this value deleted.
     */
    public int updateDeleted(PlaceListItemDataType type, String value) throws SQLException {
        UpdateBuilder<PlaceListItemData, UUID> ub = updateBuilder();
        ub.updateColumnValue(PlaceListItemData.COLUMN_IS_DELETED, true);
        ub.where().eq(PlaceListItemData.COLUMN_TYPE_ID, type.id).and()
                .eq(PlaceListItemData.COLUMN_VALUE, value).and()
                .eq(PlaceListItemData.COLUMN_IS_DELETED, false);
        return ub.update();
    }

    /**
     * @return all rows (also deleted ones) of these items
     */
    public List<PlaceListItemData> getForItemIds(Set<UUID> placeListItemIds) throws SQLException {
        if (placeListItemIds == null || placeListItemIds.isEmpty()) {
            return new ArrayList<>();
        }
        return queryBuilder().where()
                .in(PlaceListItemData.COLUMN_PLACE_LIST_ITEM_ID, new ArrayList<Object>(placeListItemIds))
                .query();
    }

    /**
     * Removes the rows of items that are marked deleted.
     */
    public int deleteForDeletedPlaceListItems() throws SQLException {
        Dao<PlaceListItem, UUID> itemDao = DaoManager.createDao(getConnectionSource(), PlaceListItem.class);
        QueryBuilder<PlaceListItem, UUID> deletedItems = itemDao.queryBuilder();
        deletedItems.selectColumns(PlaceListItem.COLUMN_ID);
        deletedItems.where().eq(PlaceListItem.COLUMN_IS_DELETED, true);

        DeleteBuilder<PlaceListItemData, UUID> db = deleteBuilder();
        db.where().in(PlaceListItemData.COLUMN_PLACE_LIST_ITEM_ID, deletedItems);
        return db.delete();
    }
}
