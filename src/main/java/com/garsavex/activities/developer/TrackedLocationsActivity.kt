/*
 * Shows on a map the GPX track points downloaded for an entered name, keeping only those from one
 * day picked with a date dialog. onCreate gets the map provider ready, and then showMap registers
 * a listener. When the map view is created, that listener either refetches, if a name was used
 * before, or redraws the current points. refresh downloads and parses the file off the main thread
 * with a SAX handler, stores the result in trackPoints and then calls updateMap. updateMap filters
 * by local day and replaces all overlays. The selected day lives in calendar, which both the
 * picker and the day filter read.
 */
package com.garsavex.activities.developer

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.extensions.android.activity.lockOrientation
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.toast
import com.garsavex.helpers.DateHelper
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.location.LocationManager
import com.garsavex.map.provider.MapProvider
import com.garsavex.map.provider.MapProviderFactory
import com.garsavex.map.provider.SimpleMapViewEventListener
import com.garsavex.models.MapPoint
import com.garsavex.models.MapTrack
import com.garsavex.models.MapWayPoint
import com.garsavex.network.SimpleContentHandler

import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

import javax.xml.parsers.SAXParserFactory

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import kotlinx.coroutines.experimental.android.UI

import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource

class TrackedLocationsActivity : AbstractFragmentActivity() {
    companion object {
        /**
         * Kept in the companion, so it outlives this activity instance; a non-empty value makes
         * onMapViewCreated fetch at once instead of drawing an empty map.
         */
        var lastUsedName = ""

        @SuppressLint("SimpleDateFormat")
        private val dateFormat = SimpleDateFormat("dd.MM.yyyy")

        @SuppressLint("SimpleDateFormat")
        private val timeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
    }

    /**
     * Starts at the current moment; the picker later changes only year, month and day, and
     * localDay ignores the time of day anyway.
     */
    private val calendar = GregorianCalendar().apply {
        time = Date(System.currentTimeMillis()) }
    private val mapProvider: MapProvider by lazy { MapProviderFactory.getMapProvider(this) }
    private val nameInput: EditText by lazy { findViewById<EditText>(R.id.name) }
    private val dayLabel: TextView by lazy { findViewById<TextView>(R.id.day_label) }
    /**
     * Replaced as a whole by each refresh; while it is empty, updateMap draws nothing and only
     * centers on the device.
     */
    private var trackPoints: List<TrackPoint> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lockOrientation()
        setContentView(R.layout.activity_tracked_locations)
        dayLabel.text = dateFormat.format(calendar.time)
        nameInput.setText(lastUsedName)
        dayLabel.setOnClickListener { showDatePicker() }

