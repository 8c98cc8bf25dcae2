/*
 * Maps one row of a chapter view table onto a Location subclass through ORMLite annotations. Each
 * row places a chapter in a tree through its ancestor, parent, current and child view ids, and
 * language plus the parent, current and child view ids form the unique combination. Integer ranges
 * and fixed ids declared as constants classify a chapter: the is… predicates compare childViewId,
 * currentViewId or the location id against them, and the others compare the ListItemType decoded
 * from listItemTypeId. Every navigation and fact lookup here asks DBHelperFactory for the guides
 * database of getGuideId(), so the guide id must be set before any of them is called. getGuide,
 * parentChapter, getChildChapters and getParentChapter pass SQLException on, while hasChildPois,
 * getExternalImageUrl, hasFact and getFactValue catch it and return a default.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.SortCriterionOverride;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ORMLite reads this class from the table named by TABLE_NAME and builds its DAO as a
 * ServerSideChapterDao.
 */
@DatabaseTable(tableName = ServerSideChapter.TABLE_NAME, daoClass=ServerSideChapterDao.class)
public class ServerSideChapter extends Location
{
	public final static String TABLE_NAME = "ViewServerSideChapter";

	private static final long serialVersionUID = -5974331003630499398L;

	public static final String COLUMN_CHILD_VIEW_ID = "childViewId";
	public static final String COLUMN_CURRENT_VIEW_ID = "currentViewId";
	public static final String COLUMN_PARENT_VIEW_ID = "parentViewId";
	public static final String COLUMN_LANGUAGE = "language";
	public static final String COLUMN_ANCESTOR_VIEW_ID = "ancestorViewId";
	public static final String COLUMN_ITEM_TYPE_ID = "listItemTypeId";
	public static final String COLUMN_POSSIBLE_CHILD_COUNT = "possibleChildCount";
	public static final String COLUMN_POSITION = "position";

	/**
	 * A guide id is added to this to form the view id that isMyGuideChapter and isInMyGuide look
	 * for, so guide 42 gives 1500000042.
	 */
	public static final int MY_GUIDE_ID_OFFSET = 1500000000;

	public static final int TRIP_ID_OFFSET = 1400000000;

	/**
	 * isTripIntroductionChapter accepts child view ids strictly above this value and below it plus
	 * TRIP_INTRODUCTION_OFFSET_SIZE, that is 1300000001 through 1399999999.
	 */
	public static final int TRIP_INTRODUCTION_OFFSET = 1300000000;
	public static final int TRIP_INTRODUCTION_OFFSET_SIZE = 100000000;

	/**
	 * The end of this space equals MY_GUIDE_ID_OFFSET, so the two meet at 1500000000.
	 */
	public static final int TRIP_LOCATION_ID_SPACE_BEGIN = 1200000000;
	public static final int TRIP_LOCATION_ID_SPACE_END = 1500000000;

	/**
	 * The essential space ends exactly where the trip location space begins, at 1200000000.
	 */
	public static final int ESSENTIAL_LOCATION_ID_SPACE_BEGIN = 1100000000;
	public static final int ESSENTIAL_LOCATION_ID_SPACE_END = 1200000000;

	public static final int MEDIA_LOCATION_ID_SPACE_BEGIN = 1600000000;

