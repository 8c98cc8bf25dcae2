package com.garsavex.database.dao;

import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterOption;
import com.garsavex.helpers.filtering.PriceRangeFactFilterOption;
import com.garsavex.helpers.filtering.TextFactFilterOption;
import com.garsavex.models.Fact;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroupLabel;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * DAO of the GuideLocation table of a guide database.
 */
public class GuideLocationDao extends BaseDaoImpl<GuideLocation, Void> {

    public GuideLocationDao(ConnectionSource connectionSource, Class<GuideLocation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    private Where<GuideLocation, Void> whereEdition(Where<GuideLocation, Void> where, int guideId, int tripId, Language language) throws SQLException {
        return where.eq(GuideLocation.COLUMN_GUIDE_ID, guideId).and()
                .eq(GuideLocation.COLUMN_TRIP_ID, tripId).and()
                .eq(GuideLocation.COLUMN_LANGUAGE, language);
    }

    /**
     * Adds the box condition unless the box is null or the empty (all zero) box.
     */
    private static void inBox(Where<GuideLocation, Void> where, BoundingBox box) throws SQLException {
        if (box == null || box.equals(new BoundingBox())) {
            return;
        }
        where.and().between(GuideLocation.COLUMN_LATITUDE, box.getMinimumLatitude(), box.getMaximumLatitude())
                .and().between(GuideLocation.COLUMN_LONGITUDE, box.getMinimumLongitude(), box.getMaximumLongitude());
    }

    /**
     * @return the location of the guide's edition (guide, trip, language), or null
     */
    public GuideLocation getGuideLocationWithId(Guide guide, int locationId) throws SQLException {
        QueryBuilder<GuideLocation, Void> qb = queryBuilder();
        whereEdition(qb.where(), guide.getGuideId(), guide.getTripId(), guide.getLanguage()).and()
                .eq(GuideLocation.COLUMN_LOCATION_ID, locationId);
        return qb.queryForFirst();
    }

    /**
     * @return the location (trip 0), or null
     */
    public GuideLocation getGuideLocationWithId(int locationId, int guideId, Language language) throws SQLException {
        QueryBuilder<GuideLocation, Void> qb = queryBuilder();
        whereEdition(qb.where(), guideId, 0, language).and()
                .eq(GuideLocation.COLUMN_LOCATION_ID, locationId);
        return qb.queryForFirst();
    }

    /**
     * @return the locations (trip 0) with these ids
     */
    public List<GuideLocation> getForLocationIds(int guideId, Language language, List<Integer> locationIds) throws SQLException {
        if (locationIds == null || locationIds.isEmpty()) {
            return new ArrayList<>();
        }
        QueryBuilder<GuideLocation, Void> qb = queryBuilder();
        whereEdition(qb.where(), guideId, 0, language).and()
                .in(GuideLocation.COLUMN_LOCATION_ID, locationIds);
        return qb.query();
    }

    /**
     * @param typeIds the location types to keep; empty keeps none
     * @param limit   the maximum number of locations
     * @param box     the area the locations must lie in, or null
     * @return the guide's locations with these ids and types, best ranked first
     */
    public List<GuideLocation> getGuideLocationsForIds(Guide guide, List<Integer> locationIds, Set<Integer> typeIds,
                                                       int limit, BoundingBox box) throws SQLException {
        if (locationIds == null || locationIds.isEmpty() || typeIds == null || typeIds.isEmpty()) {
            return new ArrayList<>();
        }
        QueryBuilder<GuideLocation, Void> qb = queryBuilder();
        qb.orderBy(GuideLocation.COLUMN_RANKING, false);
        qb.limit((long) limit);
        Where<GuideLocation, Void> where = whereEdition(qb.where(), guide.getGuideId(), guide.getTripId(), guide.getLanguage());
        where.and().in(GuideLocation.COLUMN_LOCATION_ID, locationIds)
                .and().in(GuideLocation.COLUMN_CATEGORY_SUB_ID, typeIds);
        inBox(where, box);
        return qb.query();
    }

    /**
     * @param typeOptions         the location types to load, each with the fact filters its places
     *                            must pass (a text fact with one of the values, a price fact in
     *                            the range)
     * @param onlyWithCoordinates whether locations without coordinates (0/0) are left out
     * @param limit               the maximum number of locations
     * @param box                 the area the locations must lie in, or null
     * @return a mutable list of the guide's places of these types, best ranked first
     */
    public List<GuideLocation> getRankedGuideLocationsForTypes(Guide guide, Set<LocationTypeFilterOption> typeOptions,
                                                               boolean onlyWithCoordinates, int limit, BoundingBox box) throws SQLException {
        if (typeOptions == null || typeOptions.isEmpty()) {
            return new ArrayList<>();
        }
        Dao<Fact, Void> factDao = DaoManager.createDao(getConnectionSource(), Fact.class);
        QueryBuilder<GuideLocation, Void> qb = queryBuilder();
        qb.orderBy(GuideLocation.COLUMN_RANKING, false);
        qb.limit((long) limit);
        Where<GuideLocation, Void> where = qb.where();

        // The clauses are put on the stack one by one and then combined with and(n) / or(n).
        List<Integer> plainTypeIds = new ArrayList<>();
        int typeClauses = 0;
        for (LocationTypeFilterOption option : typeOptions) {
            List<QueryBuilder<Fact, Void>> factFilters = new ArrayList<>();
            if (option.factFilterOptions != null) {
                for (PlaceFilterOption filter : option.factFilterOptions) {
                    QueryBuilder<Fact, Void> facts = factsPassing(factDao, guide, filter);
                    if (facts != null) {
                        factFilters.add(facts);
                    }
                }
            }
            if (factFilters.isEmpty()) {
                plainTypeIds.add(option.locationTypeId);
                continue;
            }
            where.eq(GuideLocation.COLUMN_CATEGORY_SUB_ID, option.locationTypeId);
            for (QueryBuilder<Fact, Void> facts : factFilters) {
                where.in(GuideLocation.COLUMN_LOCATION_ID, facts);
            }
            where.and(factFilters.size() + 1);
            typeClauses++;
        }
        if (!plainTypeIds.isEmpty()) {
            where.in(GuideLocation.COLUMN_CATEGORY_SUB_ID, plainTypeIds);
            typeClauses++;
        }
        if (typeClauses > 1) {
            where.or(typeClauses);
        }

        where.eq(GuideLocation.COLUMN_GUIDE_ID, guide.getGuideId());
        where.eq(GuideLocation.COLUMN_TRIP_ID, guide.getTripId());
        where.eq(GuideLocation.COLUMN_LANGUAGE, guide.getLanguage());
        where.and(4);
        if (onlyWithCoordinates) {
            where.or(where.ne(GuideLocation.COLUMN_LATITUDE, 0), where.ne(GuideLocation.COLUMN_LONGITUDE, 0));
            where.and(2);
        }
        inBox(where, box);
        return new ArrayList<>(qb.query());
    }

    /**
     * @return a query of the ids of the guide's locations that pass the fact filter, or null when
     * the filter filters nothing
     */
    private static QueryBuilder<Fact, Void> factsPassing(Dao<Fact, Void> factDao, Guide guide, PlaceFilterOption filter) throws SQLException {
        QueryBuilder<Fact, Void> facts = factDao.queryBuilder();
        facts.selectColumns(Fact.COLUMN_LOCATION_ID);
        Where<Fact, Void> where = facts.where();
        if (filter instanceof TextFactFilterOption) {
            TextFactFilterOption text = (TextFactFilterOption) filter;
            if (text.getValues().isEmpty()) {
                return null;
            }
            where.eq(Fact.COLUMN_GUIDE_ID, guide.getGuideId()).and()
                    .eq(Fact.COLUMN_LANGUAGE, guide.getLanguage()).and()
                    .eq(Fact.COLUMN_TYPE_ID, text.getFactType()).and()
                    .in(Fact.COLUMN_VALUE, new ArrayList<Object>(text.getValues()));
            return facts;
        }
        if (filter instanceof PriceRangeFactFilterOption) {
            PriceRangeFactFilterOption price = (PriceRangeFactFilterOption) filter;
            where.eq(Fact.COLUMN_GUIDE_ID, guide.getGuideId()).and()
                    .eq(Fact.COLUMN_LANGUAGE, guide.getLanguage()).and()
                    .eq(Fact.COLUMN_TYPE_ID, price.getFactType()).and()
                    .raw("CAST(" + Fact.COLUMN_VALUE + " AS INTEGER) BETWEEN ? AND ?",
                            new SelectArg(SqlType.LONG, price.getMinEurocents()),
                            new SelectArg(SqlType.LONG, price.getMaxEurocents()));
            return facts;
        }
        return null;
    }

    /**
     * @return up to limit attractions (types of the ATTRACTIONS group) of the guide (trip 0) that
     * have an image, best ranked first
     */
    public List<GuideLocation> getOrderedAttractionsWithImage(int guideId, Language language, int limit) throws SQLException {
        Dao<LocationType, Void> typeDao = DaoManager.createDao(getConnectionSource(), LocationType.class);
        QueryBuilder<LocationType, Void> attractionTypes = typeDao.queryBuilder();
        attractionTypes.selectColumns(LocationType.COLUMN_LOCATION_TYPE_ID);
        attractionTypes.where().eq(LocationType.COLUMN_LOCATION_TYPE_GROUP_ID, LocationTypeGroupLabel.ATTRACTIONS.id)
                .and().eq(LocationType.COLUMN_LANGUAGE, language);

        QueryBuilder<GuideLocation, Void> qb = queryBuilder();
        qb.orderBy(GuideLocation.COLUMN_RANKING, false);
        qb.limit((long) limit);
        whereEdition(qb.where(), guideId, 0, language).and()
                .eq(GuideLocation.COLUMN_HAS_IMAGE, true).and()
                .in(GuideLocation.COLUMN_CATEGORY_SUB_ID, attractionTypes);
        return qb.query();
    }
}
