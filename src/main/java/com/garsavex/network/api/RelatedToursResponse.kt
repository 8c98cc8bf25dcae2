package com.garsavex.network.api

import android.text.TextUtils

import com.garsavex.helpers.TwLog
import com.garsavex.models.Tour

import java.util.ArrayList
import java.util.Date

import org.apache.http.HttpResponse
import org.xml.sax.Attributes

/**
 * Response of the related tours request.
 * Example:
 * <tours>
 *   <tour id="341751"
 *         name="Mt. Vesuvius: VIP Tour from Sorrento - Full Day "
 *         image="..."
 *         description="Explore & embrace VIP experiences ..."
 *         url="..."
 *         price="&#8364; 204" price_number="204.00"
 *         provider_id="34865"
 *         locations_total="1" locations_matched="3854"
 *         rating="5.0" />
 * </tours>
 *
 * @param locationIds a list of location IDs from the original request.
 */
class RelatedToursResponse(
    val locationIds: List<Int>,
    request: APIRequest<RelatedToursResponse>,
	response: HttpResponse?,
	exception: Exception?
) : XMLResponse(request, response, exception) {

    /**
     * One Tour is added per tour or list element, in document order.
     */
    val tours = ArrayList<Tour>()

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {
            override fun doStartElement(
                uri: String?,
                localName: String?,
                qName: String?,
                atts: Attributes
            ) {
                super.doStartElement(uri, localName, qName, atts)

                // Both tour and list elements produce a Tour. Any other element is skipped after
                // the super call.
                if (!ELEMENT_NAMES.contains(localName)) {

                    return
                }

                val tour = Tour()
                tour.title = atts.getValue(ATTR_TOUR_NAME)
                tour.description = atts.getValue(ATTR_TOUR_DESCRIPTION)
                tour.externalId = atts.getValue(ATTR_TOUR_EXTERNAL_ID)
                tour.priceFormatted = atts.getValue(ATTR_TOUR_FORMATTED_PRICE)
                tour.imageUrl = atts.getValue(ATTR_TOUR_IMAGE_URL)
                tour.url = atts.getValue(ATTR_URL)
                val matchedLocationsStr = parseString(ATTR_LOCATIONS_MATCHED, atts)

                if (matchedLocationsStr.isNotEmpty()) {
                    // Non-numeric entries are dropped, so "12,x,34" gives [12, 34] and "3854"
                    // gives [3854].
                    tour.matchedLocations = matchedLocationsStr.split(",").mapNotNull { it.toIntOrNull() }
                }

                // The fallback is 0 when locations_total is missing or unparsable.
                tour.totalLocations = parseInt(atts.getValue(ATTR_LOCATIONS_TOTAL), 0)
                val priceStr = atts.getValue(ATTR_TOUR_RAW_PRICE)

                // A malformed price_number is logged and leaves tour.price unset, and parsing
                // continues with the next attribute.
                try {
                    if (!TextUtils.isEmpty(priceStr)) {
                        tour.price = (priceStr.toDouble())
                    }
                } catch (e: NumberFormatException) {
                    TwLog.e(javaClass, "Invalid Tour price value: " + priceStr +
                            " expected at key: " + ATTR_TOUR_RAW_PRICE +
                            " error: " + e.message)
                }

                val ratingStr = atts.getValue(ATTR_RATING)

                // Rating follows the same rule as price: a malformed value is logged and skipped
                // instead of stopping the parse.
                try {
                    if (!TextUtils.isEmpty(ratingStr)) {
                        tour.rating = (ratingStr.toDouble())
                    }
                } catch (e: NumberFormatException) {
                    TwLog.e(javaClass, "Invalid Tour rating: " + ratingStr +
                            " expected at key: " + ATTR_RATING +
                            " error: " + e.message)
                }

                // created is the time of parsing, not a value from the reply.
                tour.created = Date()
                tour.language = language
                // The first matched location wins. If there are none, locationIds.first() is used,
                // which throws NoSuchElementException when the request had no IDs.
                tour.locationId = tour.matchedLocations.firstOrNull() ?: locationIds.first()
                val providerId = atts.getValue(ATTR_TOUR_PROVIDER_ID)

                // isDigitsOnly keeps signs and letters away from toInt. A digit string longer than
                // Int allows still throws NumberFormatException.
                if (!TextUtils.isEmpty(providerId) && TextUtils.isDigitsOnly(providerId)) {
                    tour.tourProviderId = (providerId.toInt())
                }

                tours.add(tour)
            }
        }
	}

    companion object {

        /**
         * A list of element names which are related to the tour list in tours reply from the API.
         */
        private val ELEMENT_NAMES = setOf("tour", "list")

        // ID of the tour provider.
        private const val ATTR_TOUR_PROVIDER_ID = "provider_id"

        private const val ATTR_TOUR_NAME = "name"
        private const val ATTR_TOUR_DESCRIPTION = "description"
        private const val ATTR_TOUR_EXTERNAL_ID = "id"

        // Formatted price of the tour.
        private const val ATTR_TOUR_FORMATTED_PRICE = "price"

        // The price of the tour as an unformatted number.
        private const val ATTR_TOUR_RAW_PRICE = "price_number"

        private const val ATTR_TOUR_IMAGE_URL = "image"

        // URL of the tour.
        private const val ATTR_URL = "url"

        // Star rating.
        private const val ATTR_RATING = "rating"

        // Comma-separated IDs of the matched locations.
        private const val ATTR_LOCATIONS_MATCHED = "locations_matched"

        // Total number of location IDs.
        private const val ATTR_LOCATIONS_TOTAL = "locations_total"
    }
}
