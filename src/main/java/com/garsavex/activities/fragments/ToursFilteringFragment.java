/*
 * Runs a tour grid that drops expired tours before the grid uses them, and builds tagged booking
 * URLs. onPostProcessChildChapters looks up each child's expiration fact and removes expired tours
 * from the children list in place, then passes the remaining list to the parent class.
 * formatTourBookingUrl builds an identifier from the event source, language, device form factor
 * and active A/B tests, and puts it into the booking URL.
 */
package com.garsavex.activities.fragments;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.TourEventLabel;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FactDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tour selection grid which hides expired tours.
 */
public class ToursFilteringFragment extends FilteringSscGridFragment
{
	@Override
	protected boolean showBestSellerTours()
	{
		return false;
	}


	// filter expired tours
	@Override
	protected void onPostProcessChildChapters(ServerSideChapter parent, List<ServerSideChapter> children)
	{
		try
		{
			// A SQLException from this lookup or from findFact ends the loop, so tours removed so
			// far stay removed, unchecked ones are kept, and the parent processing still runs.
			FactDao dao = DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES).getFactDao();
			// Integer division truncates to whole epoch seconds, matching the unit of the stored
			// expiration value.
			long currentTimeInSeconds = System.currentTimeMillis()/1000;
			Iterator<ServerSideChapter> iterator = children.iterator();

			while (iterator.hasNext())
			{
				ServerSideChapter child = iterator.next();
				Fact fact = dao.findFact(child, getLanguage(), FactType.EXPIRATION_DATE);
				// A tour with no expiration fact is always kept.
				if (fact != null)
				{
					try
					{
						long tourBookEndDateInSeconds = Long.parseLong(fact.getValue());
						// A tour counts as expired when its end equals the current second, so a
						// value of 1700000000 at now = 1700000000 is removed.
						if (tourBookEndDateInSeconds <= currentTimeInSeconds)
						{
							// Removing through the iterator keeps the loop valid while the list
							// shrinks.
							iterator.remove();
						}
					}
					catch (NumberFormatException e)
					{
						// If expiration date has invalid format, then assume that it has no expiration
					}
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		super.onPostProcessChildChapters(parent, children);
	}

	public static String formatTourBookingUrl(String initialUrl, TourEventLabel eventSource, Context context, Language language)
	{
		final String tourEventFormat = "%s_language_%s_%s%s";

		String postfix = context.getString(R.string.tour_booking_source_postfix);
		FormFactor formFactor = DeviceInfo.getFormFactor();
		String tabletNote = formFactor == FormFactor.TABLET ? "tablet_" : "";
		// Example: with an event source that prints as menu, a postfix of _app, language key en, a
		// tablet and one active test color=blue, the result is
		// menu_app_language_en_tablet_color_test_blue. On a phone it is
		// menu_app_language_en_color_test_blue. Several tests are joined with underscores.
		String tourUrlIdentifier = String.format(tourEventFormat, eventSource.toString() + postfix, language.getKey(),
				tabletNote, StringUtils.join(CollectionUtils.flatMap(AbTestConfig.get().getActiveTests(),
				new Mapper<Map.Entry<String, String>, String>()
				{
					@Override
					public String apply(Map.Entry<String, String> entry)
					{
						return entry.getKey() + "_test_" + entry.getValue();
					}
				}), "_"));

		return StringUtils.replaceTourLaunchedFromPlaceholder(initialUrl, tourUrlIdentifier);
	}
}