    /**
     * These fixed chapter ids are compared against getLocationId() or currentViewId by the
     * predicates below. Most sit just above 1000000000, but CORE_CHAPTER_HIGHLIGHTS is 1200000001,
     * inside the trip location space, so a childViewId of that value also satisfies isTrip and
     * isTripGuruGuideChapter.
     */
    public final static int CORE_CHAPTER_REGIONS = 1000000000;
    public final static int CORE_CHAPTER_CITIES = 1000000001;
    public final static int CORE_CHAPTER_ATTRACTIONS = 1000000004;
    public final static int CORE_CHAPTER_ACCOMMODATIONS = 1000000007;
    public final static int CORE_CHAPTER_GASTRONOMY = 1000000008;
    public final static int CORE_CHAPTER_SHOPPING = 1000000009;
    public final static int CORE_CHAPTER_NIGHTLIFE = 1000000011;
	public final static int CORE_CHAPTER_NEIGHBORHOODS = 1000000015;
    public final static int CORE_CHAPTER_NATIONAL_PARKS = 1000000027;
    public final static int CORE_CHAPTER_WALKS = 1000000119;
    public final static int CORE_CHAPTER_TOURS = 1000000120;
    public final static int CORE_CHAPTER_SPA_AND_WELLNESS = 1000000121;
    public final static int CORE_CHAPTER_TOURS_AND_ACTIVITIES = 1000000122;
    public final static int CORE_CHAPTER_EVENTS_AND_FESTIVALS = 1000000123;
    public final static int CORE_CHAPTER_COUNTRY_INFO = 1000000124;
    public final static int CORE_CHAPTER_SPORTS_AND_LEISURE = 1000000125;
	public final static int CORE_CHAPTER_NEAR_ME_NOW = 1000000127;
	public final static int CORE_CHAPTER_TOP_DESTINATIONS = 1000000116;
    public static final int CORE_CHAPTER_GARSAVEX_RECOMMENDS = 1000000106;
	public static final int CORE_CHAPTER_GUIDED_TOURS = 1000000607;
	public static final int CORE_CHAPTER_TRAVEL_DEALS = 1000000609;
	public static final int CORE_CHAPTER_FLIGHTS = 1000000610;
	@Deprecated
	public static final int CORE_CHAPTER_AUSTRIAN_AIRLINES = 1000000611;
	public static final int CORE_CHAPTER_MASTERCARD_PRICELESS_CITY = 1000000612;
	public static final int CORE_CHAPTER_MASTERCARD_AUSTRIA = 1000000613;
	public final static int CORE_CHAPTER_PHRASEBOOK = 1000000031;
    public final static int CORE_CHAPTER_MUST_KNOW = 1000000113;
    public final static int CORE_CHAPTER_SUBWAY_MAP = 1000000112;
	@Deprecated
	public final static int CORE_CHAPTER_REGIONS_OLD = 1000000115;
	@Deprecated
	public final static int CORE_CHAPTER_COUNTRY_AND_REGION_HIGHLIGHTS = 1000000114;
	@Deprecated
	public final static int CORE_CHAPTER_COUNTRY_ESSENTIALS = 1000000104;
	@Deprecated
	public final static int CORE_CHAPTER_TOP_THINGS_TO_DO = 1000000102;
	public final static int CORE_CHAPTER_INTRODUCTION = 1000000101;
	public final static int CORE_CHAPTER_HIGHLIGHTS = 1200000001;

	public static final int CORE_CHAPTER_TRAVEL_QUIZ = 1000000032;
	/**
	 * isBetaChapter consults only this set. It holds just the travel quiz id, so adding an id here
	 * flags that chapter as beta.
	 */
	private static final Set<Integer> BETA_CHAPTER_IDS = new HashSet<>(Arrays.asList(CORE_CHAPTER_TRAVEL_QUIZ));

	/**
	 * isCuratedTrip and isInCuratedTrip treat both ends as inclusive, so 1220000000 itself counts
	 * as curated.
	 */
	public final static int TW_CURATED_TRIP_LOCATION_ID_SPACE_BEGIN = 1210000000;
	public final static int TW_CURATED_TRIP_LOCATION_ID_SPACE_END = 1220000000;

	/**
	 * isTripGuruGuideChapter accepts child view ids from 1200000001 to 1299999999, a window that
	 * starts at the same value as TRIP_LOCATION_ID_SPACE_BEGIN.
	 */
	public final static int TW_TRIP_GURU_ID_OFFSET = 1200000000;
	public final static int TW_TRIP_GURU_ID_OFFSET_SIZE = 100000000;

	/**
	 * isHohoTicketsChapter matches this id against the location id. The value lies inside the
	 * curated trip range, so a row whose childViewId equals it also satisfies isCuratedTrip.
	 */
	public final static int CHAPTER_HOHO_TICKETS = 1201160488;

	/**
	 * This field has no setter. Only ORMLite loading or the copy constructor fills it, and
	 * isAccommodationsChapter passes it to SscVisualIdentityManager.
	 */
	@DatabaseField(columnName = "iconId")
	private int mIconId;

