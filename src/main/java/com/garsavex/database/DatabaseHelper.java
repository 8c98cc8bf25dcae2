package com.garsavex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.R;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.database.dao.FacilityTypeDao;
import com.garsavex.database.dao.FacilityTypeGroupDao;
import com.garsavex.database.dao.FactDao;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideLocationDao;
import com.garsavex.database.dao.GuideMetaDataDao;
import com.garsavex.database.dao.LocationFactFilterableDao;
import com.garsavex.database.dao.LocationMapEntryDao;
import com.garsavex.database.dao.LocationMediaDao;
import com.garsavex.database.dao.LocationPathDao;
import com.garsavex.database.dao.LocationTypeDao;
import com.garsavex.database.dao.LocationTypeGroupDao;
import com.garsavex.database.dao.PhrasebookEntryDao;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.database.dao.TourDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.Review;
import com.garsavex.models.Tour;
import com.garsavex.models.TourProvider;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * ORMLite helper of one SQLite database (see {@link DatabaseType}); get instances through
 * {@link DBHelperFactory}. The guide, facilities and phrasebook databases are downloaded files
 * read through the entities; the core database gets its tables in onCreate. Tables the app itself
 * writes are also created on first use if a database lacks them.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String STATEMENT_DELIMITER = "===STMT_DELIMITER===";

    /**
     * The tables of the core database.
     */
    private static final List<Class<?>> CORE_TABLES = Arrays.<Class<?>>asList(
            PlaceList.class,
            PlaceListData.class,
            PlaceListItem.class,
            PlaceListItemData.class,
            PlaceListToPlaceListItem.class,
            CloudGuide.class,
            LocationMapEntry.class,
            LocationMapGuideMapping.class);

    private final Context mContext;
    private final DatabaseType mType;
    private final int mGuideId;
    private final Set<Class<?>> mEnsuredTables = Collections.synchronizedSet(new HashSet<Class<?>>());

    DatabaseHelper(Context context, DatabaseType type, int guideId) {
        super(context, type.getDatabaseName(guideId), null, DATABASE_VERSION);
        mContext = context;
        mType = type;
        mGuideId = guideId;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        if (!mType.isCreatedByApp()) {
            // Downloaded databases bring their own tables.
            return;
        }
        try {
            for (Class<?> table : CORE_TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
            for (String statement : splitStatements(R.string.create_trip_planner_triggers)) {
                database.execSQL(statement);
            }
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not create the tables of " + getDatabaseName(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only one schema version exists so far.
    }

    /**
     * A downloaded file may carry any schema version; its content is read as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (mType.isCreatedByApp()) {
            super.onDowngrade(database, oldVersion, newVersion);
        }
    }

    private String[] splitStatements(int resId) {
        String all = mContext.getString(resId);
        List<String> statements = new java.util.ArrayList<>();
        for (String statement : all.split(STATEMENT_DELIMITER)) {
            if (!statement.trim().isEmpty()) {
                statements.add(statement.trim());
            }
        }
        return statements.toArray(new String[0]);
    }

    /**
     * Creates the table of an entity the app writes, if this database does not have it yet.
     */
    private void ensureTable(Class<?> table) throws SQLException {
        // No lock is held while the table is made: a transaction of another thread holds the
        // connection and may wait here for its own table.
        if (mEnsuredTables.contains(table)) {
            return;
        }
        TableUtils.createTableIfNotExists(getConnectionSource(), table);
        mEnsuredTables.add(table);
    }

    @SuppressWarnings("unchecked")
    private <D> D dao(Class<?> entity) throws SQLException {
        return (D) getDao((Class) entity);
    }

    private <D> D writableDao(Class<?> entity) throws SQLException {
        ensureTable(entity);
        return dao(entity);
    }

    public DatabaseType getDatabaseType() {
        return mType;
    }

    /**
     * @return the guide id of a per-guide database, 0 for the core database
     */
    public int getGuideId() {
        return mGuideId;
    }

    /**
     * @return the context whose getDatabasePath(getDatabaseName()) is this database's file
     */
    public Context getDatabaseContext() {
        return mContext;
    }

    /**
     * Runs the callable in one transaction (when the database supports transactions); an
     * exception rolls it back and is rethrown as SQLException.
     */
    public <T> T doInTransactionIfSupported(Callable<T> callable) throws SQLException {
        return TransactionManager.callInTransaction(getConnectionSource(), callable);
    }

    /**
     * Closes this helper, removes it from {@link DBHelperFactory} and deletes its file.
     *
     * @return true if the file is gone afterwards, also when there was none
     */
    public boolean deleteDatabase() {
        close();
        DBHelperFactory.removeHelper(this);
        File file = mContext.getDatabasePath(getDatabaseName());
        if (!file.exists()) {
            return true;
        }
        return mContext.deleteDatabase(getDatabaseName()) || !file.exists();
    }

    // Guide database ===============================================================================

    public GuideDao getGuideDao() throws SQLException {
        return dao(com.garsavex.models.Guide.class);
    }

    public GuideLocationDao getGuideLocationDao() throws SQLException {
        return dao(com.garsavex.models.GuideLocation.class);
    }

    public ServerSideChapterDao getServerSideChapterDao() throws SQLException {
        return dao(com.garsavex.models.ServerSideChapter.class);
    }

    public FactDao getFactDao() throws SQLException {
        return dao(com.garsavex.models.Fact.class);
    }

    public TextsDao getTextsDao() throws SQLException {
        return dao(com.garsavex.models.Texts.class);
    }

    public LocationMediaDao getLocationMediaDao() throws SQLException {
        return dao(com.garsavex.models.LocationMedia.class);
    }

    public Dao<MapBoundaries, Void> getMapBoundariesDao() throws SQLException {
        return dao(MapBoundaries.class);
    }

    public GuideMetaDataDao getGuideMetaDataDao() throws SQLException {
        return writableDao(GuideMetaData.class);
    }

    public LocationTypeDao getLocationTypeDao() throws SQLException {
        return dao(com.garsavex.models.LocationType.class);
    }

    public LocationTypeGroupDao getLocationTypeGroupDao() throws SQLException {
        return dao(com.garsavex.models.LocationTypeGroup.class);
    }

    public LocationFactFilterableDao getLocationFactFilterableDao() throws SQLException {
        return dao(com.garsavex.models.LocationFactFilterable.class);
    }

    public CategoryLocationMappingDao getCategoryLocationMappingDao() throws SQLException {
        return dao(com.garsavex.models.CategoryLocationMapping.class);
    }

    public LocationPathDao getLocationPathDao() throws SQLException {
        return dao(com.garsavex.models.GuideLocationPath.class);
    }

    public Dao<Review, Integer> getReviewDao() throws SQLException {
        return writableDao(Review.class);
    }

    public TourDao getTourDao() throws SQLException {
        return writableDao(Tour.class);
    }

    public Dao<TourProvider, Integer> getTourProviderDao() throws SQLException {
        return writableDao(TourProvider.class);
    }

    // Facilities database ==========================================================================

    public FacilityDao getFacilityDao() throws SQLException {
        return dao(com.garsavex.models.Facility.class);
    }

    public FacilityTypeDao getFacilityTypeDao() throws SQLException {
        return dao(com.garsavex.models.FacilityType.class);
    }

    public FacilityTypeGroupDao getFacilityTypeGroupDao() throws SQLException {
        return dao(com.garsavex.models.FacilityTypeGroup.class);
    }

    // Phrasebook database ==========================================================================

    public PhrasebookEntryDao getPhrasebookEntryDao() throws SQLException {
        return dao(com.garsavex.models.PhrasebookEntry.class);
    }

    // Core database ================================================================================

    public PlaceListDao getPlaceListDao() throws SQLException {
        return writableDao(PlaceList.class);
    }

    public PlaceListDataDao getPlaceListDataDao() throws SQLException {
        return writableDao(PlaceListData.class);
    }

    public PlaceListItemDao getPlaceListItemDao() throws SQLException {
        return writableDao(PlaceListItem.class);
    }

    public PlaceListItemDataDao getPlaceListItemDataDao() throws SQLException {
        return writableDao(PlaceListItemData.class);
    }

    public PlaceListToPlaceListItemDao getPlaceListToPlaceListItemDao() throws SQLException {
        return writableDao(PlaceListToPlaceListItem.class);
    }

    public CloudGuideDao getCloudGuideDao() throws SQLException {
        return writableDao(CloudGuide.class);
    }

    public CloudGuideLanguageDao getCloudGuideLanguageDao() throws SQLException {
        return new CloudGuideLanguageDao(getCloudGuideDao());
    }

    public LocationMapEntryDao getLocationMapEntryDao() throws SQLException {
        return writableDao(LocationMapEntry.class);
    }

    public Dao<LocationMapGuideMapping, Void> getLocationMapGuideMappingDao() throws SQLException {
        return writableDao(LocationMapGuideMapping.class);
    }
}
