package com.garsavex.map

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.FactType
import com.garsavex.models.GuideLocation

import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import kotlinx.coroutines.experimental.android.UI

/**
 * Linker class for opening GoogleMaps with search queries or directions to a certain location.
 */
object GoogleMapsUniversalLinker {

    private const val BASE_URL_MAP          = "https://www.google.com/maps/@?api=1"
    private const val BASE_URL_SEARCH       = "https://www.google.com/maps/search/?api=1&query="
    private const val BASE_URL_DIRECTIONS   = "https://www.google.com/maps/dir/?api=1"
    private const val GOOGLE_MAPS_APPLICATION_ID = "com.google.android.apps.maps"

    /**
     * Open GMaps with coordinates of this location to show a marker near/at the coordinates.
     */
    @JvmStatic
    fun search(location: Location, context: Context) {
        launch(UI) {
            context.startActivity(Intent.parseUri("$BASE_URL_SEARCH${toCoordinateQueryString(location)}", 0))
        }
    }

    /**
     * Open GMaps with text query to show relevant location marker
     */
    @JvmStatic
    fun search(location: GuideLocation, context: Context) {
        launch(ioContext) {
            val textQueryString = toTextQueryString(location)
            val url = "$BASE_URL_SEARCH$textQueryString"
            // The URL is built off the main thread, and only startActivity runs on UI.
            withContext(UI) {
                context.startActivity(Intent.parseUri(url, 0))
            }
        }

    }

    /**
     * Open GMaps with simple directions
     */
    @JvmOverloads
    @JvmStatic
    fun showDirections(destination: Location, context: Context, navigate: Boolean = false) {
        showDirections(toCoordinateQueryString(destination), context, navigate = navigate)
    }

    /**
     * Open GMaps with simple directions
     */
    @JvmOverloads
    @JvmStatic
    fun showDirections(location: GuideLocation, context: Context, navigate: Boolean = false) {
        launch(ioContext) {
            val destinationQuery = toTextQueryString(location)
            showDirections(destinationQuery, context, navigate = navigate)
        }
    }

    /**
     * Open GMaps with complex directions
     */
    @JvmOverloads
    @JvmStatic
    fun showDirections(destination: GuideLocation, origin: Location, viaPoints: List<Location>, context: Context, navigate: Boolean = false) {
        launch(ioContext) {
            val destinationQuery = toTextQueryString(destination)
            val originQuery = toCoordinateQueryString(origin)
            showDirections(destinationQuery, context, originQuery, viaPoints, navigate)
        }
    }

    /**
     * Open GMaps with complex directions, using the list order with first and last as origin/destination and everything inbetween for via-points
     */
    @JvmOverloads
    @JvmStatic
    fun showDirections(locations: List<Location>, context: Context, navigate: Boolean = false) {
        // The first entry is the origin, the last is the destination, and the ones between are via
        // points. Four entries give via points 1 and 2, two entries give none. An empty list
        // reaches last() and throws NoSuchElementException.
        when(locations.size) {
            1 -> showDirections(locations.first(), context, navigate)
            else -> showDirections(toCoordinateQueryString(locations.last()), context, toCoordinateQueryString(locations.first()), if (locations.size > 2) locations.subList(1, locations.lastIndex) else emptyList() , navigate)
        }
    }

    /**
     * Open GMaps with custom query for map positioning, showing the transit layer.
     *
     * @param center specify the center of the map using a map location element ({latitude},{longitude}).
     * @param zoom the zoom level of the map.
     */
    @JvmStatic
    fun showMap(center: Location, zoom: Int, context: Context) {
        launch(UI) {
            context.startActivity(Intent.parseUri("$BASE_URL_MAP&map_action=map&center=${toCoordinateQueryString(center)}&zoom=$zoom&layer=transit", 0))
        }
    }

    /**
     * Detects if Google Maps is installed on this device.
     */
    @JvmStatic
    fun isMapsInstalled(context: Context): Boolean {
        try {
            context.packageManager.getPackageInfo(GOOGLE_MAPS_APPLICATION_ID, PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            // NameNotFoundException is the only signal that the package is absent.
            return false
        }
        return true
    }

    private fun showDirections(destination: String, context: Context, origin: String = "", viaPoints: List<Location> = emptyList(), navigate: Boolean = false) {
        var url = "$BASE_URL_DIRECTIONS&destination=$destination"
        // A blank origin leaves the origin parameter out of the URL.
        if (!origin.isBlank()) {
            url += "&origin=$origin"
        }
        if (viaPoints.isNotEmpty()) {
            // Via points are joined with '|', e.g. "1.0,2.0|3.0,4.0".
            val transformedQuery = toCoordinateQueryString(viaPoints)
            url += "&waypoints=$transformedQuery"
        }
        if (navigate) {
            url += "&dir_action=navigate"
        }

        // This overload is also called from ioContext, so the activity start is moved onto the UI
        // context.
        launch(UI) {
            context.startActivity(Intent.parseUri(url, 0))
        }
    }

    //////////////////////////////////////////////////////////////////
    // helper methods
    //////////////////////////////////////////////////////////////////

    private fun toCoordinateQueryString(locations: List<Location>): String = locations.joinToString(separator = "|", transform = { toCoordinateQueryString(it) })

    private fun toCoordinateQueryString(location: Location): String = "${location.latitude},${location.longitude}"

    private fun toTextQueryString(location: GuideLocation): String {
        // This runs database lookups, so every public caller launches it on ioContext rather than
        // UI.
        val dbHelper = DBHelperFactory.getHelper(location.guideId, DatabaseType.GUIDES)
        val address = dbHelper.factDao.findFact(location, location.language, FactType.ADDRESS)?.value
                ?: ""
        val districtId = dbHelper.locationPathDao.getFirstPath(location.locationId,
                location.guideId).lastDestinationElement
        // A missing path element or a missing name both leave the district empty.
        val district = if (districtId != null) dbHelper.textsDao.getName(districtId, location.guideId, 0, location.language) ?: "" else ""
        return when {
            // Without an address or district, the name alone is too vague, so the marker falls
            // back to raw coordinates, e.g. "52.52,13.405".
            address.isBlank() && district.isBlank() -> toCoordinateQueryString(location.androidLocation)
            else -> {
                // The parts are joined with ", " and blank parts are skipped, e.g. "Museum, Main
                // St 1, Mitte" or "Museum, Mitte".
                val name = "${location.name}${if (!address.isBlank()) ", $address" else ""}${if (!district.isBlank()) ", $district" else ""}"
                // Only the text form is encoded. Names and addresses can hold spaces, '&' or '#',
                // which would break the query string, while coordinates stay readable.
                Uri.encode(name)
            }
        }
    }
}