	/**
	 * Neither constructor copies this field, so a copied chapter returns null from getCommonName.
	 */
	@DatabaseField(columnName = "commonName")
	private String mCommonName;

	@DatabaseField
	private String title;

	/**
	 * Together with parentViewId, currentViewId and childViewId, the language forms the unique
	 * combination, so the same parent, current and child triple can exist once per language.
	 */
	@DatabaseField(uniqueCombo = true)
	private Language language;

	@DatabaseField
	private int position;

	/**
	 * This field defaults to 0 and is part of neither the unique combination nor equals.
	 */
	@DatabaseField
	private int ancestorViewId = 0;

	/**
	 * It defaults to 0. isInMyGuide compares it with MY_GUIDE_ID_OFFSET plus the guide id.
	 */
	@DatabaseField(uniqueCombo = true)
	private int parentViewId = 0;

	/**
	 * isTopLevelChapter compares this with the plain guide id, and the isIn… predicates compare it
	 * with fixed chapter ids.
	 */
	@DatabaseField(uniqueCombo = true)
	private int currentViewId;

	/**
	 * The range predicates, hasChildren and equals all read this id.
	 */
	@DatabaseField(uniqueCombo = true)
	private int childViewId;

	@DatabaseField
	private int contentSourceId;

	/**
	 * The raw id is stored here and turned into a ListItemType on every getItemType call.
	 */
	@DatabaseField
	private int listItemTypeId;

	/**
	 * hasChildren reads this count as a hint: 0 or less means no children, exactly 1 forces a
	 * query, and above 1 means children exist.
	 */
	@DatabaseField
	private int possibleChildCount;

	@DatabaseField
	private String categorySubName;

    public ServerSideChapter()
    {
    }

	/**
	 * The null check comes after super(other), so a null argument still reaches Location's
	 * constructor. This class then leaves language, categorySubName and title null, and otherwise
	 * takes the title from the guide location's name.
	 */
	public ServerSideChapter(GuideLocation other)
	{
		super(other);

		if (other == null)
		{
			return;
		}

		language = other.getLanguage();
		categorySubName = other.getCategorySubName();
		title = other.getName();
	}

	/**
	 * Copies every persisted field of this class except mCommonName. SscTourContainer(Tour) passes
	 * null here, which leaves all of these fields at their defaults.
	 */
	public ServerSideChapter(ServerSideChapter other)
	{
		super(other);

		if(other == null) return;

		title = other.title;
		possibleChildCount = other.possibleChildCount;
		listItemTypeId = other.listItemTypeId;
		contentSourceId = other.contentSourceId;

		ancestorViewId = other.ancestorViewId;
		parentViewId = other.parentViewId;
		currentViewId = other.currentViewId;
		childViewId = other.childViewId;

		mIconId = other.mIconId;

		language = other.language;
		position = other.position;

		categorySubName = other.categorySubName;
	}

    /**
     * Looks the guide up by guide id, trip id and language, and any SQLException propagates to the
     * caller.
     */
    public Guide getGuide() throws SQLException
    {
		return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideDao().getGuide(getGuideId(),getTripId(), getLanguage());
    }

	public boolean isIntroductionChapter()
	{
		return getChildViewId() == CORE_CHAPTER_INTRODUCTION;
	}

	/**
	 * A childViewId of 1300000005 gives a difference of 5, below the window size, so the result is
	 * true. 1300000000 itself fails the strict comparison.
	 */
	public boolean isTripIntroductionChapter()
	{
		return getChildViewId() > TRIP_INTRODUCTION_OFFSET && (getChildViewId() - TRIP_INTRODUCTION_OFFSET) < TRIP_INTRODUCTION_OFFSET_SIZE;
	}

