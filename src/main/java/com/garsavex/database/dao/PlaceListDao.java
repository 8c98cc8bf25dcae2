package com.garsavex.database.dao;

import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * DAO of the place lists (trips) of the core database. Deleting marks a row deleted (isDeleted),
 * so the deletion can be synced.
 */
public class PlaceListDao extends BaseDaoImpl<PlaceList, UUID> {

    public PlaceListDao(ConnectionSource connectionSource, Class<PlaceList> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    private Where<PlaceList, UUID> whereLiveOfGuideAndUser(Where<PlaceList, UUID> where, int guideId, long userId) throws SQLException {
        return where.eq(PlaceList.COLUMN_GUIDE_ID, guideId).and()
                .eq(PlaceList.COLUMN_USER_ID, userId).and()
                .eq(PlaceList.COLUMN_IS_DELETED, false);
    }

    /**
     * Re-reads the list. A list that is gone or marked deleted gives 0.
     */
    @Override
    public int refresh(PlaceList placeList) throws SQLException {
        int found = super.refresh(placeList);
        return found > 0 && placeList.isDeleted() ? 0 : found;
    }

    public void setDeleted(PlaceList placeList) throws SQLException {
        UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
        ub.updateColumnValue(PlaceList.COLUMN_IS_DELETED, true);
        ub.where().idEq(placeList.getPlaceListId());
        ub.update();
        placeList.setDeleted(true);
    }

    /**
     * Moves the live lists after the deleted one (same guide and user) up by one.
     */
    public void updateSequenceAfterDeleted(PlaceList placeList) throws SQLException {
        UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
        ub.updateColumnExpression(PlaceList.COLUMN_SEQUENCE, PlaceList.COLUMN_SEQUENCE + " - 1");
        whereLiveOfGuideAndUser(ub.where(), placeList.getGuideId(), placeList.getUserId()).and()
                .gt(PlaceList.COLUMN_SEQUENCE, placeList.getSequence());
        ub.update();
    }

    /**
     * @return one more than the highest sequence of the live lists of the guide and user, 1 if
     * there are none
     */
    public int getNextAvailableSequence(int guideId, long userId) throws SQLException {
        QueryBuilder<PlaceList, UUID> qb = queryBuilder();
        qb.orderBy(PlaceList.COLUMN_SEQUENCE, false);
        whereLiveOfGuideAndUser(qb.where(), guideId, userId);
        PlaceList last = qb.queryForFirst();
        return last != null ? last.getSequence() + 1 : 1;
    }

    /**
     * @return a mutable list of the live lists of the guide and user, by sequence
     */
    public List<PlaceList> getAllOrdered(int guideId, long userId) throws SQLException {
        QueryBuilder<PlaceList, UUID> qb = queryBuilder();
        qb.orderBy(PlaceList.COLUMN_SEQUENCE, true);
        whereLiveOfGuideAndUser(qb.where(), guideId, userId);
        return new ArrayList<>(qb.query());
    }

    /**
     * @return the live My Pins list of the guide and user, or null
     */
    public PlaceList getMyPinsList(Guide guide, long userId) throws SQLException {
        QueryBuilder<PlaceList, UUID> qb = queryBuilder();
        whereLiveOfGuideAndUser(qb.where(), guide.getGuideId(), userId).and()
                .eq(PlaceList.COLUMN_TYPE_ID, PlaceListType.MY_PINS_LIST.id);
        return qb.queryForFirst();
    }

    /**
     * @return the live lists that hold the item (through a live mapping)
     */
    public List<PlaceList> getAllWithItem(PlaceListItem item) throws SQLException {
        Dao<PlaceListToPlaceListItem, UUID> mappingDao = DaoManager.createDao(getConnectionSource(), PlaceListToPlaceListItem.class);
        QueryBuilder<PlaceListToPlaceListItem, UUID> mappings = mappingDao.queryBuilder();
        mappings.selectColumns(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ID);
        mappings.where().eq(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, item.getPlaceListItemId()).and()
                .eq(PlaceListToPlaceListItem.COLUMN_IS_DELETED, false);

        QueryBuilder<PlaceList, UUID> qb = queryBuilder();
        qb.orderBy(PlaceList.COLUMN_SEQUENCE, true);
        qb.where().in(PlaceList.COLUMN_ID, mappings).and().eq(PlaceList.COLUMN_IS_DELETED, false);
        return qb.query();
    }

    public boolean hasAny(int guideId, long userId) throws SQLException {
        QueryBuilder<PlaceList, UUID> qb = queryBuilder();
        whereLiveOfGuideAndUser(qb.where(), guideId, userId);
        return qb.countOf() > 0;
    }

    /**
     * @return the number of the user's live trips (standard lists) of the guide that hold the
     * location
     */
    public int getAddedToTripCount(int locationId, int guideId, long userId) throws SQLException {
        Dao<PlaceListItemData, UUID> dataDao = DaoManager.createDao(getConnectionSource(), PlaceListItemData.class);
        QueryBuilder<PlaceListItemData, UUID> items = dataDao.queryBuilder();
        items.selectColumns(PlaceListItemData.COLUMN_PLACE_LIST_ITEM_ID);
        items.where().eq(PlaceListItemData.COLUMN_TYPE_ID, PlaceListItemDataType.LOCATION_ID.id).and()
                .eq(PlaceListItemData.COLUMN_VALUE, String.valueOf(locationId)).and()
                .eq(PlaceListItemData.COLUMN_IS_DELETED, false);
        return countTripsWithItems(items, guideId, userId);
    }

    /**
     * @return the number of the user's live trips (standard lists) of the guide that hold the item
     */
    public int getAddedToTripCount(UUID placeListItemId, int guideId, long userId) throws SQLException {
        if (placeListItemId == null) {
            return 0;
        }
        Dao<PlaceListItem, UUID> itemDao = DaoManager.createDao(getConnectionSource(), PlaceListItem.class);
        QueryBuilder<PlaceListItem, UUID> items = itemDao.queryBuilder();
        items.selectColumns(PlaceListItem.COLUMN_ID);
        items.where().eq(PlaceListItem.COLUMN_ID, placeListItemId);
        return countTripsWithItems(items, guideId, userId);
    }

    private int countTripsWithItems(QueryBuilder<?, UUID> itemIds, int guideId, long userId) throws SQLException {
        Dao<PlaceListToPlaceListItem, UUID> mappingDao = DaoManager.createDao(getConnectionSource(), PlaceListToPlaceListItem.class);
        QueryBuilder<PlaceListToPlaceListItem, UUID> lists = mappingDao.queryBuilder();
        lists.selectColumns(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ID);
        lists.where().in(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, itemIds).and()
                .eq(PlaceListToPlaceListItem.COLUMN_IS_DELETED, false);

        QueryBuilder<PlaceList, UUID> qb = queryBuilder();
        whereLiveOfGuideAndUser(qb.where(), guideId, userId).and()
                .eq(PlaceList.COLUMN_TYPE_ID, PlaceListType.STANDARD_LIST.id).and()
                .in(PlaceList.COLUMN_ID, lists);
        return (int) qb.countOf();
    }

    /**
     * Moves a list from sequenceBefore to sequenceAfter among the live lists of the guide and
     * user. isDown: the list moved to a higher sequence, so the lists in between move up by one;
     * otherwise they move down by one.
     */
    public void updateSequenceAfterReorder(int guideId, long userId, UUID placeListId, int sequenceBefore,
                                           int sequenceAfter, boolean isDown) throws SQLException {
        int from = Math.min(sequenceBefore, sequenceAfter);
        int to = Math.max(sequenceBefore, sequenceAfter);
        UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
        ub.updateColumnExpression(PlaceList.COLUMN_SEQUENCE, PlaceList.COLUMN_SEQUENCE + (isDown ? " - 1" : " + 1"));
        whereLiveOfGuideAndUser(ub.where(), guideId, userId).and()
                .between(PlaceList.COLUMN_SEQUENCE, from, to).and()
                .ne(PlaceList.COLUMN_ID, placeListId);
        ub.update();

        UpdateBuilder<PlaceList, UUID> moved = updateBuilder();
        moved.updateColumnValue(PlaceList.COLUMN_SEQUENCE, isDown ? to : from);
        moved.where().idEq(placeListId);
        moved.update();
    }

    /**
     * @return the ids of the live lists of the guide and user that have changes not yet synced
     * (in the list, its data or its item mappings)
     */
    public Set<UUID> getIdsWithUnsyncedChanges(int guideId, long userId) throws SQLException {
        Set<UUID> ids = new HashSet<>();
        QueryBuilder<PlaceList, UUID> qb = queryBuilder();
        whereLiveOfGuideAndUser(qb.where(), guideId, userId);
        List<PlaceList> lists = qb.query();
        if (lists.isEmpty()) {
            return ids;
        }
        List<UUID> listIds = new ArrayList<>(lists.size());
        for (PlaceList list : lists) {
            listIds.add(list.getPlaceListId());
            if (list.getModifiedDate() != null) {
                ids.add(list.getPlaceListId());
            }
        }

        Dao<PlaceListData, UUID> dataDao = DaoManager.createDao(getConnectionSource(), PlaceListData.class);
        QueryBuilder<PlaceListData, UUID> data = dataDao.queryBuilder();
        data.where().in(PlaceListData.COLUMN_PLACE_LIST_ID, listIds).and().isNotNull(PlaceListData.COLUMN_MODIFIED_DATE);
        for (PlaceListData row : data.query()) {
            ids.add(row.getPlaceList().getPlaceListId());
        }

        Dao<PlaceListToPlaceListItem, UUID> mappingDao = DaoManager.createDao(getConnectionSource(), PlaceListToPlaceListItem.class);
        QueryBuilder<PlaceListToPlaceListItem, UUID> mappings = mappingDao.queryBuilder();
        mappings.selectColumns(PlaceListToPlaceListItem.COLUMN_ID, PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ID);
        mappings.where().in(PlaceListToPlaceListItem.COLUMN_PLACE_LIST_ID, listIds).and()
                .isNotNull(PlaceListToPlaceListItem.COLUMN_MODIFIED_DATE);
        for (PlaceListToPlaceListItem row : mappings.query()) {
            ids.add(row.getPlaceList().getPlaceListId());
        }
        return ids;
    }

    /**
     * Gives the lists that belong to no user (made while signed out) to the user.
     *
     * @return the number of lists linked
     */
    public int linkUnlinkedToUser(long userId) throws SQLException {
        UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
        ub.updateColumnValue(PlaceList.COLUMN_USER_ID, userId);
        ub.where().eq(PlaceList.COLUMN_USER_ID, 0L);
        return ub.update();
    }

    /**
     * Makes every list belong to no user (for example on sign-out).
     */
    public int unlinkAll() throws SQLException {
        UpdateBuilder<PlaceList, UUID> ub = updateBuilder();
        ub.updateColumnValue(PlaceList.COLUMN_USER_ID, 0L);
        return ub.update();
    }

    /**
     * @return the user's lists of all guides: the live ones, and the deleted ones whose deletion
     * is not synced yet (so that the sync can send it)
     */
    public List<PlaceList> getAllForUser(long userId) throws SQLException {
        QueryBuilder<PlaceList, UUID> qb = queryBuilder();
        qb.orderBy(PlaceList.COLUMN_SEQUENCE, true);
        Where<PlaceList, UUID> where = qb.where();
        where.and(
                where.eq(PlaceList.COLUMN_USER_ID, userId),
                where.or(
                        where.eq(PlaceList.COLUMN_IS_DELETED, false),
                        where.isNotNull(PlaceList.COLUMN_MODIFIED_DATE)));
        return qb.query();
    }
}
