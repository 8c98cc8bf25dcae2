package com.garsavex.database.dao;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * DAO of the mappings of items into place lists (PlaceListToPlaceListItem table of the core
 * database). The live mappings of a list have the sequences 1..n; a day of a trip starts with a
 * separator mapping and ends before the next one.
 */
public class PlaceListToPlaceListItemDao extends BaseDaoImpl<PlaceListToPlaceListItem, UUID> {

    public PlaceListToPlaceListItemDao(ConnectionSource connectionSource, Class<PlaceListToPlaceListItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    private Where<PlaceListToPlaceListItem, UUID> whereLiveOfList(Where<PlaceListToPlaceListItem, UUID> where, UUID placeListId) throws SQLException {
        return where.eq(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ID, placeListId).and()
                .eq(PlaceListToPlaceListItem.COLUMN_IS_DELETED, false);
    }

    private QueryBuilder<PlaceListItem, UUID> itemIdsOfType(PlaceListItemType type) throws SQLException {
        Dao<PlaceListItem, UUID> itemDao = DaoManager.createDao(getConnectionSource(), PlaceListItem.class);
        QueryBuilder<PlaceListItem, UUID> qb = itemDao.queryBuilder();
        qb.selectColumns(PlaceListItem.COLUMN_ID);
        qb.where().eq(PlaceListItem.COLUMN_TYPE_ID, type.id);
        return qb;
    }

    /**
     * @return the live mappings of the list, by sequence
     */
    public List<PlaceListToPlaceListItem> getAllFor(PlaceList placeList) throws SQLException {
        return getPlaceListItemMappingsOrdered(placeList);
    }

    public List<PlaceListToPlaceListItem> getPlaceListItemMappingsOrdered(PlaceList placeList) throws SQLException {
        QueryBuilder<PlaceListToPlaceListItem, UUID> qb = queryBuilder();
        qb.orderBy(PlaceListToPlaceListItem.COLUMN_SEQUENCE, true);
        whereLiveOfList(qb.where(), placeList.getPlaceListId());
        return qb.query();
    }

    /**
     * @return all mappings (also deleted ones) of the item in the list, by sequence
     */
    public List<PlaceListToPlaceListItem> getPlaceListItemMappingsOrdered(PlaceList placeList, PlaceListItem item) throws SQLException {
        QueryBuilder<PlaceListToPlaceListItem, UUID> qb = queryBuilder();
        qb.orderBy(PlaceListToPlaceListItem.COLUMN_SEQUENCE, true);
        qb.where().eq(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ID, placeList.getPlaceListId()).and()
                .eq(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, item.getPlaceListItemId());
        return qb.query();
    }

    /**
     * @return the first live mapping (by sequence) of the item in the list, or null
     */
    public PlaceListToPlaceListItem getFirstMapping(PlaceList placeList, PlaceListItem item) throws SQLException {
        QueryBuilder<PlaceListToPlaceListItem, UUID> qb = queryBuilder();
        qb.orderBy(PlaceListToPlaceListItem.COLUMN_SEQUENCE, true);
        whereLiveOfList(qb.where(), placeList.getPlaceListId()).and()
                .eq(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, item.getPlaceListItemId());
        return qb.queryForFirst();
    }

    public boolean isItemInList(PlaceListItem item, PlaceList placeList) throws SQLException {
        return item != null && getFirstMapping(placeList, item) != null;
    }

    /**
     * @return whether the list holds the live item of the POI
     */
    public boolean isPoiInList(ServerSideChapter poi, PlaceList placeList) throws SQLException {
        PlaceListItemDao itemDao = DaoManager.createDao(getConnectionSource(), PlaceListItem.class);
        return isItemInList(itemDao.getNonDeletedItemForPoi(poi), placeList);
    }

    private int markDeleted(Where<PlaceListToPlaceListItem, UUID> condition, UpdateBuilder<PlaceListToPlaceListItem, UUID> ub) throws SQLException {
        ub.updateColumnValue(PlaceListToPlaceListItem.COLUMN_IS_DELETED, true);
        return ub.update();
    }

    /**
     * Marks all mappings of the list deleted.
     */
    public int setDeletedFor(PlaceList placeList) throws SQLException {
        UpdateBuilder<PlaceListToPlaceListItem, UUID> ub = updateBuilder();
        return markDeleted(whereLiveOfList(ub.where(), placeList.getPlaceListId()), ub);
    }

    /**
     * Marks the mappings of the item in the list deleted.
     */
    public int setDeletedFor(PlaceListItem item, PlaceList placeList) throws SQLException {
        UpdateBuilder<PlaceListToPlaceListItem, UUID> ub = updateBuilder();
        return markDeleted(whereLiveOfList(ub.where(), placeList.getPlaceListId()).and()
                .eq(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, item.getPlaceListItemId()), ub);
    }

    /**
     * Marks all mappings of the item (in every list) deleted.
     */
    public int setDeletedFor(PlaceListItem item) throws SQLException {
        UpdateBuilder<PlaceListToPlaceListItem, UUID> ub = updateBuilder();
        return markDeleted(ub.where().eq(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, item.getPlaceListItemId()).and()
                .eq(PlaceListToPlaceListItem.COLUMN_IS_DELETED, false), ub);
    }

    public int setDeleted(PlaceListToPlaceListItem mapping) throws SQLException {
        UpdateBuilder<PlaceListToPlaceListItem, UUID> ub = updateBuilder();
        int updated = markDeleted(ub.where().idEq(mapping.getPlaceListToPlaceListItemId()), ub);
        mapping.setDeleted(true);
        return updated;
    }

    /**
     * Marks the live items that have no live mapping left deleted.
     */
    public int setItemDeletedWhereAllMappingsDeleted() throws SQLException {
        QueryBuilder<PlaceListToPlaceListItem, UUID> liveMappings = queryBuilder();
        liveMappings.selectColumns(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID);
        liveMappings.where().eq(PlaceListToPlaceListItem.COLUMN_IS_DELETED, false);

        Dao<PlaceListItem, UUID> itemDao = DaoManager.createDao(getConnectionSource(), PlaceListItem.class);
        UpdateBuilder<PlaceListItem, UUID> ub = itemDao.updateBuilder();
        ub.updateColumnValue(PlaceListItem.COLUMN_IS_DELETED, true);
        ub.where().eq(PlaceListItem.COLUMN_IS_DELETED, false).and()
                .notIn(PlaceListItem.COLUMN_ID, liveMappings);
        return ub.update();
    }

    /**
     * Closes the gap a deleted mapping left: the live mappings after it move up by one.
     */
    public int updateSequenceAfterDelete(PlaceListToPlaceListItem deletedMapping) throws SQLException {
        if (deletedMapping == null) {
            return 0;
        }
        return incrementSequenceAfter(deletedMapping.getPlaceList().getPlaceListId(), deletedMapping.getSequence(), -1);
    }

    /**
     * Moves the live mappings of the list after afterSequence by the given amount.
     */
    public int incrementSequenceAfter(PlaceList placeList, int afterSequence, int by) throws SQLException {
        return incrementSequenceAfter(placeList.getPlaceListId(), afterSequence, by);
    }

    private int incrementSequenceAfter(UUID placeListId, int afterSequence, int by) throws SQLException {
        UpdateBuilder<PlaceListToPlaceListItem, UUID> ub = updateBuilder();
        ub.updateColumnExpression(PlaceListToPlaceListItem.COLUMN_SEQUENCE,
                PlaceListToPlaceListItem.COLUMN_SEQUENCE + (by < 0 ? " - " + (-by) : " + " + by));
        whereLiveOfList(ub.where(), placeListId).and().gt(PlaceListToPlaceListItem.COLUMN_SEQUENCE, afterSequence);
        return ub.update();
    }

    /**
     * @return the last sequence of the day that starts with the separator at separatorSequence:
     * one before the next separator, else the last sequence of the list (at least the separator's)
     */
    public int getLastSequenceInDay(UUID placeListId, int separatorSequence) throws SQLException {
        QueryBuilder<PlaceListToPlaceListItem, UUID> next = queryBuilder();
        next.orderBy(PlaceListToPlaceListItem.COLUMN_SEQUENCE, true);
        whereLiveOfList(next.where(), placeListId).and()
                .gt(PlaceListToPlaceListItem.COLUMN_SEQUENCE, separatorSequence).and()
                .in(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, itemIdsOfType(PlaceListItemType.SEPARATOR));
        PlaceListToPlaceListItem nextSeparator = next.queryForFirst();
        if (nextSeparator != null) {
            return nextSeparator.getSequence() - 1;
        }
        QueryBuilder<PlaceListToPlaceListItem, UUID> last = queryBuilder();
        last.orderBy(PlaceListToPlaceListItem.COLUMN_SEQUENCE, false);
        whereLiveOfList(last.where(), placeListId);
        PlaceListToPlaceListItem lastMapping = last.queryForFirst();
        return lastMapping != null ? Math.max(lastMapping.getSequence(), separatorSequence) : separatorSequence;
    }

    /**
     * Marks the live mappings of the list from fromSequence to toSequence as changed, so the sync
     * sends them.
     */
    public int updateModified(UUID placeListId, int fromSequence, int toSequence) throws SQLException {
        UpdateBuilder<PlaceListToPlaceListItem, UUID> ub = updateBuilder();
        ub.updateColumnValue(PlaceListToPlaceListItem.COLUMN_MODIFIED_DATE, new Date());
        whereLiveOfList(ub.where(), placeListId).and()
                .between(PlaceListToPlaceListItem.COLUMN_SEQUENCE, Math.min(fromSequence, toSequence), Math.max(fromSequence, toSequence));
        return ub.update();
    }

    /**
     * @return one more than the highest live sequence of the list, 1 if it has none
     */
    public int getNextAvailableSequence(PlaceList placeList) throws SQLException {
        QueryBuilder<PlaceListToPlaceListItem, UUID> qb = queryBuilder();
        qb.orderBy(PlaceListToPlaceListItem.COLUMN_SEQUENCE, false);
        whereLiveOfList(qb.where(), placeList.getPlaceListId());
        PlaceListToPlaceListItem last = qb.queryForFirst();
        return last != null ? last.getSequence() + 1 : 1;
    }

    private QueryBuilder<PlaceListToPlaceListItem, UUID> mappingsOfType(PlaceList placeList, PlaceListItemType type, boolean ofType) throws SQLException {
        QueryBuilder<PlaceListToPlaceListItem, UUID> qb = queryBuilder();
        qb.orderBy(PlaceListToPlaceListItem.COLUMN_SEQUENCE, true);
        Where<PlaceListToPlaceListItem, UUID> where = whereLiveOfList(qb.where(), placeList.getPlaceListId()).and();
        if (ofType) {
            where.in(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, itemIdsOfType(type));
        } else {
            where.notIn(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, itemIdsOfType(type));
        }
        return qb;
    }

    /**
     * @return the item of the first live mapping that is no day separator, or null
     */
    public PlaceListItem getFirstNonSeparatorChild(PlaceList placeList) throws SQLException {
        PlaceListToPlaceListItem first = mappingsOfType(placeList, PlaceListItemType.SEPARATOR, false).queryForFirst();
        return first != null ? first.getPlaceListItem() : null;
    }

    public int getNonSeparatorChildCount(PlaceList placeList) throws SQLException {
        return (int) mappingsOfType(placeList, PlaceListItemType.SEPARATOR, false).countOf();
    }

    /**
     * @return the number of days of the list
     */
    public int getSeparatorChildCount(PlaceList placeList) throws SQLException {
        return (int) mappingsOfType(placeList, PlaceListItemType.SEPARATOR, true).countOf();
    }

    /**
     * @return the live separator mappings (days) of the list, by sequence
     */
    public List<PlaceListToPlaceListItem> getSeparators(PlaceList placeList) throws SQLException {
        return mappingsOfType(placeList, PlaceListItemType.SEPARATOR, true).query();
    }

    /**
     * @return a mutable list of the days of the list whose separator has no HOME_BASE_ID value
     */
    public List<PlaceListToPlaceListItem> getSeparatorsWithoutHomeBase(PlaceList placeList) throws SQLException {
        List<PlaceListToPlaceListItem> days = new ArrayList<>();
        for (PlaceListToPlaceListItem day : getSeparators(placeList)) {
            PlaceListItem separator = day.getPlaceListItem();
            if (separator == null || separator.getData(com.garsavex.models.PlaceListItemDataType.HOME_BASE_ID, false) == null) {
                days.add(day);
            }
        }
        return days;
    }

    /**
     * @return all mappings (also deleted ones) of these lists
     */
    public List<PlaceListToPlaceListItem> getForPlaceLists(Set<UUID> placeListIds) throws SQLException {
        if (placeListIds == null || placeListIds.isEmpty()) {
            return new ArrayList<>();
        }
        return queryBuilder().where()
                .in(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ID, new ArrayList<Object>(placeListIds))
                .query();
    }

    /**
     * Moves a mapping within its list. The other live mappings from the lower to the higher of
     * both sequences move by one: down (+1) when shiftNeighboursDown, the moved mapping then
     * taking the lower sequence; otherwise up (-1), the moved mapping taking the higher one.
     */
    public void updateSequenceAfterReorder(UUID placeListId, UUID mappingId, int sequenceA, int sequenceB,
                                           boolean shiftNeighboursDown) throws SQLException {
        int from = Math.min(sequenceA, sequenceB);
        int to = Math.max(sequenceA, sequenceB);
        UpdateBuilder<PlaceListToPlaceListItem, UUID> ub = updateBuilder();
        ub.updateColumnExpression(PlaceListToPlaceListItem.COLUMN_SEQUENCE,
                PlaceListToPlaceListItem.COLUMN_SEQUENCE + (shiftNeighboursDown ? " + 1" : " - 1"));
        whereLiveOfList(ub.where(), placeListId).and()
                .between(PlaceListToPlaceListItem.COLUMN_SEQUENCE, from, to).and()
                .ne(PlaceListToPlaceListItem.COLUMN_ID, mappingId);
        ub.update();

        UpdateBuilder<PlaceListToPlaceListItem, UUID> moved = updateBuilder();
        moved.updateColumnValue(PlaceListToPlaceListItem.COLUMN_SEQUENCE, shiftNeighboursDown ? from : to);
        moved.where().idEq(mappingId);
        moved.update();
    }
}