	/**
	 * The check is true when either currentViewId or childViewId equals MY_GUIDE_ID_OFFSET plus
	 * the guide id, so for guide 42 either one must be 1500000042.
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	public boolean isMyGuideChapter()
	{
		return getCurrentViewId() == MY_GUIDE_ID_OFFSET + getGuideId() || getChildViewId() == MY_GUIDE_ID_OFFSET + getGuideId();
	}

	public boolean isTripGuruGuideChapter()
	{
		return childViewId > TW_TRIP_GURU_ID_OFFSET && (childViewId - TW_TRIP_GURU_ID_OFFSET) < TW_TRIP_GURU_ID_OFFSET_SIZE;
	}

	public boolean isCuratedTrip()
	{
		return childViewId >= TW_CURATED_TRIP_LOCATION_ID_SPACE_BEGIN && childViewId <= TW_CURATED_TRIP_LOCATION_ID_SPACE_END;
	}

	public boolean isInCuratedTrip()
	{
		return currentViewId >= TW_CURATED_TRIP_LOCATION_ID_SPACE_BEGIN && currentViewId <= TW_CURATED_TRIP_LOCATION_ID_SPACE_END;
	}

	/**
	 * This window, strictly between 1200000000 and 1500000000, is wider than the one
	 * isTripGuruGuideChapter uses. For example, 1350000000 passes isTrip but not the trip guru
	 * check.
	 */
	public boolean isTrip()
	{
		return childViewId > TW_TRIP_GURU_ID_OFFSET && childViewId < MY_GUIDE_ID_OFFSET;
	}

	public boolean isEssentialsText()
	{
		return getItemType() == ListItemType.EssentialsTextItem;
	}

	public boolean isEssentialsQuestion()
	{
		return getItemType() == ListItemType.EssentialsQuestionsItem;
	}

	public boolean isGarsavexRecommends()
	{
		return getLocationId() == CORE_CHAPTER_GARSAVEX_RECOMMENDS;
	}

	/**
	 * The isIn… variants such as this one test currentViewId, which asks whether the row is listed
	 * inside that chapter. The plain predicates test the location id itself.
	 */
	public boolean isInGarsavexRecommends()
	{
		return currentViewId == CORE_CHAPTER_GARSAVEX_RECOMMENDS;
	}

	public boolean isCategoryListItem()
	{
		return getItemType() == ListItemType.CategoryListItem;
	}

	public boolean isGalleryParent()
	{
		return getItemType() == ListItemType.GalleryParentItem;
	}

	public boolean isSinglePoiDetail()
	{
		return getItemType() == ListItemType.POIDetailItem;
	}

	public boolean isGalleryImage()
	{
		return getItemType() == ListItemType.GalleryItem;
	}

	public boolean isStub() {
		return getItemType() == ListItemType.STUB;
	}

	public boolean isWebViewItem() {
		return getItemType() == ListItemType.WebViewItem;
	}

	/**
	 * The check is true when currentViewId equals the guide id with no offset added, for example
	 * 42 for guide 42.
	 */
	public boolean isTopLevelChapter()
	{
		return currentViewId == getGuideId();
	}

	/**
	 * This check reads parentViewId, whereas isMyGuideChapter reads currentViewId and childViewId.
	 */
	public boolean isInMyGuide()
	{
		return parentViewId == MY_GUIDE_ID_OFFSET + getGuideId();
	}

	public boolean isNearMeNow()
	{
		return getLocationId() == CORE_CHAPTER_NEAR_ME_NOW;
	}

	public boolean isTravelDealsChapter()
	{
		return getLocationId() == CORE_CHAPTER_TRAVEL_DEALS;
	}

	public boolean isInTravelDeals()
	{
		return getCurrentViewId() == CORE_CHAPTER_TRAVEL_DEALS;
	}

	public boolean isFlights() {
		return getLocationId() == CORE_CHAPTER_FLIGHTS;
	}

	public boolean isMasterCardPricelessCityChapter()
	{
		return getLocationId() == CORE_CHAPTER_MASTERCARD_PRICELESS_CITY;
	}

	public boolean isInMasterCardPricelessCityChapter()
	{
		return getCurrentViewId() == CORE_CHAPTER_MASTERCARD_PRICELESS_CITY;
	}

	public boolean isAustrianAirlinesChapter()
	{
		return getLocationId() == CORE_CHAPTER_AUSTRIAN_AIRLINES;
	}

