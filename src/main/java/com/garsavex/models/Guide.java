/*
 * Represents a purchasable guide stored as an ORMLite row that extends Location, where the guide
 * id and the location id are one value. Its queries use the per-guide database returned by
 * DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES), and most of them filter by guide id,
 * trip id and language. Several values are filled in lazily and cached in fields: the in-app
 * product id from the guide list in GuideManager, the communicated location count and country code
 * from the metadata table, and the main publisher id from GuideManager's cached server-listed
 * guide.
 */
package com.garsavex.models;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.util.GuideProductTypeEnumType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = GuideDao.class)
public class Guide extends Location implements PurchasableItem {

    private static final long serialVersionUID = 1166075039724431428L;
    /**
     * Has no DatabaseField annotation, so it is not persisted; it only holds an entry between
     * setPendingMapEntry and getPendingMapEntry.
     */
    private LocationMapEntry mPendingMapEntry;


    /**
     * Column names used in the where clauses below; they must match the persisted column names of
     * the queried tables.
     */
    public static final String COLUMN_PRODUCT_TYPE = "productType";
    public static final String FOREIGN_COLUMN_LANGUAGE = "language";
    public static final String FOREIGN_COLUMN_CURRENT_VIEW_ID = "currentViewId";
    public static final String FOREIGN_COLUMN_PARENT_VIEW_ID = "parentViewId";

    @DatabaseField
    private String name;
    /**
     * Combined with any other uniqueCombo fields of the table, so one guide can be stored once per
     * language.
     */
    @DatabaseField(uniqueCombo = true)
    private Language language;
    @DatabaseField
    private String marketProductCode;
    /**
     * Not a database column; getInAppProductId fills it from the current guide list the first time
     * a non-null value is found.
     */
    private String inAppProductId;
    @DatabaseField
    private Integer partnerId;

    /**
     * -1 marks "not yet known" for both caches, which makes the getters go to the metadata table
     * or the guide cache.
     */
    private int mLocationCountCommunicated = -1;
    private int mMainPublisherId = -1;

