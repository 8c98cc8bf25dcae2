/*
 * Wraps a chapter row together with a Tour. The title, image URL and link come from the Tour,
 * while the discount and, for non-related containers, the prices come from facts in the guide
 * database. A container built from a Tour alone is marked related and takes both prices straight
 * from the Tour. The discount text is cached in a field after its first lookup.
 */
package com.garsavex.models;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.TwLog;

import java.math.BigDecimal;
import java.sql.SQLException;

public class SscTourContainer extends ServerSideChapter {


	private static final long serialVersionUID = 183058776843742948L;
	private Tour mTour;
	/**
	 * An empty string means not yet looked up, null means looked up and absent, and any other
	 * value is the cached discount.
	 */
	private String mDiscountText = "";
	private boolean mRelatedTour;

	public SscTourContainer(ServerSideChapter chapter, Tour tour) {
		super(chapter);
		mTour = tour;
	}

	/**
	 * The chapter part is built from null, so its fields keep their defaults, and the related flag
	 * makes the price getters use the tour instead of facts.
	 */
	public SscTourContainer(Tour tour) {
		this(null, tour);
		mRelatedTour = true;
	}

	public Tour getTour() {
		return mTour;
	}

	@Override
	public String getExternalImageUrl() {
		return getTour().getImageUrl();
	}

	@Override
	public String getTitle() {
		return getTour().getTitle();
	}

	public String getExternalUrl() {
		return getTour().getUrl();
	}

	public String getFormattedEuroPrice(){
		if(mTour != null && mRelatedTour){
			return mTour.getPriceFormatted();
		}
		try {
			final Fact priceFact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this, getLanguage(), FactType.RATES);
			if(priceFact != null){
				return priceFact.getValue();
			}
		} catch (SQLException | NumberFormatException e){
			TwLog.w(getClass(), "unable to get formatted price fact from ssc", e);
		}
		return null;
	}

	/**
	 * The fact holds euro cents, which BigDecimal scales by the euro's default fraction digits, so
	 * 1299 becomes 12.99. A non-numeric value is logged and gives null.
	 */
	public Double getRawEuroPrice(){
		if(mTour != null && mRelatedTour){
			return mTour.getPrice();
		}
		try {
			final Fact priceFact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(this, getLanguage(), FactType.TOUR_PRICE_SORT_EUROCENTS);
			if(priceFact != null){
				long cents = Long.parseLong(priceFact.getValue());
				return BigDecimal.valueOf(cents, CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits()).doubleValue();
			}
		} catch (SQLException | NumberFormatException e){
			TwLog.w(getClass(), "unable to get cents price fact from ssc", e);
		}
		return null;
	}

	public String getDiscountText(){
		// A cached value or a cached null returns at once, and only the empty initial value leads
		// to a lookup.
		if(mDiscountText==null || !mDiscountText.isEmpty()){
			return mDiscountText;
		}

		String discount = null;
		final Location location = getLocation();
		if(location == null || location.getLocationId() == 0 || getLanguage() == null){
			mDiscountText = null;
			return null;
		}

		// The field is set to null before the query, so a missing fact or a SQLException is cached
		// as absent and the lookup is not retried.
		mDiscountText = null;

		try {
			final Fact discountFact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao().findFact(getLocation(), getLanguage(), FactType.DISCOUNT_PERCENT);
			if(discountFact != null){
				discount = discountFact.getValue();
			}
			if(discount!=null && !discount.isEmpty()){
				mDiscountText = discount;
			}
		} catch (SQLException e) {
			TwLog.w(getClass(), "Unable to get discount fact for location "+getTitle()+".", e);
		}
		return mDiscountText;
	}

	public boolean isRelatedTour(){
		return mRelatedTour;
	}

}