	public boolean isMasterCardAustriaChapter()
	{
		return getLocationId() == CORE_CHAPTER_MASTERCARD_AUSTRIA;
	}

	public boolean isPhrasebook() {
		return getLocationId() == CORE_CHAPTER_PHRASEBOOK;
	}

	public boolean isTravelQuiz() {
		return getLocationId() == CORE_CHAPTER_TRAVEL_QUIZ;
	}

	public boolean isHohoTicketsChapter() {
		return getLocationId() == CHAPTER_HOHO_TICKETS;
	}

	/**
	 * Returns every parent chapter the DAO finds for this row, while getParentChapter returns only
	 * the first one.
	 */
	public List<ServerSideChapter> parentChapter() throws SQLException
	{
		return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().getParentChapters(this);
	}

	/**
	 * Determines whether or not this chapter has children. Either using the possible child count, or by querying the child chapters.
	 *
	 * @return Whether this chapter has children.
	 */
    public boolean hasChildren() throws SQLException
    {
		// This single child view id always reports children, without reading possibleChildCount.
		if (childViewId == 1000000103)
		{
			return true;
		}

		// A count of exactly 1 is not taken on trust: the children are loaded through
		// getChildChapters() with offset 0 and limit 0 and then counted, and any SQLException from
		// that query propagates.
		if(possibleChildCount == 1)
		{
			return getChildChapters().size() > 0;
		}

		// Counts above 1 answer true without a query, and 0 or negative counts answer false.
		return possibleChildCount > 0;
    }

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getPossibleChildCount()
	{
		return possibleChildCount;
	}

	public void setPossibleChildCount(int possibleChildCount)
	{
		this.possibleChildCount = possibleChildCount;
	}

	/**
	 * The id is decoded on every call, and the predicates above compare the result by identity.
	 */
	public ListItemType getItemType()
	{
		return ListItemType.get(listItemTypeId);
	}

	/**
	 * Only the enum's id is kept, so passing a null type throws NullPointerException.
	 */
	public void setItemType(ListItemType type)
	{
		this.listItemTypeId = type.getId();
	}

	public int getListItemTypeId()
	{
		return listItemTypeId;
	}

	public void setListItemTypeId(int listItemTypeId)
	{
		this.listItemTypeId = listItemTypeId;
	}

	public int getContentSourceId()
	{
		return contentSourceId;
	}

	public void setContentSourceId(int contentSourceId)
	{
		this.contentSourceId = contentSourceId;
	}

	public int getAncestorViewId()
	{
		return ancestorViewId;
	}

	public void setAncestorViewId(int ancestorViewId)
	{
		this.ancestorViewId = ancestorViewId;
	}

	public int getParentViewId()
	{
		return parentViewId;
	}

	public void setParentViewId(int parentViewId)
	{
		this.parentViewId = parentViewId;
	}

	public int getCurrentViewId()
	{
		return currentViewId;
	}

	public void setCurrentViewId(int currentViewId)
	{
		this.currentViewId = currentViewId;
	}

	public int getChildViewId()
	{
		return childViewId;
	}

