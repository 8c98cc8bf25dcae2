/*
 * Maintains the trip planner's local store: trips (place lists) with their data rows, the items in
 * them, item data rows, and the sequenced mappings that place items and day separators into a
 * trip. Every method is static and gets its DAOs from the core database helper; guide-specific
 * lookups go through a per-guide helper. Most writes run inside doInTransactionIfSupported, and
 * events are collected during the transaction but posted on the default EventBus only after it
 * returns, so listeners hear only about committed changes. Mapping order is kept by a sequence
 * number, and inserts and deletes shift later sequences to keep the order gapless. syncTrips sends
 * rows with a modified date to the server, then writes the returned rows back with the trip
 * triggers dropped for the duration.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.Holder;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.SyncTripsRequest;
import com.garsavex.network.api.SyncTripsResponse;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Contains helper methods for working with the trip's database
 */
public class TripPlannerDataHelper {

    /**
     * Private so the class can't be instantiated; it only groups static helpers.
     */
    private TripPlannerDataHelper() {
    }

    /**
     * Soft-deletes a trip and returns true on success; on SQLException it logs and returns false,
     * and no events are posted because the loop that posts them is skipped.
     */
    public static boolean setDeleted(final PlaceList placeList) {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        // Filled inside the transaction and drained only after it commits, so a rolled-back delete
        // never reaches subscribers.
        final List<Object> eventsToSend = new ArrayList<>();

        try {
            final PlaceListDao placeListDao = coreHelper.getPlaceListDao();
            final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
            final PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                    .getPlaceListToPlaceListItemDao();

            coreHelper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    placeListDao.setDeleted(placeList);
                    // Runs after the list is flagged so the remaining trips of the same guide and
                    // user close the gap left in their order.
                    placeListDao.updateSequenceAfterDeleted(placeList);

                    // For the "My Pins" List, all items are treated like "custom pins"
                    // and thus deleted entirely from the app
                    if (placeList.isMyPinsList()) {
                        // Each mapping is handled on its own, so a pin mapped more than once
                        // yields one removal event per mapping.
                        List<PlaceListToPlaceListItem> mappings = placeListToPlaceListItemDao
                                .getAllFor(placeList);
                        for (PlaceListToPlaceListItem mapping : mappings) {
                            // Removes the pin from every trip it is in, not only this one, and
                            // returns those trips so the event can name them all.
                            List<PlaceList> affectedLists = removePinInternal(mapping.getPlaceListItem(),
                                    placeListItemDao, placeListDao, placeListToPlaceListItemDao);

                            ItemRemovedFromPlaceListsEvent event = new ItemRemovedFromPlaceListsEvent(
                                    mapping.getPlaceListItem(), null, affectedLists);
                            eventsToSend.add(event);
                        }
                    } else {
                        // For an ordinary trip only this trip's mappings are flagged; an item
                        // survives unless no undeleted mapping to it is left anywhere, which the
                        // next call checks.
                        placeListToPlaceListItemDao.setDeletedFor(placeList);
                        placeListToPlaceListItemDao.setItemDeletedWhereAllMappingsDeleted();
                    }

                    eventsToSend.add(new PlaceListDeletedEvent(placeList));

                    // The saved filter options for the guide are cleared because the set of trips
                    // they may refer to has changed.
                    PlaceFilterActivity.deleteSavedOptions(placeList.getGuideId());

                    return null;
                }
            });

            EventBus eventBus = EventBus.getDefault();
            for (Object event : eventsToSend) {
                eventBus.post(event);
            }

            return true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Failed to delete PlaceList " + placeList, e);
        }
        return false;
    }

    /**
     * Creates an empty trip with no initial day marker and returns it after posting a creation
     * event and logging analytics. Pass skipTransaction as true when the caller already has a
     * transaction open; the work then runs directly on the caller's thread and connection. Every
     * exception, including a runtime one from the callable, is rethrown wrapped in SQLException.
     */
    public static PlaceList createPlaceList(final PlaceListType type, final String name, final int color,
                                            final int guideId, final long userId, final Language language, final Date tripStartDate, boolean skipTransaction) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final Callable<PlaceList> command = new Callable<PlaceList>() {
            @Override
            public PlaceList call() throws Exception {
                PlaceListDao placeListDao = coreHelper.getPlaceListDao();
                PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
                PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper.getPlaceListToPlaceListItemDao();
                PlaceListItemDataDao placeListItemDataDao = coreHelper.getPlaceListItemDataDao();
                return TripPlannerDataHelper.createPlaceListInternal(type, name,
                        color, guideId, userId, language, tripStartDate, false, placeListDao, placeListItemDao, placeListToPlaceListItemDao, placeListItemDataDao);
            }
        };

        final PlaceList placeList;
        try {
            placeList = skipTransaction ?
                    command.call() : coreHelper.doInTransactionIfSupported(command);
            // The event and analytics run only after the insert succeeded; an exception from
            // either is also wrapped into the SQLException below.
            EventBus.getDefault().post(new PlaceListCreatedEvent(placeList));
            AnalyticsManager.getInstance().logTripCreated(GuideManager.getInstance().getCachedServerListedGuide(guideId, language));
            return placeList;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Does the inserts shared by every list-creating path without opening a transaction of its
     * own, so callers must wrap it in one. The list gets the next free sequence for its guide and
     * user, an optional start date row, and for standard lists a first day separator.
     */
    private static PlaceList createPlaceListInternal(PlaceListType type, String name, int color,
                                                     int guideId, long userId, Language language, Date tripStartDate, boolean createInitialDay,
                                                     final PlaceListDao placeListDao,
                                                     final PlaceListItemDao placeListItemDao, final PlaceListToPlaceListItemDao placeListToPlaceListItemDao, PlaceListItemDataDao placeListItemDataDao) throws SQLException {

        PlaceList placeList = new PlaceList();

        placeList.setType(type);
        placeList.setName(name);
        placeList.setColor(color);
        placeList.setGuideId(guideId);
        placeList.setUserId(userId);
        placeList.setLanguage(language);

        // Read before create so the new list is ordered after existing trips, for example after
        // trips with sequences 1 to 3 it typically receives the next free value the DAO reports.
        int nextAvailableSequenceNumber = placeListDao.getNextAvailableSequence(guideId, userId);
        placeList.setSequence(nextAvailableSequenceNumber);

        placeListDao.create(placeList);

        if (tripStartDate != null) {
            // The data DAO is taken from the core helper here because it is not among the DAOs
            // passed in.
            DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            PlaceListDataDao placeListDataDao = coreHelper.getPlaceListDataDao();

            // The start date is stored as whole Unix seconds in text form; a Date whose getTime()
            // is 86,400,000 becomes the value "86400", and any milliseconds are dropped by integer
            // division.
            PlaceListData data = new PlaceListData(placeList, PlaceListDataType.TRIP_START_DATE,
                    String.valueOf(tripStartDate.getTime() / 1000));
            placeListDataDao.create(data);
        }

        // Only standard lists get a day separator; a My Pins list has no days.
        if (type == PlaceListType.STANDARD_LIST) {
            PlaceListItem separatorPlaceListItem = new PlaceListItem();
            separatorPlaceListItem.setType(PlaceListItemType.SEPARATOR);
            // The separator item must be inserted first so it has an ID before the mapping and
            // data rows reference it.
            placeListItemDao.create(separatorPlaceListItem);
            if (createInitialDay) {
                PlaceListItemData placeListItemDataAutoGen = new PlaceListItemData(separatorPlaceListItem,
                        PlaceListItemDataType.AUTO_GENERATED_DAY, "1");
                // Marks the separator as day 1 with the value "1" when the caller asked for an
                // initial day.
                placeListItemDataDao.createOrUpdate(placeListItemDataAutoGen);
            }
            PlaceListToPlaceListItem separatorPlaceListItemMapping = new PlaceListToPlaceListItem(placeList,
                    separatorPlaceListItem);
            // Sequence 1 puts the first day separator at the top of the freshly created list.
            separatorPlaceListItemMapping.setSequence(1);
            placeListToPlaceListItemDao.create(separatorPlaceListItemMapping);
        }

        // Cleared on creation as well as deletion, so filters for the guide never point at an
        // outdated list set.
        PlaceFilterActivity.deleteSavedOptions(guideId);

        return placeList;
    }

    public static PlaceList createMyDestinationList(final int guideId, final long userId, String locationShortName, Language language, Context context, boolean skipTransaction)
            throws SQLException {

        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final Callable<PlaceList> command = new Callable<PlaceList>() {
            @Override
            public PlaceList call() throws Exception {
                PlaceListDao placeListDao = coreHelper.getPlaceListDao();
                PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
                PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper.getPlaceListToPlaceListItemDao();
                PlaceListItemDataDao placeListItemDataDao = coreHelper.getPlaceListItemDataDao();
                return createMyDestinationListInternal(guideId, userId, locationShortName, language, context,
                        placeListDao, placeListItemDao, placeListToPlaceListItemDao, placeListItemDataDao);
            }
        };

        final PlaceList placeList;
        if (!skipTransaction) {
            placeList = coreHelper.doInTransactionIfSupported(command);
        } else {
            try {
                placeList = command.call();
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
        EventBus.getDefault().post(new PlaceListCreatedEvent(placeList));

        return placeList;
    }

    private static PlaceList createMyDestinationListInternal(int guideId, long userId, String locationShortName, Language language, Context context,
                                                             final PlaceListDao placeListDao,
                                                             final PlaceListItemDao placeListItemDao, final PlaceListToPlaceListItemDao placeListToPlaceListItemDao,
                                                             PlaceListItemDataDao placeListItemDataDao)
            throws SQLException {

        // The name comes from a string resource that takes the location's short name as its format
        // argument.
        String placeListName = context.getString(R.string.trip_planner_my_destination_trip_name, locationShortName);
        // An empty list is passed, so the colour is chosen without regard to the colours of the
        // user's existing trips.
        int color = TripPlannerDecorationHelper.getLeastUsedColor(Collections.<PlaceList>emptyList());
        return createPlaceListInternal(PlaceListType.STANDARD_LIST, placeListName, color,
                guideId, userId, language, null, true, placeListDao, placeListItemDao, placeListToPlaceListItemDao, placeListItemDataDao);
    }

    /**
     * Returns the trips of one guide and user in the DAO's order and also posts them in a loaded
     * event, so subscribers receive the result even when the caller ignores it.
     */
    public static List<PlaceList> getAllPlaceLists(int guideId, long userId) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListDao placeListDao = coreHelper.getPlaceListDao();

        List<PlaceList> placeLists = placeListDao.getAllOrdered(guideId, userId);

        EventBus.getDefault().post(new PlaceListsLoadedEvent(placeLists));

        return placeLists;
    }

    /**
     * Runs the load on a background worker; results arrive only through the loaded event, and a
     * failure is just logged with no event posted.
     */
    static void getAllPlaceListsAsync(final int guideId, final long userId) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    getAllPlaceLists(guideId, userId);
                } catch (SQLException e) {
                    TwLog.e(TripPlannerDataHelper.class, "Could not load placeLists!", e);
                }
            }
        });
    }

    /**
     * Delegates to the mapping DAO to find the first entry of the trip that is not a day
     * separator.
     */
    public static PlaceListItem getFirstNonSeparatorChild(PlaceList placeList) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

        return mappingDao.getFirstNonSeparatorChild(placeList);
    }

    /**
     * Counts the trip's entries that are not day separators, so day markers don't inflate the
     * number of places.
     */
    public static int getNonSeparatorChildCount(PlaceList placeList) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

        return mappingDao.getNonSeparatorChildCount(placeList);
    }

    /**
     * Removes one item mapping from a day and returns whether the transaction completed. If the
     * removed mapping is the one the day separator names as its home base, the home base data row
     * is also deleted.
     */
    public static boolean removeMappingFromDay(final PlaceListToPlaceListItem placeListItemMapping,
                                               final PlaceListToPlaceListItem dayPlaceListItemMapping) {
        final DatabaseHelper coreHelper;
        final PlaceListToPlaceListItemDao placeListToPlaceListItemDao;

        boolean transactionSuccessful = false;

        try {
            coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            placeListToPlaceListItemDao = coreHelper.getPlaceListToPlaceListItemDao();

            // Find out if the homeBaseId is set to the mapping that will be deleted.
            // If that is the case, also delete the ID
            PlaceListItemData homebaseMappingData = dayPlaceListItemMapping.getPlaceListItem()
                    .getData(PlaceListItemDataType.HOME_BASE_ID, false);
            // Parsed before the transaction starts so it can be compared inside the callable; it
            // stays null when the day has no home base, and then the equals check below is false.
            final UUID homebaseMappingId = homebaseMappingData != null ?
                    UUID.fromString(homebaseMappingData.getValue()) : null;

            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Flag, close the sequence gap, then drop items left with no live mappings;
                    // the shift must follow the flag so the deleted row is not counted among those
                    // moved.
                    placeListToPlaceListItemDao.setDeleted(placeListItemMapping);
                    placeListToPlaceListItemDao.updateSequenceAfterDelete(placeListItemMapping);
                    placeListToPlaceListItemDao.setItemDeletedWhereAllMappingsDeleted();

                    // Equals is called on the mapping's own ID, so a null home base ID simply
                    // fails the match.
                    if (placeListItemMapping.getPlaceListToPlaceListItemId().equals(homebaseMappingId)) {
                        coreHelper.getPlaceListItemDataDao()
                                .updateDeleted(homebaseMappingData);
                    }

                    // The stored last-optimized time of the day is reset to 0. This preference
                    // write is not part of the database transaction and is not rolled back with
                    // it.
                    UserSharedPreferences.get()
                            .setLastOptimizedDay(dayPlaceListItemMapping.getPlaceListToPlaceListItemId(),
                                    0L);
                    return null;
                }
            });

            transactionSuccessful = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to remove mapping: "
                    + placeListItemMapping, e);
        }

        return transactionSuccessful;
    }

    /**
     * Appends an item as the last entry of a day and returns whether it succeeded. Example: with
     * the day separator at sequence 4 and the day's last entry at 7, entries after 7 move up by
     * one and the new mapping takes 8.
     */
    public static boolean addItemToDay(final PlaceList placeList, final PlaceListToPlaceListItem daySeparatorMapping,
                                       final PlaceListItem placeListItem) {
        final DatabaseHelper coreHelper;
        final PlaceListToPlaceListItemDao placeListToPlaceListItemDao;

        boolean transactionSuccessful = false;

        try {
            coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            placeListToPlaceListItemDao = coreHelper.getPlaceListToPlaceListItemDao();
            // Read before the transaction, so the insert position is fixed from the state at call
            // time.
            final int lastSequenceInDay = placeListToPlaceListItemDao.getLastSequenceInDay(
                    daySeparatorMapping.getPlaceList().getPlaceListId(),
                    daySeparatorMapping.getSequence());

            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Touches the modified date of the day's range from its separator to its last
                    // entry so the change is picked up by sync.
                    placeListToPlaceListItemDao.updateModified(placeList.getPlaceListId(),
                            daySeparatorMapping.getSequence(), lastSequenceInDay);

                    // Opens the slot at lastSequenceInDay + 1 by shifting every later entry up by
                    // one before the insert.
                    placeListToPlaceListItemDao.incrementSequenceAfter(placeList, lastSequenceInDay, 1);

                    PlaceListToPlaceListItem placeListItemMapping = new PlaceListToPlaceListItem(placeList, placeListItem);
                    // Append the item to the end of the day
                    placeListItemMapping.setSequence(lastSequenceInDay + 1);
                    placeListToPlaceListItemDao.create(placeListItemMapping);

                    return null;
                }
            });

            // Analytics runs only after commit and only for PIN and GARSAVEX_LOCATION items. Other
            // types log nothing.
            switch (placeListItem.getType()) {
                // Custom pins are logged with the item itself.
                case PIN:
                    AnalyticsManager.getInstance().logAddedToTrip(placeListItem);
                    break;
                case GARSAVEX_LOCATION:
                    // Location items are logged by their type label, looked up from the stored
                    // location type ID.
                    LocationTypeLabel locationTypeLabel = LocationTypeLabel.fromId(placeListItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID));
                    AnalyticsManager.getInstance().logAddedToTrip(locationTypeLabel);
                    break;
            }

            transactionSuccessful = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Failed to add item " + placeListItem + " to day " + daySeparatorMapping,
                    e);
        }

        return transactionSuccessful;
    }

    /**
     * Inserts several places in the given order directly after sequence afterSequence of a day,
     * reusing existing items where possible. Example: afterSequence 5 with three IDs shifts later
     * entries up by three and creates mappings at 6, 7 and 8. Lookups happen before the
     * transaction; all inserts happen inside it. Returns false on SQLException.
     */
    public static boolean addPlacesToToDay(final PlaceList placeList, final PlaceListToPlaceListItem daySeparatorMapping,
                                           final int afterSequence, Language language, final List<PlaceId> placeIds) {
        final DatabaseHelper coreHelper;
        final DatabaseHelper guideHelper;
        final PlaceListItemDao placeListItemDao;
        final PlaceListToPlaceListItemDao placeListToPlaceListItemDao;
        final PlaceListItemDataDao itemDataDao;
        final Map<Integer, PlaceListItem> locationIdToItem;
        final Map<UUID, PlaceListItem> itemIdToItem;
        final Map<Integer, GuideLocation> newLocationIdToLocation;

        boolean success = false;

        try {
            coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            placeListItemDao = coreHelper.getPlaceListItemDao();
            placeListToPlaceListItemDao = coreHelper.getPlaceListToPlaceListItemDao();
            itemDataDao = coreHelper.getPlaceListItemDataDao();
            // Collects the location IDs of the location-type entries only; mapNotNull drops the
            // null returned for other types.
            List<Integer> newLocationIds = CollectionUtils.mapNotNull(placeIds, new Mapper<PlaceId, Integer>() {
                @Override
                public Integer apply(PlaceId placeId) {
                    return placeId.type == PlaceListItemType.GARSAVEX_LOCATION ? placeId.locationId : null;
                }
            });

            // Guide locations are read from the guide's own database in the requested language, to
            // fill in data for items that don't exist yet.
            guideHelper = DBHelperFactory.getHelper(placeList.getGuideId(), DatabaseType.GUIDES);
            List<GuideLocation> newLocations = guideHelper.getGuideLocationDao()
                    .getForLocationIds(placeList.getGuideId(), language, newLocationIds);
            newLocationIdToLocation = CollectionUtils.associateBy(newLocations, new KeySelector<GuideLocation, Integer>() {
                @Override
                public Integer apply(GuideLocation input) {
                    return input.getLocationId();
                }
            });

            // Existing undeleted items for these locations are reused so a place already in some
            // trip keeps a single item across trips.
            List<PlaceListItem> existingItems = placeListItemDao.getNonDeletedItemsForPois(newLocationIds);
            locationIdToItem = CollectionUtils.associateBy(existingItems, new KeySelector<PlaceListItem, Integer>() {
                @Override
                public Integer apply(PlaceListItem placeListItem) {
                    return placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID);
                }
            });

            // Collects item IDs for the entries that are not locations, such as pins, so those
            // existing items can be mapped directly.
            List<UUID> newItemIds = CollectionUtils.mapNotNull(placeIds, new Mapper<PlaceId, UUID>() {
                @Override
                public UUID apply(PlaceId input) {
                    return input.type != PlaceListItemType.GARSAVEX_LOCATION ? input.itemId : null;
                }
            });
            List<PlaceListItem> existingItemsForIds = placeListItemDao.getNonDeletedItemsForIds(newItemIds);
            itemIdToItem = CollectionUtils.associateBy(existingItemsForIds, new KeySelector<PlaceListItem, UUID>() {
                @Override
                public UUID apply(PlaceListItem input) {
                    return input.getPlaceListItemId();
                }
            });


            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    // first update sequence and change modified date
                    int count = placeIds.size();

                    // Marks the day range up to the insertion point as modified so sync picks up
                    // the change.
                    placeListToPlaceListItemDao.updateModified(placeList.getPlaceListId(),
                            daySeparatorMapping.getSequence(), afterSequence);

                    // Shifts by the full count in one step so the whole block of new sequences is
                    // free before any insert.
                    placeListToPlaceListItemDao.incrementSequenceAfter(placeList, afterSequence, count);

                    for (int i = 0; i < count; i++) {
                        PlaceId placeId = placeIds.get(i);
                        PlaceListItem placeItem;

                        if (placeId.type == PlaceListItemType.GARSAVEX_LOCATION) {
                            // Lookup by location ID; a miss means the place has no live item yet
                            // and one is built below.
                            placeItem = locationIdToItem.get(placeId.locationId);
                            if (placeItem == null) {
                                GuideLocation location = newLocationIdToLocation.get(placeId.locationId);

                                placeItem = new PlaceListItem();
                                placeItem.setType(PlaceListItemType.GARSAVEX_LOCATION);
                                // Created before its data rows so they can reference the generated
                                // item ID.
                                placeListItemDao.create(placeItem);

                                // Stores the trip's guide ID as text, matching how every data
                                // value here is stored as a string.
                                itemDataDao.create(new PlaceListItemData(placeItem, PlaceListItemDataType.GUIDE_ID,
                                        String.valueOf(placeList.getGuideId())));

                                // ATTRIBUTES FROM SERVER GUIDE LOCATION
                                itemDataDao.create(
                                        new PlaceListItemData(placeItem,
                                                PlaceListItemDataType.LOCATION_ID, String.valueOf(location
                                                .getLocationId())));
                                itemDataDao.create(
                                        new PlaceListItemData(placeItem,
                                                PlaceListItemDataType.NAME, location.getName()));
                                itemDataDao.create(
                                        new PlaceListItemData(placeItem,
                                                PlaceListItemDataType.LOCATION_TYPE_ID, String.valueOf(location
                                                .getCategorySubId())));
                                itemDataDao.create(
                                        new PlaceListItemData(placeItem,
                                                PlaceListItemDataType.LATITUDE, String.valueOf(location
                                                .getLatitude())));
                                itemDataDao.create(
                                        new PlaceListItemData(placeItem,
                                                PlaceListItemDataType.LONGITUDE, String.valueOf(location
                                                .getLongitude())));

                                // Analytics calls run inside the transaction, so they fire even if
                                // a later step rolls it back.
                                AnalyticsManager.getInstance().logAddedToTrip(location.getLocationTypeLabel());
                            } else {
                                LocationTypeLabel typeLabel = LocationTypeLabel.fromId(placeItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID));
                                AnalyticsManager.getInstance().logAddedToTrip(typeLabel);
                            }
                        } else {
                            // Non-location entries are expected to name an existing undeleted item
                            // found in the earlier ID lookup.
                            placeItem = itemIdToItem.get(placeId.itemId);
                            if (placeItem.getType() == PlaceListItemType.PIN) {
                                AnalyticsManager.getInstance().logAddedToTrip(placeItem);
                            }
                        }

                        PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, placeItem);
                        // The i-th place lands at afterSequence + 1 + i, preserving the order of
                        // placeIds.
                        mapping.setSequence(afterSequence + 1 + i);
                        placeListToPlaceListItemDao.create(mapping);
                    }

                    return null;
                }
            });

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Failed to add POIs " + placeIds + " after sequence " +
                            afterSequence + " in PlaceList " + placeList, e);
        }

        return success;
    }

    /**
     * Remove an item from a {@link PlaceList}. If {@code placeList} is
     * {@link PlaceListType#MY_PINS_LIST My Pins-List}, the item is deleted
     * entirely from the app, from <b>all</b> {@link PlaceList PlaceLists} it is
     * added to.
     */
    public static boolean removeItemFromPlaceList(final PlaceListItem placeListItem, final PlaceList placeList, Language language) {
        // Returns true after posting the single removal event, or false after logging an
        // SQLException; the event is built inside the transaction and posted only after it
        // commits.
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        try {
            final PlaceListDao placeListDao = coreHelper.getPlaceListDao();
            final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
            final PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                    .getPlaceListToPlaceListItemDao();

            final Holder<Object> eventHolder = new Holder<>();

            coreHelper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Only a custom pin taken out of My Pins is removed from every trip; any other
                    // combination only removes it from this trip.
                    if (placeList.isMyPinsList() && placeListItem.isCustomPin()) {
                        List<PlaceList> affectedLists = removePinInternal(placeListItem,
                                placeListItemDao, placeListDao, placeListToPlaceListItemDao);

                        eventHolder.set(new ItemRemovedFromPlaceListsEvent(placeListItem, null,
                                affectedLists));
                    } else {
                        // Fetched before flagging so its sequence is known for the shift that
                        // follows.
                        PlaceListToPlaceListItem mappingToDelete = placeListToPlaceListItemDao
                                .getFirstMapping(placeList, placeListItem);
                        // Flags every mapping of this item in this trip, but only the first
                        // mapping's sequence is used to close the gap.
                        placeListToPlaceListItemDao.setDeletedFor(placeListItem, placeList);
                        placeListToPlaceListItemDao.updateSequenceAfterDelete(mappingToDelete);
                        placeListToPlaceListItemDao.setItemDeletedWhereAllMappingsDeleted();

                        // The point of interest is looked up for the event; it is null for
                        // non-location items.
                        eventHolder.set(new ItemRemovedFromPlaceListsEvent(placeListItem, getPoiForItem(placeListItem, placeList.getGuideId(), language), placeList));
                    }

                    return null;
                }
            });

            EventBus eventBus = EventBus.getDefault();
            eventBus.post(eventHolder.get());

            return true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Failed to remove item from placelist: " + placeListItem + ", " + placeList,
                    e);
        }
        return false;
    }

    /**
     * Removes a guide point of interest from one trip and posts a removal event; unlike
     * removeItemFromPlaceList, SQL errors propagate to the caller.
     */
    public static void removePoiFromPlaceList(final ServerSideChapter poi, final PlaceList placeList) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                .getPlaceListToPlaceListItemDao();

        final Holder<Object> eventHolder = new Holder<>();
        coreHelper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Finds the shared undeleted item that represents this point of interest across
                // trips.
                PlaceListItem tripPlaceListItem = placeListItemDao.getNonDeletedItemForPoi(poi);
                PlaceListToPlaceListItem mappingToDelete = placeListToPlaceListItemDao
                        .getFirstMapping(placeList, tripPlaceListItem);
                placeListToPlaceListItemDao.setDeletedFor(tripPlaceListItem, placeList);
                placeListToPlaceListItemDao.updateSequenceAfterDelete(mappingToDelete);
                placeListToPlaceListItemDao.setItemDeletedWhereAllMappingsDeleted();

                eventHolder.set(new ItemRemovedFromPlaceListsEvent(tripPlaceListItem, poi, placeList));
                return null;
            }
        });

        EventBus eventBus = EventBus.getDefault();
        eventBus.post(eventHolder.get());
    }

    /**
     * Returns the live item that represents the point of interest, from the DAO lookup.
     */
    public static PlaceListItem getNonDeletedItemForPoi(ServerSideChapter point) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListItemDao itemDao = coreHelper.getPlaceListItemDao();

        return itemDao.getNonDeletedItemForPoi(point);
    }

    /**
     * Resolves a location item back to its guide chapter in the given language. Returns null for
     * items of any other type, and also logs a warning and returns null when the item has no
     * location ID.
     */
    public static ServerSideChapter getPoiForItem(PlaceListItem item, int guideId, Language language) throws SQLException {
        if (item.getType() != PlaceListItemType.GARSAVEX_LOCATION) {
            return null;
        }

        Integer locationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
        if (locationId == null) {
            TwLog.w(TripPlannerDataHelper.class, "Could not find location ID for item: " + item);
            return null;
        }

        DatabaseHelper guideHelper = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES);

        // Queried in the guide's own database, keyed by guide, language and the stored location
        // ID.
        return guideHelper.getServerSideChapterDao()
                .findServerSideChapter(guideId, 0, language, locationId);
    }

    /**
     * Adds a point of interest at the end of a trip, reusing the live item for it or creating one,
     * and posts an added event that carries the point of interest. Returns the new mapping.
     */
    public static PlaceListToPlaceListItem addPoiToPlaceList(final ServerSideChapter poi,
                                                             final PlaceList placeList) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                .getPlaceListToPlaceListItemDao();

        PlaceListToPlaceListItem placeListItemMapping = coreHelper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
            @Override
            public PlaceListToPlaceListItem call() throws Exception {
                PlaceListItem placeListItem = placeListItemDao.getNonDeletedItemForPoi(poi);

                // if not yet present in PlaceListItem-table, create it
                if (placeListItem == null) {
                    // Created inside the same transaction, so a failed mapping insert also rolls
                    // back the new item.
                    placeListItem = TripPlannerDataHelper.createItemForPoi(poi, placeListItemDao);
                }

                PlaceListToPlaceListItem placeListItemMapping = new PlaceListToPlaceListItem(placeList,
                        placeListItem);

                // The next free sequence is read inside the transaction so the appended position
                // matches the state being written.
                int nextAvailableSequence = placeListToPlaceListItemDao
                        .getNextAvailableSequence(placeList);
                placeListItemMapping.setSequence(nextAvailableSequence);
                placeListToPlaceListItemDao.create(placeListItemMapping);

                return placeListItemMapping;
            }
        });

        EventBus.getDefault()
                .post(new ItemAddedToPlaceListEvent(placeListItemMapping, placeList,
                        placeListItemMapping.getPlaceListItem(), poi));

        return placeListItemMapping;
    }

    /**
     * Appends an existing item to the end of a trip and posts an added event with no point of
     * interest attached. No item is created here, so the caller must pass a persisted item.
     */
    public static PlaceListToPlaceListItem addItemToPlaceList(final PlaceListItem placeListItem,
                                                              final PlaceList placeList) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                .getPlaceListToPlaceListItemDao();

        PlaceListToPlaceListItem placeListItemMapping = coreHelper
                .doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
                    @Override
                    public PlaceListToPlaceListItem call() throws Exception {
                        PlaceListToPlaceListItem placeListItemMapping = new PlaceListToPlaceListItem(
                                placeList, placeListItem);

                        int nextAvailableSequence = placeListToPlaceListItemDao
                                .getNextAvailableSequence(placeList);
                        placeListItemMapping.setSequence(nextAvailableSequence);
                        placeListToPlaceListItemDao.create(placeListItemMapping);

                        return placeListItemMapping;
                    }
                });

        EventBus.getDefault().post(
                new ItemAddedToPlaceListEvent(placeListItemMapping, placeList, placeListItem, null));

        return placeListItemMapping;
    }

    /**
     * Creates a custom pin, stores its attributes as data rows, appends it to the guide's My Pins
     * list (creating that list if needed) and returns the mapping. Events are posted after commit:
     * a list-created event first when the list was new, then the item-added event; pin analytics
     * is logged last.
     */
    public static PlaceListToPlaceListItem createCustomPin(final PlaceItemPinType pinType, final String name,
                                                           final double latitude, final double longitude, final String address,
                                                           final String notes, final Guide guide, final long userId, final Context context, final boolean isNewTripPage) throws SQLException {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final PlaceListDao placeListDao = coreHelper.getPlaceListDao();
        final PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao placeListItemMappingDao = coreHelper
                .getPlaceListToPlaceListItemDao();
        final PlaceListItemDataDao placeListItemDataDao = coreHelper.getPlaceListItemDataDao();

        // Sized for at most two events: the optional list creation and the item addition.
        final List<Object> eventsToSend = new ArrayList<>(2);

        PlaceListToPlaceListItem placeListItemMapping = coreHelper
                .doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
                    @Override
                    public PlaceListToPlaceListItem call() throws Exception {

                        // First, create the item
                        PlaceListItem placeListItem = new PlaceListItem();
                        placeListItem.setType(PlaceListItemType.PIN);
                        placeListItemDao.create(placeListItem);

                        // The empty foreign collection is attached after the item has an ID so
                        // that each add below is written for this item.
                        placeListItemDao.assignEmptyForeignCollection(placeListItem, "mItemsData");
                        ForeignCollection<PlaceListItemData> itemData = placeListItem.getItemsData();

                        itemData.add(new PlaceListItemData(placeListItem, PlaceListItemDataType.GUIDE_ID,
                                String.valueOf(guide.getGuideId())));
                        itemData.add(new PlaceListItemData(placeListItem, PlaceListItemDataType.PIN_TYPE_ID,
                                String.valueOf(pinType.getId())));
                        itemData.add(
                                new PlaceListItemData(placeListItem, PlaceListItemDataType.NAME, name));
                        itemData.add(new PlaceListItemData(placeListItem, PlaceListItemDataType.LATITUDE,
                                String.valueOf(latitude)));
                        itemData.add(new PlaceListItemData(placeListItem, PlaceListItemDataType.LONGITUDE,
                                String.valueOf(longitude)));
                        // Null address or notes are stored as an empty string so every pin has
                        // these rows.
                        itemData.add(new PlaceListItemData(placeListItem, PlaceListItemDataType.ADDRESS,
                                address != null ? address : ""));
                        itemData.add(new PlaceListItemData(placeListItem, PlaceListItemDataType.NOTES,
                                notes != null ? notes : ""));

                        // Looked up inside the transaction so a concurrent creation path sees a
                        // consistent state for the My Pins list.
                        PlaceList myPinsList = getMyPinsList(guide, userId, placeListDao);
                        if (myPinsList == null) {
                            myPinsList = createMyPinsListInternal(guide.getGuideId(), userId,
                                    guide.getLanguage(), context, placeListDao, placeListItemDao,
                                    placeListItemMappingDao, placeListItemDataDao);

                            eventsToSend.add(new PlaceListCreatedEvent(myPinsList));
                        }

                        PlaceListToPlaceListItem placeListItemMapping = new PlaceListToPlaceListItem(
                                myPinsList, placeListItem);
                        // Appends after the last entry of the My Pins list.
                        int nextSequence = placeListItemMappingDao.getNextAvailableSequence(myPinsList);
                        placeListItemMapping.setSequence(nextSequence);
                        placeListItemMappingDao.create(placeListItemMapping);

                        eventsToSend.add(new ItemAddedToPlaceListEvent(placeListItemMapping,
                                placeListItemMapping.getPlaceList(),
                                placeListItemMapping.getPlaceListItem(), null));

                        return placeListItemMapping;
                    }
                });

        EventBus eventBus = EventBus.getDefault();
        for (Object event : eventsToSend) {
            eventBus.post(event);
        }

        AnalyticsManager.getInstance().logPinCreated(isNewTripPage);
        return placeListItemMapping;
    }

    /**
     * Thin wrapper that asks the DAO for this guide's My Pins list of the user; it returns
     * whatever the DAO gives, including null when none exists.
     */
    private static PlaceList getMyPinsList(Guide guide, long userId, PlaceListDao placeListDao)
            throws SQLException {
        return placeListDao.getMyPinsList(guide, userId);
    }

    /**
     * The My Pins list is black, named from a string resource, and built through the shared
     * creation path with createInitialDay set, although the separator branch only applies to
     * standard lists.
     */
    private static PlaceList createMyPinsListInternal(int guideId, long userId, Language language, Context context,
                                                      final PlaceListDao placeListDao, final PlaceListItemDao placeListItemDao,
                                                      final PlaceListToPlaceListItemDao placeListToPlaceListItemDao, PlaceListItemDataDao placeListItemDataDao) throws SQLException {
        return createPlaceListInternal(PlaceListType.MY_PINS_LIST,
                context.getString(R.string.trip_planner_my_pins_name),
                Color.BLACK, guideId, userId, language, null, true, placeListDao,
                placeListItemDao, placeListToPlaceListItemDao, placeListItemDataDao);
    }

    /**
     * Removes a pin from every trip that holds it and returns those trips. The trips are read
     * before flagging, because afterwards the pin's mappings are deleted; then each trip's gaps
     * are closed and any home base entries pointing at the removed mappings are deleted.
     */
    private static List<PlaceList> removePinInternal(PlaceListItem pinPlaceListItem,
                                                     PlaceListItemDao placeListItemDao, PlaceListDao placeListDao,
                                                     PlaceListToPlaceListItemDao placeListToPlaceListItemDao) throws SQLException {

        PlaceListItemDataDao itemDataDao = DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListItemDataDao();

        List<PlaceList> placeLists = placeListDao.getAllWithItem(pinPlaceListItem);
        placeListToPlaceListItemDao.setDeletedFor(pinPlaceListItem);
        // Flags the item itself, not just its mappings, so the pin disappears from the app
        // entirely.
        placeListItemDao.setDeleted(pinPlaceListItem);

        for (PlaceList placeList : placeLists) {
            List<PlaceListToPlaceListItem> deletedMappings = placeListToPlaceListItemDao
                    .getPlaceListItemMappingsOrdered(placeList, pinPlaceListItem);

            // Mappings arrive in ascending order, and each earlier shift moves later ones down by
            // one. Example: mappings at 3 and 7; after closing the gap at 3, the one at 7 is
            // really at 6, so 7 - 1 = 6 is used.
            for (int i = 0, count = deletedMappings.size(); i < count; i++) {
                PlaceListToPlaceListItem mapping = deletedMappings.get(i);
                // Each subsequent of the deleted mappings is after
                // the previous one, so the indices shift by as many
                mapping.setSequence(mapping.getSequence() - i);
                placeListToPlaceListItemDao.updateSequenceAfterDelete(mapping);
                // Day separators whose home base was this mapping lose that data row.
                itemDataDao.updateDeleted(PlaceListItemDataType.HOME_BASE_ID,
                        mapping.getPlaceListToPlaceListItemId().toString());
            }
        }

        return placeLists;
    }

    /**
     * Builds a location item from a guide point of interest, writing its guide, location, type,
     * coordinates and title as data rows; no mapping is created here.
     */
    private static PlaceListItem createItemForPoi(ServerSideChapter point,
                                                  PlaceListItemDao placeListItemDao) throws SQLException {
        PlaceListItem placeListItem = new PlaceListItem();
        placeListItem.setType(PlaceListItemType.GARSAVEX_LOCATION);
        placeListItemDao.create(placeListItem);

        // Attached after create so the item has an ID for the foreign collection adds.
        placeListItemDao.assignEmptyForeignCollection(placeListItem, "mItemsData");

        ForeignCollection<PlaceListItemData> placeListItemData = placeListItem.getItemsData();

        placeListItemData.add(new PlaceListItemData(placeListItem, PlaceListItemDataType.GUIDE_ID,
                String.valueOf(point.getGuideId())));

        // ATTRIBUTES FROM SERVER SIDE POINT
        placeListItemData.add(new PlaceListItemData(placeListItem, PlaceListItemDataType.LOCATION_ID,
                String.valueOf(point.getLocationId())));
        placeListItemData.add(new PlaceListItemData(placeListItem,
                PlaceListItemDataType.LOCATION_TYPE_ID, String.valueOf(point.getLocationTypeLabel().id)));
        placeListItemData.add(new PlaceListItemData(placeListItem,
                PlaceListItemDataType.LATITUDE, String.valueOf(point.getLatitude())));
        placeListItemData.add(new PlaceListItemData(placeListItem,
                PlaceListItemDataType.LONGITUDE, String.valueOf(point.getLongitude())));
        placeListItemData.add(
                new PlaceListItemData(placeListItem, PlaceListItemDataType.NAME, point.getTitle()));

        return placeListItem;
    }

    /**
     * True when the DAO reports at least one trip for this guide and user.
     */
    public static boolean hasAnyPlaceLists(int guideId, long userId) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListDao placeListDao = coreHelper.getPlaceListDao();
        return placeListDao.hasAny(guideId, userId);
    }

    /**
     * Next free entry sequence inside one trip, as the mapping DAO reports it.
     */
    public static int getNextAvailableSequence(PlaceList placeList) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                .getPlaceListToPlaceListItemDao();
        return placeListToPlaceListItemDao.getNextAvailableSequence(placeList);
    }

    /**
     * Next free trip sequence for a guide and user, as the list DAO reports it.
     */
    public static int getNextAvailableSequence(int guideId, long userId)
            throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListDao placeListDao = coreHelper.getPlaceListDao();
        return placeListDao.getNextAvailableSequence(guideId, userId);
    }

    /**
     * Counts the user's trips in a guide that contain the location, posts the count in an event,
     * and returns it.
     */
    public static int determineAddedToTripCount(int locationId, int guideId, long userId)
            throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListDao placeListDao = coreHelper.getPlaceListDao();
        int count = placeListDao.getAddedToTripCount(locationId, guideId, userId);
        EventBus.getDefault()
                .post(new DeterminedAddedToTripCountEvent(locationId, guideId, userId, count));
        return count;
    }

    /**
     * Same count keyed by item ID, for items such as pins that have no location ID.
     */
    public static int determineAddedToTripCount(UUID placeListItemId, int guideId, long userId)
            throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListDao placeListDao = coreHelper.getPlaceListDao();
        int count = placeListDao.getAddedToTripCount(placeListItemId, guideId, userId);
        EventBus.getDefault()
                .post(new DeterminedAddedToTripCountEvent(placeListItemId, guideId, userId, count));
        return count;
    }

    /**
     * Moves one trip in the user's trip order by delegating to the DAO; isDown gives the direction
     * of the move.
     */
    public static void updatePlaceListSequenceAfterReorder(int guideId, long userId,
                                                           UUID placeListId, int sequenceBefore, int sequenceAfter, boolean isDown) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListDao placeListDao = coreHelper.getPlaceListDao();
        placeListDao.updateSequenceAfterReorder(guideId, userId, placeListId, sequenceBefore,
                sequenceAfter, isDown);
    }

    /**
     * Reorders an entry inside a trip, then marks the destination day from its separator to its
     * last entry as modified, all in one transaction. The day range is read after the reorder, so
     * it reflects the new positions.
     */
    public static boolean updatePlaceListItemSequenceAfterReorder(final UUID placeListId,
                                                                  final UUID placeListItemId, final int dayPlaceListItemSequence, final int sequenceBefore, final int sequenceAfter, final boolean isDown) {

        boolean success = false;

        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            final PlaceListToPlaceListItemDao dao = coreHelper.getPlaceListToPlaceListItemDao();

            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    dao.updateSequenceAfterReorder(placeListId, placeListItemId, sequenceBefore,
                            sequenceAfter, isDown);

                    int lastSequenceInDay = dao.getLastSequenceInDay(placeListId,
                            dayPlaceListItemSequence);
                    dao.updateModified(placeListId, dayPlaceListItemSequence, lastSequenceInDay);
                    return null;
                }
            });

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to update PlaceListItemSequences!");
        }

        return success;
    }

    /**
     * Reorders an entry without a day context and without a transaction or modified-date update;
     * returns false on SQLException.
     */
    public static boolean updatePlaceListItemSequenceAfterReorder(UUID placeListId,
                                                                  UUID placeListItemId, int sequenceBefore, int sequenceAfter, boolean isDown) {

        boolean success = false;

        try {
            DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            PlaceListToPlaceListItemDao dao = coreHelper.getPlaceListToPlaceListItemDao();

            dao.updateSequenceAfterReorder(placeListId, placeListItemId, sequenceBefore,
                    sequenceAfter, isDown);

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to update PlaceListItemSequences!");
        }

        return success;
    }

    /**
     * Writes the listed data rows of an item in one transaction and then posts an update event
     * with the same type list. Each type must already have a data row on the item, since the row
     * fetched with getData is passed straight to update.
     */
    public static void updatePlaceListItemData(final PlaceListItem placeListItem,
                                               final List<PlaceListItemDataType> dataTypesToUpdate) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        // Typed as a raw Dao because only the generic update call is used.
        final Dao placeListItemDataDao = coreHelper
                .getPlaceListItemDataDao();

        coreHelper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (PlaceListItemDataType type : dataTypesToUpdate) {
                    PlaceListItemData dataToUpdate = placeListItem.getData(type, false);
                    placeListItemDataDao.update(dataToUpdate);
                }
                return null;
            }
        });

        EventBus bus = EventBus.getDefault();
        bus.post(new PlaceListItemDataUpdatedEvent(placeListItem, dataTypesToUpdate));
    }

    /**
     * Reacts to a user switch: zero is treated as no user and does nothing; otherwise anonymous
     * trips are linked to the user and a non-forced sync runs on the calling thread.
     */
    public static void onUserChanged(long userId) {
        if (userId == 0L) {
            return;
        }
        linkUnlinkedPlaceLists(userId);
        TripPlannerDataHelper.syncTrips(userId,
                false, AppState.getInstance().getApplicationContext(), LanguageManager.getInstance().getAppLanguage(), false);
    }

    /**
     * IDs of this guide's trips that the DAO reports as having changes not yet synced.
     */
    public static Set<UUID> getUnsyncedPlaceListIds(int guideId, long userId)
            throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListDao placeListDao = coreHelper.getPlaceListDao();

        return placeListDao.getIdsWithUnsyncedChanges(guideId, userId);
    }

    /**
     * Links trips without a user to this user and returns how many were linked, or 0 on failure;
     * exactly one of the success or failure events is posted.
     */
    public static int linkUnlinkedPlaceLists(long userId) {
        int count = 0;
        try {
            DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            PlaceListDao placeListDao = coreHelper.getPlaceListDao();

            count = placeListDao.linkUnlinkedToUser(userId);
            EventBus.getDefault().post(new PlaceListLinkingSuccessfulEvent());
        } catch (SQLException e) {
            EventBus.getDefault().post(new PlaceListLinkingFailedEvent());
        }
        return count;
    }

    /**
     * Reads the per-user time of the last successful sync, in seconds, from user preferences.
     */
    public static long getTripsLastSyncedSeconds(long userId) {
        return DataController.getInstance().getUserSharedPreferences()
                .getTripsLastSyncedSeconds(userId);
    }

    public static void setTripsLastSyncedSeconds(long userId, long seconds) {
        DataController.getInstance().getUserSharedPreferences()
                .setTripsLastSyncedSeconds(userId, seconds);
    }

    /**
     * Clears the stored last-sync time for every user, not just one.
     */
    public static void resetAllTripsLastSyncedSeconds() {
        DataController.getInstance().getUserSharedPreferences()
                .resetAllTripsLastSyncedSeconds();
    }

    /**
     * Boolean wrapper over the internal variant: true on success, false after logging an
     * SQLException.
     */
    public static boolean markAllTripPlannerRowsAsUnsynced(Context context) {
        try {
            markAllTripPlannerRowsAsUnsyncedInternal(context);
            return true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not mark all trip rows as unsynced!", e);
        }
        return false;
    }

    /**
     * Runs the SQL statements kept in a string resource, split on the delimiter marker and
     * executed one by one in order. No transaction is opened here, so a failing statement leaves
     * the earlier ones applied.
     */
    private static void markAllTripPlannerRowsAsUnsyncedInternal(Context context)
            throws SQLException {
        String[] statements = context
                .getString(R.string.mark_all_trip_planner_rows_as_unsynced_transaction)
                .split("===STMT_DELIMITER===");
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        PlaceListDao placeListDao = coreHelper.getPlaceListDao();

        for (String statement : statements) {
            placeListDao.executeRaw(statement);
        }
    }

    /**
     * Two-way sync for one user. It returns early when sync is disabled by a resource flag, sends
     * every row that has a modified date, then writes the server's rows back in one transaction
     * with triggers dropped. Only the first save failure or server failure code 1018 triggers one
     * retry with forceSyncAll set; with that flag already set, no further retry happens, so
     * recursion is at most one level. Returns true only when the response was OK and the server
     * rows were saved.
     */
    public static boolean syncTrips(final long userId, boolean forceSyncAll, final Context context, final Language language, boolean isPushTriggered) {
        if (!context.getResources().getBoolean(R.bool.enable_trip_sync)) {
            TwLog.i(TripPlannerDataHelper.class,
                    "Aborting trip-sync. Trip sync is disabled for this application.");
            return false;
        }

        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        long startTimeMillis = System.currentTimeMillis();

        long lastSyncedSeconds = 0;

        UserSharedPreferences userPrefs = DataController.getInstance().getUserSharedPreferences();

        // A forced sync marks all rows unsynced and resets the last-sync time to 0 so the request
        // sends and asks for everything.
        if (forceSyncAll) {
            try {
                markAllTripPlannerRowsAsUnsyncedInternal(context);
                // Stores 0, the initial value of lastSyncedSeconds, which the request later reads
                // back.
                userPrefs.setTripsLastSyncedSeconds(userId, lastSyncedSeconds);
            } catch (SQLException e) {
                TwLog.e(TripPlannerDataHelper.class, "Could not mark all trip rows as unsynced!", e);
                EventBus.getDefault()
                        .post(new TripSyncFailedEvent(0,
                                null));
                return false;
            }
        }

        final PlaceListDao placeListDao;
        PlaceListDataDao placeListDataDao;
        final PlaceListToPlaceListItemDao placeListToPlaceListItemDao;
        PlaceListItemDao placeListItemDao;
        PlaceListItemDataDao placeListItemDataDao;

        try {
            placeListDao = coreHelper.getPlaceListDao();
            placeListDataDao = coreHelper.getPlaceListDataDao();
            placeListToPlaceListItemDao = coreHelper.getPlaceListToPlaceListItemDao();
            placeListItemDao = coreHelper.getPlaceListItemDao();
            placeListItemDataDao = coreHelper.getPlaceListItemDataDao();
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access trip planner tables for sync!", e);
            EventBus.getDefault()
                    .post(new TripSyncFailedEvent(0,
                            null));
            return false;
        }

        List<PlaceList> placeLists;
        try {
            placeLists = placeListDao.getAllForUser(userId);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceList table for sync!", e);
            EventBus.getDefault()
                    .post(new TripSyncFailedEvent(0,
                            null));
            return false;
        }

        // The ID set collects every trip of the user, modified or not, so related data and
        // mappings of all trips are loaded below; only rows with a modified date go into the
        // upload lists.
        int placeListCount = placeLists.size();
        Set<UUID> placeListIds = new HashSet<>(placeListCount);
        List<PlaceList> placeListsToSync = new ArrayList<>(placeListCount);

        for (int i = 0; i < placeListCount; ++i) {
            PlaceList placeList = placeLists.get(i);
            placeListIds.add(placeList.getPlaceListId());
            // A null modified date means the row has no pending change and is not uploaded.
            if (placeList.getModifiedDate() == null) {
                continue;
            }

            placeListsToSync.add(placeList);
        }

        List<PlaceListData> placeListDatas;
        try {
            placeListDatas = placeListDataDao.getForItemIds(placeListIds);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListData table for sync!", e);
            EventBus.getDefault()
                    .post(new TripSyncFailedEvent(0,
                            null));
            return false;
        }
        int placeListDataCount = placeListDatas.size();
        List<PlaceListData> placeListDatasToSync = new ArrayList<>(placeListDataCount);

        for (int i = 0; i < placeListDataCount; ++i) {
            PlaceListData placeListData = placeListDatas.get(i);
            if (placeListData.getModifiedDate() == null) {
                continue;
            }

            placeListDatasToSync.add(placeListData);
        }

        List<PlaceListToPlaceListItem> placeListToPlaceListItems;
        try {
            placeListToPlaceListItems = placeListToPlaceListItemDao.getForPlaceLists(placeListIds);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Could not access PlaceListToPlaceListItem table for sync!", e);
            EventBus.getDefault()
                    .post(new TripSyncFailedEvent(0,
                            null));
            return false;
        }
        int placeListToPlaceListItemCount = placeListToPlaceListItems.size();
        List<PlaceListToPlaceListItem> itemMappingsToSync = new ArrayList<>(
                placeListToPlaceListItemCount);
        Set<UUID> placeListItemIds = new HashSet<>(placeListToPlaceListItemCount);

        for (int i = 0; i < placeListToPlaceListItemCount; ++i) {
            PlaceListToPlaceListItem placeListToPlaceListItem = placeListToPlaceListItems.get(i);
            // Item IDs are gathered from every mapping, not only modified ones, so item and item
            // data lookups cover all items in the user's trips.
            placeListItemIds.add(placeListToPlaceListItem.getPlaceListItem().getPlaceListItemId());
            if (placeListToPlaceListItem.getModifiedDate() == null) {
                continue;
            }

            itemMappingsToSync.add(placeListToPlaceListItem);
        }

        List<PlaceListItem> placeListItems;
        try {
            placeListItems = placeListItemDao.getItemsForIds(placeListItemIds);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListItem table for sync!", e);
            EventBus.getDefault()
                    .post(new TripSyncFailedEvent(0,
                            null));
            return false;
        }
        int placeListItemCount = placeListItems.size();
        List<PlaceListItem> placeListItemsToSync = new ArrayList<>(placeListItemCount);

        for (int i = 0; i < placeListItemCount; ++i) {
            PlaceListItem placeListItem = placeListItems.get(i);
            if (placeListItem.getModifiedDate() == null) {
                continue;
            }

            placeListItemsToSync.add(placeListItem);
        }

        List<PlaceListItemData> placeListItemDatas;
        try {
            placeListItemDatas = placeListItemDataDao.getForItemIds(placeListItemIds);
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Could not access PlaceListItemData table for sync!", e);
            EventBus.getDefault()
                    .post(new TripSyncFailedEvent(0,
                            null));
            return false;
        }
        int placeListItemDataCount = placeListItemDatas.size();
        List<PlaceListItemData> placeListItemDatasToSync = new ArrayList<>(placeListItemDataCount);

        for (int i = 0; i < placeListItemDataCount; ++i) {
            PlaceListItemData placeListItemData = placeListItemDatas.get(i);
            if (placeListItemData.getModifiedDate() == null) {
                continue;
            }

            placeListItemDatasToSync.add(placeListItemData);
        }

        long timeAfterDataPrepMillis = System.currentTimeMillis();

        TwLog.i(TripPlannerDataHelper.class, "Prepared data for trip sync, " +
                placeListsToSync.size() + " PlaceLists, " +
                placeListDatasToSync.size() + " PlaceListData, " +
                placeListItemsToSync.size() + " PlaceListItems, " +
                placeListItemDatasToSync.size() + " PlaceListItemData and " +
                itemMappingsToSync.size() + " PlaceListToPlaceListItems in " +
                (timeAfterDataPrepMillis - startTimeMillis) + " milliseconds.");

        long timeBeforeRequestMillis = System.currentTimeMillis();

        NetworkManager networkManager = NetworkManager.getInstance();
        // The socket timeout is raised for this one request and restored right after it, since the
        // upload may hold many rows.
        networkManager.setSocketTimeoutOverride(60);

        SyncTripsResponse syncTripResponse = networkManager.execute(new SyncTripsRequest(
                placeListsToSync,
                placeListDatasToSync,
                placeListItemsToSync,
                itemMappingsToSync,
                placeListItemDatasToSync,
                userPrefs.getTripsLastSyncedSeconds(userId),
                isPushTriggered,
                context,
                language
        ));

        networkManager.resetSocketTimeout();

        long timeAfterRequestMillis = System.currentTimeMillis();

        TwLog.i(TripPlannerDataHelper.class, "Completed trip sync request in " +
                (timeAfterRequestMillis - timeBeforeRequestMillis) + " milliseconds.");

        if (syncTripResponse != null && syncTripResponse.isApiStatusOK()) {
            // A successful response clears any earlier error message prefix for the user.
            userPrefs.setTripSyncErrorUserMessagePrefix(userId, "");
            // Trigger drop and create statements come from string resources, split on the same
            // delimiter as the unsync statements.
            final String[] stmtsDropTriggers = context
                    .getString(R.string.drop_trip_planner_triggers).split("===STMT_DELIMITER===");
            final String[] stmtsCreateTriggers = context.getString(R.string.create_trip_planner_triggers)
                    .split("===STMT_DELIMITER===");

            final PlaceListDataDao placeListDataDaoForCallback = placeListDataDao;
            final PlaceListItemDao placeListItemDaoForCallback = placeListItemDao;
            final PlaceListItemDataDao pliDataDaoForCallback = placeListItemDataDao;

            try {

                coreHelper.doInTransactionIfSupported(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        long timeBeforeDbUpdateMillis = System.currentTimeMillis();

                        // Triggers are dropped before writing the server rows and recreated at the
                        // end of the same transaction, so they don't run on the rows written from
                        // the server; a failure rolls back both the rows and the trigger changes
                        // together.
                        for (String stmtDropTrigger : stmtsDropTriggers) {
                            placeListDao.executeRaw(stmtDropTrigger);
                        }

                        int placeListCreated = 0;
                        int placeListUpdated = 0;
                        int pLDataCreated = 0;
                        int pLDataUpdated = 0;
                        int placeListItemCreated = 0;
                        int placeListItemUpdated = 0;
                        int pLIDataCreated = 0;
                        int pLIDataUpdated = 0;
                        int itemMappingCreated = 0;
                        int itemMappingUpdated = 0;

                        // Parents are written before children: lists, list data, items, item data,
                        // then mappings; createOrUpdate reports whether each row was inserted or
                        // updated, which feeds the counters.
                        for (PlaceList pl : syncTripResponse.getPlaceLists()) {
                            if (placeListDao.createOrUpdate(pl).isCreated()) {
                                ++placeListCreated;
                            } else {
                                ++placeListUpdated;
                            }
                        }
                        for (PlaceListData pld : syncTripResponse.getListDataList()) {
                            if (placeListDataDaoForCallback.createOrUpdate(pld).isCreated()) {
                                ++pLDataCreated;
                            } else {
                                ++pLDataUpdated;
                            }
                        }
                        for (PlaceListItem pli : syncTripResponse.getPlaceListItems()) {
                            if (placeListItemDaoForCallback.createOrUpdate(pli).isCreated()) {
                                ++placeListItemCreated;
                            } else {
                                ++placeListItemUpdated;
                            }
                        }
                        for (PlaceListItemData plid : syncTripResponse.getItemDataList()) {
                            if (pliDataDaoForCallback.createOrUpdate(plid).isCreated()) {
                                ++pLIDataCreated;
                            } else {
                                ++pLIDataUpdated;
                            }
                        }
                        for (PlaceListToPlaceListItem placeListToPlaceListItem : syncTripResponse
                                .getMappings()) {
                            if (placeListToPlaceListItemDao.createOrUpdate(placeListToPlaceListItem)
                                    .isCreated()) {
                                ++itemMappingCreated;
                            } else {
                                ++itemMappingUpdated;
                            }
                        }

                        for (String stmtCreateTrigger : stmtsCreateTriggers) {
                            placeListDao.executeRaw(stmtCreateTrigger);
                        }

                        long timeAfterDbUpdateMillis = System.currentTimeMillis();

                        TwLog.i(TripPlannerDataHelper.class,
                                "Completed trip sync database update: PlaceLists created/updated - " +
                                placeListCreated + "/" + placeListUpdated +
                                ", PlaceListData created/updated - " + pLDataCreated + "/" + pLDataUpdated +
                                ", PlaceListItems created/updated - " + placeListItemCreated + "/" +
                                placeListItemUpdated +
                                ", PlaceListItemData created/updated - " + pLIDataCreated + "/" + pLIDataUpdated +
                                ", PlaceListToPlaceListItems created/updated - " + itemMappingCreated + "/" +
                                itemMappingUpdated + " in " +
                                (timeAfterDbUpdateMillis - timeBeforeDbUpdateMillis) + " milliseconds.");
                        return null;
                    }
                });

            } catch (SQLException e) {
                // A save failure on a normal sync is retried once as a full sync; this call then
                // returns false whatever the retry's outcome, and the retry posts its own events.
                if (!forceSyncAll) {
                    TwLog.e(TripPlannerDataHelper.class,
                            "Received invalid rows from the server, retrying by syncing EVERYTHING...",
                            e);
                    TripPlannerDataHelper.syncTrips(userId,
                            true, context, language, isPushTriggered);

                    return false;
                } else {
                    TwLog.e(TripPlannerDataHelper.class, "Failed saving the synced trips!", e);
                    EventBus.getDefault()
                            .post(new TripSyncFailedEvent(0,
                                    null));
                    return false;
                }
            }

            // The server's last-sync time is stored only after the rows were saved, so a failed
            // save is retried from the old point.
            userPrefs.setTripsLastSyncedSeconds(userId, syncTripResponse.getLastSyncedSeconds());
            EventBus.getDefault().post(new TripSyncSuccessfulEvent());

            final PlaceListItemDataDao finalPlaceListItemDataDao = placeListItemDataDao;
            final PlaceListDataDao finalPlaceListDataDao = placeListDataDao;

            try {
                // A pruning failure is reported to the crash logger and logged, but the sync still
                // counts as successful.
                pruneTripPlannerTables(coreHelper, finalPlaceListDataDao, finalPlaceListItemDataDao);
            } catch (SQLException e) {
                CrashLogger.getInstance().logException(e);
                TwLog.e(TripPlannerDataHelper.class, "Failed to prune trip planner tables after sync: ");
            }

            return true;
        } else if (!forceSyncAll && syncTripResponse != null
                && syncTripResponse.getApiResponseCode() == 1018) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Received TRIP_SYNC_FAILED error from the server, retrying by syncing EVERYTHING...");
            TripPlannerDataHelper.syncTrips(userId, true, context, language, isPushTriggered);
            return false;
        } else if (syncTripResponse != null && syncTripResponse.getApiResponseCode() == 1019) {
            userPrefs.setTripSyncErrorUserMessagePrefix(userId, syncTripResponse.getUserMessage());
        } else if (syncTripResponse != null && syncTripResponse.getApiResponseCode() == 1001) {//user issue
            UserAccountManager.getInstance().invalidateSession();
            userPrefs.setTripSyncErrorUserMessagePrefix(userId, "");
        }

        TwLog.e(TripPlannerDataHelper.class, "Sync request failed!");
        // Also reached for a null response; the response code and message are read through static
        // APIResponse helpers that take the response as an argument.
        EventBus.getDefault().post(new TripSyncFailedEvent(
                APIResponse.getResponseCode(syncTripResponse),
                APIResponse.getUserMessage(syncTripResponse)));

        return false;
    }

    /*
     * Deletes all PlaceListData and PlaceListItemData entries with a
     * referenced PlaceList/PlaceListItem that is marked as deleted
     */
    private static void pruneTripPlannerTables(final DatabaseHelper coreHelper,
                                               final PlaceListDataDao placeListDataDao, final PlaceListItemDataDao itemDataDao)
            throws SQLException {
        // Both deletes run in one transaction, list data first and then item data.
        coreHelper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                placeListDataDao.deleteForDeletedPlaceLists();
                itemDataDao.deleteForDeletedPlaceListItems();
                return null;
            }
        });
    }

    /**
     * Runs syncTrips on a background worker; its return value is dropped, so results arrive only
     * through the sync events.
     */
    public static void syncTripsAsync(final long userId, final boolean forceSyncAll,
                                      final Context context,
                                      final Language language,
                                      final boolean isPushTriggered) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                syncTrips(userId, forceSyncAll, context, language, isPushTriggered);
            }
        });
    }

    /**
     * Returns the first template name not already used by a trip. Example: if the template's
     * outputs for 1 and 2 are already trip names, the output for 3 is returned. Names are compared
     * by exact string equality, so a differently cased name doesn't count as taken.
     */
    public static String getNextPlaceListFallbackName(List<PlaceList> allPlaceListsInGuide,
                                                      Context context) {
        int size = allPlaceListsInGuide.size();
        List<String> allPlaceListNames = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            allPlaceListNames.add(allPlaceListsInGuide.get(i).getName());
        }

        // Each candidate is a linear contains over all names, so the cost grows with the number of
        // trips times the number tried.
        for (int num = 1; num < Integer.MAX_VALUE; num++) {
            String suggestedFallbackName = context
                    .getString(R.string.trip_fallback_name_template, num);
            if (!allPlaceListNames.contains(suggestedFallbackName)) {
                return suggestedFallbackName;
            }
        }

        throw new IllegalStateException("Could not find suitable fallback name!");
    }

    /**
     * Same search as the trip fallback name, using the pin template and each pin's stored NAME
     * data.
     */
    public static String getNextAvailablePinName(List<PlaceListItem> allPinsInMyPinsList,
                                                 Context context) {
        int size = allPinsInMyPinsList.size();
        List<String> allPinNames = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            allPinNames.add(allPinsInMyPinsList.get(i)
                    .getStringData(PlaceListItemDataType.NAME));
        }

        for (int num = 1; num < Integer.MAX_VALUE; num++) {
            String suggestedPinName = context.getString(R.string.trip_planner_new_pin_template, num);
            if (!allPinNames.contains(suggestedPinName)) {
                return suggestedPinName;
            }
        }

        throw new IllegalStateException("Could not find suitable fallback name!");
    }

    /**
     * Days are counted as the trip's separator entries.
     */
    public static int getPlaceListDayCount(PlaceList placeList) throws SQLException {
        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

        return mappingDao.getSeparatorChildCount(placeList);
    }

    /**
     * Returns the separator mappings that mark the trip's days, as listed by the mapping DAO.
     */
    public static List<PlaceListToPlaceListItem> getPlaceListDays(PlaceList placeList)
            throws SQLException {

        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

        return mappingDao.getSeparators(placeList);
    }

    /**
     * Maps each day separator to its mapping ID, keeping the DAO's order.
     */
    public static List<UUID> getPlaceListDayIds(PlaceList placeList)
            throws SQLException {

        DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

        return CollectionUtils.map(mappingDao.getSeparators(placeList),
                new Mapper<PlaceListToPlaceListItem, UUID>() {
                    @Override
                    public UUID apply(PlaceListToPlaceListItem input) {
                        return input.getPlaceListToPlaceListItemId();
                    }
                });
    }

    /**
     * Appends a new empty day by inserting a separator item and mapping it at the trip's next free
     * sequence, so the new day is always the last one. Returns false after logging an
     * SQLException.
     */
    public static boolean addDayToPlaceList(final PlaceList placeList) {
        final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final PlaceListItem daySeparator = new PlaceListItem();
        daySeparator.setType(PlaceListItemType.SEPARATOR);

        boolean success = false;

        try {
            PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                    .getPlaceListToPlaceListItemDao();
            PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();
            // The separator item is inserted before the mapping so the mapping can reference its
            // ID.
            placeListItemDao.create(daySeparator);

            PlaceListToPlaceListItem daySeparatorMapping = new PlaceListToPlaceListItem(placeList,
                    daySeparator);

            int nextAvailableSequence = placeListToPlaceListItemDao.getNextAvailableSequence(placeList);
            daySeparatorMapping.setSequence(nextAvailableSequence);

            placeListToPlaceListItemDao.create(daySeparatorMapping);

            success = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not add day to trip " + placeList, e);

        }
        return success;
    }

    /**
     * Deletes a contiguous run of mappings, typically a day separator and its entries, and closes
     * the gap. The list must be non-empty, and its last element is taken as the highest sequence,
     * so it is expected in ascending sequence order. Example: deleting sequences 4, 5 and 6 gives
     * a count of 3 and a max of 6, so a live entry at 9 moves to 6.
     */
    public static boolean removeDay(final List<PlaceListToPlaceListItem> daySeparators) {
        // The trip is taken from the first mapping; all mappings are expected to belong to the
        // same trip.
        final UUID placeListId = daySeparators.get(0).getPlaceList().getPlaceListId();
        final int maxDeletedSequence = daySeparators.get(daySeparators.size() - 1).getSequence();
        final int deletedCount = daySeparators.size();

        final DatabaseHelper coreHelper;

        boolean transactionSuccessful = false;

        try {
            coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    final PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                            .getPlaceListToPlaceListItemDao();

                    UUID homebaseMappingId = null;
                    // first mark them as deleted
                    for (PlaceListToPlaceListItem mapping : daySeparators) {
                        placeListToPlaceListItemDao.setDeleted(mapping);
                        // When several separators are passed, the home base ID of the last one
                        // found is kept.
                        if (mapping.getPlaceListItem().isSeparator()) {
                            homebaseMappingId = mapping.getPlaceListItem().getUuidData(PlaceListItemDataType.HOME_BASE_ID);
                        }
                    }

                    if (homebaseMappingId != null) {
                        // Deletes every home base data row whose value is the stored mapping ID.
                        coreHelper.getPlaceListItemDataDao()
                                .updateDeleted(PlaceListItemDataType.HOME_BASE_ID, homebaseMappingId.toString());
                    }

                    placeListToPlaceListItemDao.setItemDeletedWhereAllMappingsDeleted();


                    // then shift all sequences after the deleted ones
                    UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = placeListToPlaceListItemDao
                            .updateBuilder();

                    // One UPDATE subtracts deletedCount from every live entry of the trip after
                    // the deleted block; the rows just flagged are excluded by the isDeleted
                    // filter.
                    updateBuilder
                            .updateColumnExpression("sequence",
                                    "sequence - " + deletedCount)
                            .where()
                            .eq("placeListId", placeListId).and()
                            .eq("isDeleted", false).and()
                            .gt("sequence", maxDeletedSequence);

                    updateBuilder.update();

                    return null;
                }
            });

            transactionSuccessful = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Could not delete trip day: " + daySeparators, e);
        }

        return transactionSuccessful;
    }

    /**
     * Sets or clears a day's home base in one transaction. The previous home base mapping is
     * removed first; a null new ID then only deletes the day's home base data. Otherwise the
     * chosen item is found or created, placed directly after the selected day's separator, and
     * also applied to every day without a home base. Returns false after logging an SQLException.
     */
    public static boolean updateHomeBase(final PlaceList placeList, final PlaceListToPlaceListItem daySeparatorMapping,
                                         final PlaceListToPlaceListItem previousHomebaseMapping, final PlaceId newHomeBaseId, final Guide guide) {
        final DatabaseHelper coreHelper;
        final DatabaseHelper guideHelper;

        boolean transactionSuccessful = false;

        try {
            coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            guideHelper = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES);

            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    PlaceListToPlaceListItemDao placeListToPlaceListItemDao = coreHelper
                            .getPlaceListToPlaceListItemDao();
                    // Marks the selected day's full range as modified so sync sees the change.
                    int lastSequenceInDay = placeListToPlaceListItemDao.getLastSequenceInDay(
                            placeList.getPlaceListId(), daySeparatorMapping.getSequence());

                    placeListToPlaceListItemDao.updateModified(placeList.getPlaceListId(),
                            daySeparatorMapping.getSequence(), lastSequenceInDay);

                    PlaceListItemData previousHomebaseData = null;
                    // first erase the previous homebase:
                    // delete the mapping and its item...
                    if (previousHomebaseMapping != null) {
                        placeListToPlaceListItemDao.setDeleted(previousHomebaseMapping);
                        placeListToPlaceListItemDao.updateSequenceAfterDelete(previousHomebaseMapping);
                        placeListToPlaceListItemDao.setItemDeletedWhereAllMappingsDeleted();

                        // ...and remember the home base ID stored on the day separator
                        PlaceListItem daySeparatorPlaceListItem = daySeparatorMapping
                                .getPlaceListItem();
                        // The separator's existing data row is kept so it can be reused for the
                        // new home base instead of left pointing at the removed mapping.
                        previousHomebaseData = daySeparatorPlaceListItem
                                .getData(PlaceListItemDataType.HOME_BASE_ID, false);
                    }

                    PlaceListItemDataDao placeListItemDataDao = coreHelper.getPlaceListItemDataDao();
                    if (newHomeBaseId == null) {
                        if (previousHomebaseData != null) {
                            placeListItemDataDao.updateDeleted(previousHomebaseData);
                        }
                        return null;
                    }
                    PlaceListItemDao placeListItemDao = coreHelper.getPlaceListItemDao();

                    PlaceListItem homeBaseItem;
                    if (newHomeBaseId.type == PlaceListItemType.GARSAVEX_LOCATION) {
                        // A location is looked up by its ID so a place already in the trip reuses
                        // its item.
                        homeBaseItem = placeListItemDao.getNonDeletedItemForPoi(newHomeBaseId.locationId);

                        // create the item if it doesn't exist yet
                        if (homeBaseItem == null) {
                            GuideLocation homebase = guideHelper.getGuideLocationDao().getGuideLocationWithId(
                                            guide, newHomeBaseId.locationId);
                            homeBaseItem = new PlaceListItem();
                            homeBaseItem.setType(PlaceListItemType.GARSAVEX_LOCATION);
                            placeListItemDao.create(homeBaseItem);

                            PlaceListItemData itemData = new PlaceListItemData(homeBaseItem,
                                    PlaceListItemDataType.GUIDE_ID, String.valueOf(guide.getGuideId()));
                            placeListItemDataDao.createOrUpdate(itemData);

                            itemData = new PlaceListItemData(homeBaseItem, PlaceListItemDataType.LOCATION_ID,
                                    String.valueOf(homebase.getLocationId()));
                            placeListItemDataDao.createOrUpdate(itemData);

                            itemData = new PlaceListItemData(homeBaseItem, PlaceListItemDataType.NAME,
                                    homebase.getName());
                            placeListItemDataDao.createOrUpdate(itemData);

                            itemData = new PlaceListItemData(homeBaseItem,
                                    PlaceListItemDataType.LOCATION_TYPE_ID,
                                    String.valueOf(homebase.getCategorySubId()));
                            placeListItemDataDao.createOrUpdate(itemData);

                            itemData = new PlaceListItemData(homeBaseItem, PlaceListItemDataType.LATITUDE,
                                    String.valueOf(homebase.getLatitude()));
                            placeListItemDataDao.createOrUpdate(itemData);

                            itemData = new PlaceListItemData(homeBaseItem, PlaceListItemDataType.LONGITUDE,
                                    String.valueOf(homebase.getLongitude()));
                            placeListItemDataDao.createOrUpdate(itemData);

                            // Refreshed so the in-memory item reflects the stored row, including
                            // the data rows just written.
                            placeListItemDao.refresh(homeBaseItem);
                        }
                    } else {
                        // Non-location home bases, such as pins, must already exist as items.
                        homeBaseItem = placeListItemDao.queryForId(newHomeBaseId.itemId);
                    }

                    if (homeBaseItem.getType() == PlaceListItemType.GARSAVEX_LOCATION) {
                        LocationType locationType = guideHelper.getLocationTypeDao()
                                .getTypeForTypeId(homeBaseItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID), guide.getLanguage());
                        // The location type name is lower-cased for analytics; null is logged when
                        // the type is not found in the guide.
                        AnalyticsManager.getInstance().logHomeBaseSet(locationType != null ? locationType.getName().toLowerCase() : null);
                    } else {
                        AnalyticsManager.getInstance().logHomeBaseSet(homeBaseItem.getType().name().toLowerCase());
                    }

                    // The new home base is also applied to all days
                    // that don't have a homebase set.
                    List<PlaceListToPlaceListItem> daysToUpdate = placeListToPlaceListItemDao.getSeparatorsWithoutHomeBase(placeList);

                    // We also have to handle the selected day
                    daysToUpdate.add(daySeparatorMapping);

                    // And remove duplicates and sort by sequence number in case the
                    // selected day is also the next day to process
                    Collections.sort(daysToUpdate, new Comparator<PlaceListToPlaceListItem>() {
                        // Ascending sequence order; subtraction is enough because sequences are
                        // small non-negative positions.
                        @Override
                        public int compare(PlaceListToPlaceListItem lhs,
                                           PlaceListToPlaceListItem rhs) {
                            return lhs.getSequence() - rhs.getSequence();
                        }
                    });

                    // Built after sorting so the insertion order stays ascending while duplicates,
                    // as judged by the mapping's equals, are dropped.
                    Set<PlaceListToPlaceListItem> uniqueDaysToUpdate = new LinkedHashSet<>(
                            daysToUpdate);

                    // Counts home base mappings inserted so far. Each insert shifts later rows up
                    // by one in the database while the in-memory day objects keep old sequences.
                    // Example: days at 1 and 5; inserting at 2 for day 1 moves day 5 to 6 in the
                    // database, and skew 1 gives 5 + 1 = 6.
                    int skewIndex = 0;

                    for (PlaceListToPlaceListItem item : uniqueDaysToUpdate) {
                        item.setSequence(item.getSequence() + skewIndex);

                        // Looks for a live mapping of the home base item anywhere inside this day,
                        // between the separator and the day's last entry.
                        PlaceListToPlaceListItem homeBaseMapping = placeListToPlaceListItemDao
                                .queryBuilder()
                                .where()
                                .eq("placeListId",
                                        daySeparatorMapping.getPlaceList().getPlaceListId())
                                .and()
                                .eq("isDeleted",
                                        false).and()
                                .eq("placeListItemId",
                                        homeBaseItem.getPlaceListItemId())
                                .and()
                                .between("sequence", item.getSequence(),
                                        placeListToPlaceListItemDao.getLastSequenceInDay(placeList.getPlaceListId(), item.getSequence()))
                                .queryForFirst();

                        // An existing mapping that is not directly after the separator is moved
                        // there, so the home base is always the first entry of the day.
                        if (homeBaseMapping != null && homeBaseMapping.getSequence() != item.getSequence() + 1) {
                            placeListToPlaceListItemDao.updateSequenceAfterReorder(
                                    item.getPlaceList()
                                            .getPlaceListId(),
                                    homeBaseMapping
                                            .getPlaceListToPlaceListItemId(),
                                    item.getSequence() + 1,
                                    homeBaseMapping.getSequence(), true);
                        }

                        if (homeBaseMapping == null) {
                            // Marks the day modified before the insert, using its current range.
                            placeListToPlaceListItemDao.updateModified(placeList.getPlaceListId(),
                                    item.getSequence(), placeListToPlaceListItemDao.getLastSequenceInDay(placeList.getPlaceListId(), item.getSequence()));

                            homeBaseMapping = new PlaceListToPlaceListItem(placeList, homeBaseItem);
                            homeBaseMapping.setSequence(item.getSequence() + 1);

                            UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder
                                    = placeListToPlaceListItemDao.updateBuilder();
                            // Opens the slot right after the separator by shifting every live
                            // later entry of the trip up by one.
                            updateBuilder
                                    .updateColumnExpression("sequence",
                                            "sequence + 1")
                                    .where()
                                    .eq("placeListId", placeList.getPlaceListId()).and()
                                    .eq("isDeleted", false).and()
                                    .gt("sequence", item.getSequence());
                            updateBuilder.update();

                            placeListToPlaceListItemDao.create(homeBaseMapping);
                            ++skewIndex;
                        }

                        // For the selected day, the kept data row is repointed at the home base
                        // mapping now in place.
                        if (item.equals(daySeparatorMapping) && previousHomebaseData != null) {
                            previousHomebaseData.setValue(homeBaseMapping.getPlaceListToPlaceListItemId().toString());
                            placeListItemDataDao.update(previousHomebaseData);
                        }

                        PlaceListItem placeListItem = item.getPlaceListItem();
                        // Every processed day records its home base mapping ID on its separator
                        // item.
                        PlaceListItemData itemData = new PlaceListItemData(placeListItem,
                                PlaceListItemDataType.HOME_BASE_ID, homeBaseMapping.getPlaceListToPlaceListItemId().toString());
                        placeListItemDataDao.createOrUpdate(itemData);
                    }
                    return null;
                }
            });

            transactionSuccessful = true;
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Could not update home base from " + previousHomebaseMapping
                            + " to location with ID " + newHomeBaseId, e);
        }

        return transactionSuccessful;
    }

    /**
     * Wipes every trip planner table in one transaction and returns true; the children (data rows
     * and mappings) are deleted before the items and lists they reference. Returns false after
     * logging an SQLException.
     */
    public static boolean clearAllTripPlannerData() {
        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            final SQLiteDatabase db = coreHelper.getWritableDatabase();

            return coreHelper.doInTransactionIfSupported(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    db.execSQL("DELETE FROM PlaceListItemData");
                    db.execSQL("DELETE FROM PlaceListData");
                    db.execSQL("DELETE FROM PlaceListToPlaceListItem");
                    db.execSQL("DELETE FROM PlaceListItem");
                    db.execSQL("DELETE FROM PlaceList");
                    return true;
                }
            });
        } catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to clear all trip planner data!", e);
        }
        return false;
    }

    /**
     * Detaches all trips from their user through the DAO; any exception, not only SQL errors,
     * yields false without logging.
     */
    public static boolean unlinkAllTrips() {
        try {
            DatabaseHelper coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
            PlaceListDao placeListDao = coreHelper.getPlaceListDao();
            placeListDao.unlinkAll();

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