        findViewById<View>(R.id.refresh).setOnClickListener{ refresh() }
        // The waiting dialog stays up until the provider is initialized and showMap dismisses it.
        showWaitingDialog()
        if (!mapProvider.isInitialized)
            mapProvider.initialize(MapProvider.MapProviderInitializationListener{  showMap() } )
        else
            showMap()
    }

    fun showDatePicker() {
        DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            dayLabel.text = dateFormat.format(calendar.time)
            updateMap()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showMap() {
        dismissWaitingDialog()
        mapProvider.addMapViewEventListener(object : SimpleMapViewEventListener() {
            override fun onMapViewCreated() {
                super.onMapViewCreated()
                mapProvider.removeAllMapOverlays()
                dismissWaitingDialog()
                if (lastUsedName.isNotEmpty()) {
                    refresh()
                } else {
                    updateMap()
                }
            }

            override fun onWayPointTapped(wayPoint: MapWayPoint?, latitude: Double, longitude: Double, screenX: Float, screenY: Float): Boolean {
                // A tap on a waypoint without a description shows an empty toast.
                this@TrackedLocationsActivity.toast(wayPoint?.description ?: "", false, false)
                return super.onWayPointTapped(wayPoint, latitude, longitude, screenX, screenY)
            }
        })
        mapProvider.displayMap(findViewById<ViewGroup>(R.id.map_container), 0)
    }

    /**
     * The coroutine runs on the UI dispatcher; only the withContext block moves to ioContext, so
     * the views and trackPoints are touched only on the main thread.
     */
    private fun refresh() = launch(UI) {
        // The name is saved before the download, so it is remembered even when the fetch fails.
        lastUsedName = nameInput.text.toString()
        showWaitingDialog()
        var error = ""
        val points = withContext(ioContext) {
            try {
                // The name is lowercased, so "Bob" requests bob.gpx.
                URL("http://www.devel.example/s/gpx/${lastUsedName.toLowerCase()}.gpx").openStream().reader(Charsets.UTF_8).use { reader ->
                    val source = InputSource(reader)
                    TrackPointReader.read(source)
                }
            } catch(e: Exception) {
                // Any failure, parse errors included, yields an empty list, so the points shown
                // before are cleared and the error text is toasted.
                error = e.toString()
                emptyList<TrackPoint>()
            }
        }
        trackPoints = points
        if (error.isNotEmpty())
            this@TrackedLocationsActivity.toast(error, false, false)
        updateMap()
        dismissWaitingDialog()
    }

    /**
     * Shifts the instant by the calendar zone's offset, then truncates to whole days. For example,
     * in UTC+2 an instant at 23:30 UTC on day N becomes 01:30 local and counts as day N+1.
     */
    private fun localDay(date: Date): Long =
        TimeUnit.DAYS.convert(date.time + calendar.timeZone.getOffset(date.time), TimeUnit.MILLISECONDS)

    private fun updateMap() {
        // Only the points recorded on the selected day are shown
        val day = localDay(calendar.time)
        // Both sides go through localDay, so points match when they fall on the same local date,
        // whatever their time of day.
        val pointsForDay = trackPoints.filter { tp -> day == localDay(tp.date) }
        val wayPoints = pointsForDay.map{ tp ->
            MapWayPoint(tp.latitude, tp.longitude).apply {
                iconName = "color_accent"
                description = timeFormat.format(tp.date)
            }
        }

        mapProvider.removeAllMapOverlays()
        mapProvider.setWayPoints(wayPoints)
        val track = MapTrack()
        track.setPoints(pointsForDay.map { tp -> MapPoint(tp.latitude, tp.longitude) })
        track.setTrackColor(color(R.color.color_accent))
        mapProvider.setTracks(listOf(track))
        val deviceLocation = LocationManager.getInstance().lastKnownLocation
        // Zooms to fit the day's points; without points it falls back to the last known device
        // location, and with neither the view is left as is.
        if (pointsForDay.isNotEmpty()) {
            val locations = wayPoints.map { wp -> wp.androidLocation }.toTypedArray()
            mapProvider.zoomToFit(*locations)
        } else if (deviceLocation != null) {
            mapProvider.centerOnLocation(deviceLocation, true)
        }
    }

    private data class TrackPoint(val latitude: Double,
                                  val longitude: Double,
                                  val date: Date)

    private class TrackPointReader : SimpleContentHandler() {
        companion object {
            /**
             * Parses synchronously on the caller's thread; parse exceptions propagate to the catch
             * in refresh.
             */
            fun read(inputSource: InputSource): ArrayList<TrackPoint> {
                val tpReader = TrackPointReader()
                tpReader.xmlReader.parse(inputSource)
                return tpReader.result
            }
        }

        private val xmlReader = SAXParserFactory.newInstance().newSAXParser().xmlReader.apply {
            contentHandler = this@TrackPointReader
            // External entities are never loaded
            entityResolver = EntityResolver { _, _ -> InputSource(StringReader("")) }
        }
        private val result = ArrayList<TrackPoint>()
        /**
         * Gates collection so that only the text inside time elements is buffered.
         */
        private var inTime = false
        private val characters = StringBuilder()

        private var latitude = 0.0
        private var longitude = 0.0
        /**
         * Carries over between points: each trkpt takes the most recently closed time. A trkpt
         * without a time gets the previous point's time, or the handler's creation time for the
         * first point.
         */
        private var date = Date(System.currentTimeMillis())

        override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
            super.startElement(uri, localName, qName, atts)
            // Matches on the qualified name, so prefixed tags such as "gpx:trkpt" are not
            // recognized.
            when(qName) {
                "time" -> {
                    inTime = true
                }
                "trkpt" -> {
                    // A missing or unparsable lat or lon becomes 0.0 rather than skipping the
                    // point.
                    latitude = atts?.getValue("lat")?.toDoubleOrNull() ?: 0.0
                    longitude = atts?.getValue("lon")?.toDoubleOrNull() ?: 0.0
                }
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            super.endElement(uri, localName, qName)
            // A point's own time element closes before its trkpt does, so the point is added with
            // that time.
            when(qName) {
                "time" -> {
                    inTime = false
                    date = DateHelper.fromIso8601(characters.toString())
                    // Clearing the buffer keeps the next time's text from being appended to this
                    // one.
                    characters.setLength(0)
                }
                "trkpt" -> result += TrackPoint(latitude, longitude, date)
            }
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
            if (inTime) {
                // SAX may deliver one text node in several chunks, hence appending rather than
                // assigning.
                ch?.let { characters.append(it, start, length) }
            }
        }
    }
}
