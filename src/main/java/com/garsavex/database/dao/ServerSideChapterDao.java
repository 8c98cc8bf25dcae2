package com.garsavex.database.dao;

import com.garsavex.helpers.filtering.SortCriterionOverride;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the chapter view (ViewServerSideChapter) of a guide database. A chapter C lists the
 * rows whose currentViewId is C's childViewId and whose parentViewId is C's currentViewId; the
 * top-level chapters sit in the view of the guide itself (currentViewId = guide id, parentViewId
 * = 0).
 */
public class ServerSideChapterDao extends BaseDaoImpl<ServerSideChapter, Void> {

    /**
     * Location ids from here on are virtual chapters, not places.
     */
    private static final int VIRTUAL_LOCATION_ID_SPACE_BEGIN = ServerSideChapter.CORE_CHAPTER_REGIONS;

    private static final String COLUMN_TITLE = "title";

    public ServerSideChapterDao(ConnectionSource connectionSource, Class<ServerSideChapter> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    private Where<ServerSideChapter, Void> whereSameEdition(Where<ServerSideChapter, Void> where, ServerSideChapter chapter) throws SQLException {
        return where.eq(ServerSideChapter.COLUMN_GUIDE_ID, chapter.getGuideId()).and()
                .eq(ServerSideChapter.COLUMN_TRIP_ID, chapter.getTripId()).and()
                .eq(ServerSideChapter.COLUMN_LANGUAGE, chapter.getLanguage());
    }

    private QueryBuilder<ServerSideChapter, Void> childrenQuery(ServerSideChapter chapter, SortCriterionOverride override) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> qb = queryBuilder();
        // Chapters carry no votes, so VOTES keeps the stored order like NONE.
        if (override == SortCriterionOverride.NAME) {
            qb.orderBy(COLUMN_TITLE, true);
        }
        qb.orderBy(ServerSideChapter.COLUMN_POSITION, true);
        whereSameEdition(qb.where(), chapter).and()
                .eq(ServerSideChapter.COLUMN_CURRENT_VIEW_ID, chapter.getChildViewId()).and()
                .eq(ServerSideChapter.COLUMN_PARENT_VIEW_ID, chapter.getCurrentViewId());
        return qb;
    }

    /**
     * @param offset the number of children to skip
     * @param limit  the maximum number of children, 0 for all
     * @return the children of the chapter, by position
     */
    public List<ServerSideChapter> getChildChapters(ServerSideChapter chapter, long offset, long limit, SortCriterionOverride override) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> qb = childrenQuery(chapter, override);
        if (limit > 0) {
            qb.limit(limit);
        }
        if (offset > 0) {
            if (limit <= 0) {
                qb.limit(Long.MAX_VALUE);
            }
            qb.offset(offset);
        }
        return qb.query();
    }

    /**
     * @return the first child (by position) of the chapter, or null
     */
    public ServerSideChapter getFirstChild(ServerSideChapter chapter) throws SQLException {
        return childrenQuery(chapter, null).queryForFirst();
    }

    /**
     * @return the chapters that list this chapter (one per place the chapter appears in)
     */
    public List<ServerSideChapter> getParentChapters(ServerSideChapter chapter) throws SQLException {
        return parentsQuery(chapter).query();
    }

    public ServerSideChapter getFirstParentChapter(ServerSideChapter chapter) throws SQLException {
        return parentsQuery(chapter).queryForFirst();
    }

    private QueryBuilder<ServerSideChapter, Void> parentsQuery(ServerSideChapter chapter) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> qb = queryBuilder();
        qb.orderBy(ServerSideChapter.COLUMN_POSITION, true);
        whereSameEdition(qb.where(), chapter).and()
                .eq(ServerSideChapter.COLUMN_CHILD_VIEW_ID, chapter.getCurrentViewId()).and()
                .eq(ServerSideChapter.COLUMN_CURRENT_VIEW_ID, chapter.getParentViewId());
        return qb;
    }

    /**
     * @return whether any child of the chapter is a place (not a virtual chapter)
     */
    public boolean hasChildPois(ServerSideChapter chapter) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> qb = queryBuilder();
        whereSameEdition(qb.where(), chapter).and()
                .eq(ServerSideChapter.COLUMN_CURRENT_VIEW_ID, chapter.getChildViewId()).and()
                .eq(ServerSideChapter.COLUMN_PARENT_VIEW_ID, chapter.getCurrentViewId()).and()
                .gt(ServerSideChapter.COLUMN_LOCATION_ID, 0).and()
                .lt(ServerSideChapter.COLUMN_LOCATION_ID, VIRTUAL_LOCATION_ID_SPACE_BEGIN);
        return qb.countOf() > 0;
    }

    /**
     * @return a chapter of the location that has children (its sub-guide), or null
     */
    public ServerSideChapter findPoiChapterWithChildren(int locationId, int guideId, Language language) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> qb = queryBuilder();
        qb.where().eq(ServerSideChapter.COLUMN_LOCATION_ID, locationId).and()
                .eq(ServerSideChapter.COLUMN_GUIDE_ID, guideId).and()
                .eq(ServerSideChapter.COLUMN_LANGUAGE, language).and()
                .eq(ServerSideChapter.COLUMN_CHILD_VIEW_ID, locationId).and()
                .gt(ServerSideChapter.COLUMN_POSSIBLE_CHILD_COUNT, 0);
        return qb.queryForFirst();
    }

    /**
     * @return the first chapter row of the location in this guide edition, or null
     */
    public ServerSideChapter findServerSideChapter(int guideId, int tripId, Language language, int locationId) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> qb = queryBuilder();
        qb.where().eq(ServerSideChapter.COLUMN_GUIDE_ID, guideId).and()
                .eq(ServerSideChapter.COLUMN_TRIP_ID, tripId).and()
                .eq(ServerSideChapter.COLUMN_LANGUAGE, language).and()
                .eq(ServerSideChapter.COLUMN_LOCATION_ID, locationId);
        return qb.queryForFirst();
    }

    /**
     * @return the guide's chapters of this list item type, by position
     */
    public List<ServerSideChapter> getChaptersByItemType(Guide guide, ListItemType type) throws SQLException {
        QueryBuilder<ServerSideChapter, Void> qb = queryBuilder();
        qb.orderBy(ServerSideChapter.COLUMN_POSITION, true);
        qb.where().eq(ServerSideChapter.COLUMN_GUIDE_ID, guide.getGuideId()).and()
                .eq(ServerSideChapter.COLUMN_TRIP_ID, guide.getTripId()).and()
                .eq(ServerSideChapter.COLUMN_LANGUAGE, guide.getLanguage()).and()
                .eq(ServerSideChapter.COLUMN_ITEM_TYPE_ID, type.getId());
        return qb.query();
    }
}