    /**
     * @return the top-level chapters of this guide, ordered by position
     * @throws SQLException
     */
    public List<ServerSideChapter> getServerSideChapters() throws SQLException {
        QueryBuilder<ServerSideChapter, Void> qb = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().queryBuilder();
        qb.orderBy("position", true);
        // A parent view id of 0 together with a current view id equal to this guide's id selects
        // the chapters directly under the guide.
        qb.where().
                eq("guideId", getLocationId()).and().
                eq("tripId", getTripId()).and().
                eq(FOREIGN_COLUMN_LANGUAGE, getLanguage()).and().
                eq(FOREIGN_COLUMN_CURRENT_VIEW_ID, getLocationId()).and().
                eq(FOREIGN_COLUMN_PARENT_VIEW_ID, 0);
        return qb.query();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Language getLanguage() {
        return this.language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    @Override
    public String getMarketProductCode() {
        return marketProductCode;
    }

    public void setMarketProductCode(String marketProductCode) {
        this.marketProductCode = marketProductCode;
    }

    public List<GuideLocation> getSortedLocations(String sortField, boolean ascending) throws SQLException {
        QueryBuilder<GuideLocation, Void> qb = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideLocationDao().queryBuilder();
        // A null or empty sortField adds no ORDER BY, so getLocations returns rows in whatever
        // order the database yields.
        if (!TextUtils.isEmpty(sortField)) {
            qb.orderBy(sortField, ascending);
        }
        Where<GuideLocation, Void> where = qb.where();
        where = getGuideLocationWhere(where);
        return where.query();
    }

    public List<GuideLocation> getLocations() throws SQLException {
        return getSortedLocations("", false);
    }

    public List<GuideLocation> getLocationsWithImages() throws SQLException {
        QueryBuilder<GuideLocation, Void> qb = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideLocationDao().queryBuilder();
        Where<GuideLocation, Void> where = qb.where();
        where = getGuideLocationWhere(where);
        where.and().eq("hasImage", true);
        return where.query();
    }

    /**
     * Adds the guide, trip and language filters to the given Where and returns that same object,
     * so callers can chain further and() conditions.
     */
    private Where<GuideLocation, Void> getGuideLocationWhere(Where<GuideLocation, Void> where) throws SQLException {
        where.eq("guideId", getLocationId()).
                and().
                eq("tripId", getTripId()).
                and().
                eq(FOREIGN_COLUMN_LANGUAGE, getLanguage());
        return where;
    }

    @Override
    public String getInAppProductId() {
        // A null result is not cached, so every call repeats the lookup until the guide list
        // supplies an id.
        if (inAppProductId != null) {
            return inAppProductId;
        }
        TransientGuide data = null;
        int guideId = getGuideId();
        GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
        if (guideDataModel != null) {
            data = guideDataModel.getTransientGuide();
        }

        if (data != null) {
            inAppProductId = data.getInAppProductId();
        }
        return inAppProductId;
    }

    public void setInAppProductId(String inAppProductId) {
        this.inAppProductId = inAppProductId;
    }

    /**
     * Returns a list of {@link MapBoundaries} used in a current guide.
     *
     * @return the list of boundaries
     * @throws SQLException
     */
    public List<MapBoundaries> getMapBoundaries() throws SQLException {
        // Unlike the other queries, this one filters by guide id only, not by trip or language.
        QueryBuilder<MapBoundaries, Void> qb = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getMapBoundariesDao().queryBuilder();
        Where<MapBoundaries, Void> where = qb.where();
        where.eq("guideId", getLocationId());
        return where.query();
    }

    /**
     * Required column whose values go through GuideProductTypeEnumType when written and read.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_PRODUCT_TYPE, persisterClass = GuideProductTypeEnumType.class)
    private GuideProductType mProductType;

    public void setProductType(GuideProductType type) {
        mProductType = type;
    }

    public GuideProductType getProductType() throws IllegalStateException {
        return mProductType;
    }

    /* Following are utility/synonym method for child class fields */
    @Override
    public void setGuideId(int guideId) {
        // The guide id is stored as the inherited location id, so setGuideId and setLocationId
        // change the same value.
        this.setLocationId(guideId);
    }

    @Override
    public int getGuideId() {
        return getLocationId();
    }

    @Override
    public String toString() {
        return "Guide{" +
                "name='" + name + '\'' +
                ", language=" + language +
                ", inAppProductId='" + inAppProductId + '\'' +
                ", partnerId=" + partnerId +
                ", mProductType=" + mProductType +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited Location state must be equal as well before the guide-specific fields are
        // compared.
        if (!super.equals(o)) return false;

        Guide guide = (Guide) o;

        if (getLocationId() != guide.getLocationId()) return false;
        if (getTripId() != guide.getTripId()) return false;
        // Language values are compared with != rather than equals.
        if (language != guide.language) return false;
        if (inAppProductId != null ? !inAppProductId.equals(guide.inAppProductId) : guide.inAppProductId != null)
            return false;
        if (name != null ? !name.equals(guide.name) : guide.name != null) return false;
        if (mProductType != guide.mProductType) return false;
        if (marketProductCode != null ? !marketProductCode.equals(guide.marketProductCode) : guide.marketProductCode != null) return false;
        if (mMainPublisherId != guide.mMainPublisherId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields that equals compares, each step multiplying by 31. mProductType has
        // no null check, so it must be set before hashing.
        int result = getLocationId();
        result = 31 * result + getTripId();
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (inAppProductId != null ? inAppProductId.hashCode() : 0);
        result = 31 * result + (marketProductCode != null ? marketProductCode.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + mProductType.hashCode();
        result = 31 * result + mMainPublisherId;
        return result;
    }

    /**
     * Convenience method for getting largely ad hoc string values from the metadata tables. The key is case-sensitive.
     *
     * @param key case-sensitive, please
     * @return the value sought for, otherwise empty string if none found
     */
    private String getMetaDataValue(String key) {
        try {
            int guideId = getGuideId();
            // A missing row or a null value both become "", and a found value is trimmed.
            GuideMetaData md = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getGuideMetaDataDao().getForGuideLanguageAndKey(getGuideId(), language, key);
            return md != null
                    ? StringUtils.emptyIfNull(md.getValue()).trim()
                    : "";
        } catch (SQLException e) {
            // A database error is logged and turned into "", so callers cannot tell a failed read
            // from a missing key.
            TwLog.e(getClass(), "Error retrieving key: " + key + " for guide metadata ", e);
            return "";
        }
    }

    public int getCommunicatedLocationCount() {
        final String KEY = "guide_location_count_communicated";
        // Only a parsed value is cached. When the key is missing the method returns -1 without
        // caching and looks it up again on the next call.
        if (mLocationCountCommunicated != -1) {
            return mLocationCountCommunicated;
        }
        String xGuideLocationsCommunicated = getMetaDataValue(KEY);
        if (!xGuideLocationsCommunicated.isEmpty()) {
            // A value such as "25" is cached as 25. A non-numeric value makes Integer.parseInt
            // throw NumberFormatException.
            mLocationCountCommunicated = Integer.parseInt(xGuideLocationsCommunicated);
            return mLocationCountCommunicated;
        } else {
            return -1;
        }
    }

    private String mCountryCode = "";

    public String getCountryCode() {
        final String KEY = "country_code";
        // An empty or null field triggers a metadata lookup on each call. The second assignment
        // turns null into "", so the method never returns null.
        mCountryCode = (mCountryCode == null || mCountryCode.isEmpty())
                ? getMetaDataValue(KEY)
                : mCountryCode;
        return mCountryCode = (mCountryCode == null || mCountryCode.isEmpty())
                ? ""
                : mCountryCode;
    }

    public void setCountryCode(String country_code) {
        this.mCountryCode = country_code;
    }

    public LocationMapEntry getPendingMapEntry() {
        return mPendingMapEntry;
    }

    public void setPendingMapEntry(LocationMapEntry mPendingMapEntry) {
        this.mPendingMapEntry = mPendingMapEntry;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getPayload() {
        // The payload is the guide id as decimal text, for example 42 becomes "42".
        return String.valueOf(getLocationId());
    }

    /**
     * A plain guide keeps no price; TransientGuide stores the one it is given.
     */
    public void setFormattedPrice(String formattedPrice) {
    }

    @Override
    public String getFormattedPrice() {
        // A Guide has no price of its own, so this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDiscountText() {
        return null;
    }

    /**
     * @return A ServerSideChapter that represents this {@link com.garsavex.models.Guide}.
     */
    public ServerSideChapter getSscEquivalent() {
        // Builds a chapter that stands for the whole guide. Both its location id and guide id are
        // this guide's id, and the guide's name becomes the title.
        ServerSideChapter ssc = new ServerSideChapter();
        ssc.setLocationId(getLocationId());
        ssc.setGuideId(this.getLocationId());
        ssc.setTripId(this.getTripId());
        ssc.setLanguage(this.language);
        ssc.setTitle(name);
        ssc.setLatitude(getLatitude());
        ssc.setLongitude(getLongitude());
        return ssc;
    }

    public String getStringKey() {
        // Joins guide id, trip id and language with "|"; guide 12 on trip 3 gives "12|3|" followed
        // by the language's string form.
        return getGuideId() + "|" + getTripId() + "|" + language;
    }

    @Override
    public int getContentPartnerProductId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getBaseInAppId() {
        // Goes through getInAppProductId, so the lazy lookup runs first. Every match of the
        // pattern is then removed from the id.
        return AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN.matcher(getInAppProductId()).replaceAll("");
    }

    public void setMainPublisherId(int publisherId) {
        mMainPublisherId = publisherId;
    }

    protected int getMainPublisherId() {
        return mMainPublisherId;
    }

    public Publisher getMainPublisher() {
        // While the id is still -1, each call asks the guide cache again. If nothing is found,
        // Publisher.fromPublisherId receives -1.
        if (mMainPublisherId == -1) {
            TransientGuide guide = GuideManager.getInstance().getCachedServerListedGuide(getGuideId(), language);
            if (guide != null) {
                mMainPublisherId = guide.getMainPublisher().id;
            }
        }
        return Publisher.fromPublisherId(mMainPublisherId);
    }

    @Override
    public String getCommonName() {
        TransientGuide guide = GuideManager.getInstance()
                .getCachedServerListedGuide(getGuideId(), getLanguage());
        // Returns "" when GuideManager has no cached server-listed guide for this id and language.
        return guide != null
                ? guide.getCommonName()
                : "";
    }
}