	public void setChildViewId(int childViewId)
	{
		this.childViewId = childViewId;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public List<ServerSideChapter> getChildChapters(long offset, long limit) throws SQLException
	{
		return getChildChapters(offset, limit, SortCriterionOverride.NONE);
	}

	public List<ServerSideChapter> getChildChapters(long offset, long limit, SortCriterionOverride override) throws SQLException
	{
		return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().getChildChapters(this, offset, limit, override);
	}

	/**
	 * This overload passes offset 0 and limit 0, and hasChildren relies on it.
	 */
	public List<ServerSideChapter> getChildChapters() throws SQLException {
		return getChildChapters(0, 0);
	}

	/**
	 * Gets whether this chapter has any child POIs.
	 *
	 * @return True if this chapter has any child POIs, otherwise false.
	 */
	public boolean hasChildPois()
	{
		// A SQLException is logged and reported as false, so a failed query looks the same as a
		// chapter without POIs.
		try
		{
			return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().hasChildPois(this);
		}
		catch (SQLException e)
		{
			TwLog.e(getClass(), "Could not load child chapters!", e);
		}

		return false;
	}

	/**
	 * Gets the parent chapter of this chapter.
	 *
	 * @return Null if no parent chapter has been found, otherwise the parent chapter.
	 */
	public ServerSideChapter getParentChapter() throws SQLException
	{
		return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().getFirstParentChapter(this);
	}

	public boolean isGuidedToursChapter()
	{
		return getLocationId() == CORE_CHAPTER_GUIDED_TOURS;
	}

	/**
	 * The chapter id comes from the identity that SscVisualIdentityManager returns for the
	 * location id, icon id and guide id. The result therefore depends on that identity and not on
	 * getLocationId() alone.
	 */
	public boolean isAccommodationsChapter()
	{
		return SscVisualIdentityManager.getInstance().getIdentity(getLocationId(), getIconId(), getGuideId()).getChapterId() == CORE_CHAPTER_ACCOMMODATIONS;
	}

	public boolean isInGuidedToursChapter()
	{
		return getCurrentViewId() == CORE_CHAPTER_GUIDED_TOURS;
	}

	public boolean isBetaChapter()
	{
		return BETA_CHAPTER_IDS.contains(getLocationId());
	}

	/**
	 * Adds listItemTypeId, contentSourceId, childViewId and language to Location's equality.
	 * Title, position and the other view ids do not affect it, and hashCode mixes in the same four
	 * fields so that equal objects hash alike.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;
		if(!super.equals(o)) return false;

		ServerSideChapter that = (ServerSideChapter) o;

		if(listItemTypeId != that.listItemTypeId) return false;
		if(contentSourceId != that.contentSourceId) return false;
		if(childViewId != that.childViewId) return false;
		return language == that.language;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + listItemTypeId;
		result = 31 * result + contentSourceId;
		result = 31 * result + childViewId;
		result = 31 * result + (language != null ? language.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "ServerSideChapter{" +
			"title='" + title + '\'' +
			", language=" + language +
			", position=" + position +
			", ancestorViewId=" + ancestorViewId +
			", parentViewId=" + parentViewId +
			", currentViewId=" + currentViewId +
			", childViewId=" + childViewId +
			", contentSourceId=" + contentSourceId +
			", listItemTypeId=" + listItemTypeId +
			", possibleChildCount=" + possibleChildCount +
			", categorySubName='" + categorySubName + '\'' +
			"} " + super.toString();
	}

	public String getCategorySubName()
	{
		return categorySubName;
	}

	public void setCategorySubName(String categorySubName)
	{
		this.categorySubName = categorySubName;
	}

	/**
	 * Returns an empty string when the fact is missing, when its value is null, or when the query
	 * fails. SscTourContainer overrides this with the tour's image URL.
	 */
	public String getExternalImageUrl()
	{
		String url = "";
		try
		{
			Fact fact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this, language, FactType.EXT_IMAGE_URL);
			if(fact != null)
				url = StringUtils.emptyIfNull(fact.getValue());
		}
		catch (SQLException e)
		{
			TwLog.e(getClass(), "Could not load external image URL!", e);
		}
		return url;
	}

	/**
	 * The query uses location id, guide id, language and the type's id instead of passing this
	 * object. A SQLException is logged and gives false.
	 */
	public boolean hasFact(FactType type){
		try {
			return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao()
				.factExists(getLocationId(), getGuideId(), getLanguage(), type.id);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not determine whether fact exists for location: " + getTitle(), e);
		}
		return false;
	}

	/**
	 * Unlike getExternalImageUrl, this returns a found fact's value unchanged, so it can return
	 * null. A missing fact or a failed query gives an empty string.
	 */
	public String getFactValue(final FactType type){
		try {
			final Fact fact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this, getLanguage(), type);
			if(fact != null){
				return fact.getValue();
			}
		} catch (final SQLException e) {
			e.printStackTrace();
		}

		return "";
	}

	public int getIconId()
	{
		return mIconId;
	}

	public String getCommonName()
	{
		return mCommonName;
	}

	/**
	 * Returns this same object typed as Location, and SscTourContainer.getDiscountText looks facts
	 * up through it.
	 */
	public Location getLocation()
	{
		return this;
	}
}
