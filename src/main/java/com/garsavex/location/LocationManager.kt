package com.garsavex.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.garsavex.R
import com.garsavex.activities.privacy.PrivacyManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Guide
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.StoreLocationRequest

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class LocationManager private constructor() : LocationManagerInterface, GpsStatus.Listener {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private val _instance = LocationManager()
        private val LOCATION_UPDATE_FOREGROUND_TIME = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS)
        private const val LOCATION_UPDATE_FOREGROUND_DISTANCE = 10F

        /**
         * Google location priority for default, foreground updates.
         */
        const val LOCATION_UPDATE_FOREGROUND_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY

        /**
         * Google location priority for background updates.
         */
        const val LOCATION_UPDATE_BACKGROUND_PRIORITY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

        /**
         * Distance to the center of the current guide in meters, beyond which
         * the user is no longer considered to be in the guide.
         */
        const val DISTANCE_FROM_GUIDE_CENTER_THRESHOLD_METERS = 40000

        @JvmField
        val GARSAVEX_OFFICE_LOCATION = Location("garsavex").apply {
            latitude = 48.186825
            longitude = 16.355263
        }

        /**
         * Calculates the distance from the user's current location to the passed
         * [latitude], [longitude].
         *
         * @param longitude double longitude of the location to be compared to the
         *        user's current position
         * @param latitude double latitude of the location to be compared to the
         *        user's current position
         *
         * @return the distance to the current location in meters, if known, 0
         *         otherwise
         */
        @JvmStatic
        fun calculateDistance(latitude: Double, longitude: Double): Float {
            val currentLocation = _instance.lastKnownLocation
            return if (latitude == 0.0 && longitude == 0.0 || currentLocation == null)
                0F
            else
                calculateDistance(currentLocation, latitude, longitude)
        }

        /**
         * Calculates the distance from the passed [currentLocation] to the passed
         * [latitude], [longitude] coordinates.
         *
         * @param currentLocation the current or last known location
         * @param longitude double longitude of the location to be compared to the
         *        user's current position
         * @param latitude double latitude of the location to be compared to the
         *        user's current position
         *
         * @return the distance to the current location in meters
         */
        @JvmStatic
        private fun calculateDistance(currentLocation: Location, latitude: Double, longitude: Double): Float {
            val result = FloatArray(1)
            Location.distanceBetween(latitude, longitude, currentLocation.latitude, currentLocation.longitude, result)
            return result[0]
        }

        @JvmStatic
        fun getInstance(): LocationManager {
            return _instance
        }
    }

    private lateinit var appContext: Context

    // Android location manager is required for user location polling when no Google API is available.
    private lateinit var androidLocationManager: android.location.LocationManager

    // Google API location client.
    private lateinit var locationProviderClient: FusedLocationProviderClient

    private var googleApiAvailable = true

    /**
     * When the Google API is not available, we fall back to Android standard LocationManager
     * service. When no Google API is available, LocationManager registrations keeps track of
     * the currently active provider listeners.
     */
    private val mProviderRegistrations = hashMapOf<String, LocationUpdateListener>()

    @Volatile
    private var mIsListeningForLocation = false
    private var currentLocation: Location? = null
    private var mockLocation: Location? = null

    private var currentLocationRequestPriority = -1

    /**
     * All currently active best available location listeners.
     **/
    private val mListeners = CopyOnWriteArrayList<BestAvailableLocationListener>()


    init {
        // The Google API is available by default.
        googleApiAvailable = true
    }

    /**
     * Sets up GoogleApiClient with given priority and interval for location updates.
     */
    @SuppressLint("MissingPermission")
    private fun requestGoogleLocationUpdates(locationPriority: Int, interval: Long,
                                             minimumDistance: Float) {
        if (!hasLocationPermission() || !googleApiAvailable)
            return

        removeGoogleLocationUpdates()

        currentLocationRequestPriority = locationPriority
        TwLog.i(javaClass,"Starting location updates from GoogleApiClient.")
        val request = LocationRequest.create()
                .setPriority(locationPriority)
                .setSmallestDisplacement(minimumDistance)
                .setInterval(
                        if (interval > 0) interval
                        else LOCATION_UPDATE_FOREGROUND_TIME
                )
                .setFastestInterval(
                        if (interval > 0) interval
                        else LOCATION_UPDATE_FOREGROUND_TIME
                )

        locationProviderClient.requestLocationUpdates(request, LocationUpdateReceiver.PENDING_INTENT)
                .addOnFailureListener {
                    TwLog.e(javaClass, "Failed to start listening to Google location updates!", it)
                    googleApiAvailable = false
                    // The listeners get their updates from the Android location providers.
                    registerAtAvailableProviders()
                }
    }

    /**
     * Removes the location updates from the GoogleApiClient.
     */
    private fun removeGoogleLocationUpdates() {
        if (!googleApiAvailable)
            return

        currentLocationRequestPriority = -1
        TwLog.i(javaClass,"Stopping location updates from GoogleApiClient.")
        locationProviderClient.removeLocationUpdates(LocationUpdateReceiver.PENDING_INTENT)
    }

    @Synchronized
    override fun initialize(context: Context?) {
        if (context != null) {
            appContext = context.applicationContext
        }
        else {
            throw IllegalArgumentException("Cannot initialize the LocationManager on a null context!")
        }

        androidLocationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

        locationProviderClient = FusedLocationProviderClient(appContext)

        // We can assume that user will enable the location polling.
        listenForLocationIfPermitted()

        LocationProviderChangedReceiver.register(appContext)
    }

    @SuppressLint("MissingPermission")
    override fun getLastKnownLocation(): Location? {
        PrivacyManager.updateSystemManagedConsentsState()

        mockLocation?.let {
            return it
        }

        if (!listenForLocationIfPermitted())
            return null

        if (!googleApiAvailable) {
            // No Google API is available.
            if (currentLocation != null && System.currentTimeMillis() - currentLocation!!.time <= 2 * LOCATION_UPDATE_FOREGROUND_TIME) {
                // A valid locally cached location.
                return currentLocation
            }

            // Fetch location on the fly.
            try {
                var bestTime = Long.MIN_VALUE
                var bestAccuracy = Float.MAX_VALUE

                for (provider in androidLocationManager.allProviders) {

                    val loc = androidLocationManager.getLastKnownLocation(provider) ?: continue

                    val accuracy = loc.accuracy
                    val time = loc.time

                    if (System.currentTimeMillis() - time <= LOCATION_UPDATE_FOREGROUND_TIME && accuracy < bestAccuracy) {
                        currentLocation = loc
                        bestAccuracy = accuracy
                        bestTime = time
                    }
                    else if (System.currentTimeMillis() - time > LOCATION_UPDATE_FOREGROUND_TIME && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                        currentLocation = loc
                        bestTime = time
                    }
                }
            }
            catch (ex: Exception) {
                TwLog.e(javaClass,"Could not determine location!", ex)
            }

            // A valid location that was fetched on the fly.
            return currentLocation
        }
        else {
            return currentLocation
        }
    }

    override fun setMockLocation(location: Location) {
        mockLocation = location
    }

    fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun areLocationServicesEnabled(): Boolean {
        val providers = androidLocationManager.getProviders(true)
        val realProviders = providers.filter { it != "null" && "passive" != it }
        return realProviders.isNotEmpty()
    }

    override fun isGpsProviderEnabled(): Boolean {
        return androidLocationManager.getProviders(true).contains(android.location.LocationManager.GPS_PROVIDER)
    }

    fun isUserLocationInGuide(guide: Guide): Boolean {
        return currentLocation != null && currentLocation!!.distanceTo(guide.androidLocation) <= DISTANCE_FROM_GUIDE_CENTER_THRESHOLD_METERS
    }

    override fun isGpsLocation(location: Location): Boolean {
        return android.location.LocationManager.GPS_PROVIDER == location.provider
    }

    /**
     * a) Checks if the permission to use the location is available
     * b) Registers a GPS status listener at the Android LocationManager when the Google API is not available.
     * c) Will be set to listening for location mode, which allows calling getLastLocation
     * @return true if location can be used; false otherwise
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun listenForLocationIfPermitted(): Boolean {

        if (!hasLocationPermission()) {
            return false
        }

        if (!googleApiAvailable) {
            // A fallback method for gps status events.
            // Used only when GoogleApiClient is not available
            if (!mIsListeningForLocation) {
                androidLocationManager.addGpsStatusListener(this)
            }
        }
        mIsListeningForLocation = true
        return true
    }

    /**
     * Registers at the best coarse and fine Android location providers.
     * Used as fallback when the Google API is not available.
     */
    private fun registerAtAvailableProviders(): Boolean {
        if (mListeners.isEmpty()) {
            // No listener wants location updates yet.
            return false
        }
        TwLog.i(javaClass,"Starting location updates from Android LocationManager.")
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_COARSE
        registerAtProvider(criteria)

        criteria.accuracy = Criteria.ACCURACY_FINE
        registerAtProvider(criteria)
        return true
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun registerAtProvider(criteria: Criteria) {
        val provider = androidLocationManager.getBestProvider(criteria, true)
        if (provider != null && mProviderRegistrations[provider] == null) {
            TwLog.i(javaClass, "registering at location provider $provider")
            val listener = LocationUpdateListener(provider)
            if (!hasLocationPermission()) {
                return
            }
            androidLocationManager.requestLocationUpdates(provider, LOCATION_UPDATE_FOREGROUND_TIME, LOCATION_UPDATE_FOREGROUND_DISTANCE, listener)
            mProviderRegistrations[provider] = listener
            currentLocation = androidLocationManager.getLastKnownLocation(provider)
        }
    }

    private fun unregisterAllListeners() {
        if (!hasLocationPermission())
            return

        TwLog.i(javaClass, "Stopping location updates from Android LocationManager.")
        for (registeredListener in mProviderRegistrations.values) {
            androidLocationManager.removeUpdates(registeredListener)
            TwLog.i(javaClass, "unregistered from location provider $registeredListener")
        }
        mProviderRegistrations.clear()
    }

    override fun addListener(listener: BestAvailableLocationListener) {

        if (!listenForLocationIfPermitted()) {
            return
        }

        if (!mListeners.contains(listener)) {
            mListeners.add(listener)
            TwLog.i(javaClass,"LocationManager#add has now ${mListeners.size} listeners " )


            if (!googleApiAvailable) {
                // Fall back to the Android location providers.
                registerAtAvailableProviders()
            }
            else {
                // Connect to Google API if possible
                requestGoogleLocationUpdates(
                        LOCATION_UPDATE_FOREGROUND_PRIORITY,
                        LOCATION_UPDATE_FOREGROUND_TIME,
                        LOCATION_UPDATE_FOREGROUND_DISTANCE
                )
            }
        }
    }

    override fun removeListener(listener: BestAvailableLocationListener) {
        if (!listenForLocationIfPermitted()) {
            return
        }

        mListeners.remove(listener)
        TwLog.i(javaClass,"LocationManager#remove has now ${mListeners.size} listeners")

        if (mListeners.isNotEmpty()) {
            return
        }

        if (!googleApiAvailable) {
            // Stop from pushing location updates to Android Location Manager service.
            unregisterAllListeners()
        }
        else {
            // Disconnect Google API if there are no more
            // location listeners.
            removeGoogleLocationUpdates()
        }
    }

    /**
     * Called when a location is received. The location is saved locally and
     * passed on other location listeners.
     * @param location new location
     */
    @Synchronized
    fun onLocationChanged(location: Location) {
        if (mockLocation != null) {
            // do not take real locations if the mock location are set
            return
        }

        val isBetterLocation: Boolean
        if (currentLocation == null) {
            currentLocation = location
            isBetterLocation = true
        }
        else {
            // Update the location if it is more precise than the one currently held,
            // or if the one currently held is older than the foreground update interval.

            val timeDelta = location.time - (currentLocation!!.time)
            isBetterLocation = timeDelta > LOCATION_UPDATE_FOREGROUND_TIME ||
                    location.accuracy < currentLocation!!.accuracy

            if (isBetterLocation)
                currentLocation = location
        }

        if (isBetterLocation) {
            TwLog.i(javaClass, "Applying location change with location: lat=${location.latitude}, " +
                    "lon=${location.longitude}, acc=${location.accuracy} ")
            sendBackgroundLocationUpdate(location)

            // notify subscribers
            for (listener in mListeners) {
                listener.onLocationChanged(location)
            }
        }
    }

    override fun onGpsStatusChanged(event: Int) {
        when (event) {
            0, 1 -> {
                registerAtAvailableProviders()
            }
        }
    }

    /**
     * Captures the provided background location and sends a location update to the back end.
     */
    @SuppressLint("MissingPermission")
    private fun sendBackgroundLocationUpdate(location: Location) {

        if (!appContext.resources.getBoolean(R.bool.background_location_tracking_enabled)) {
            TwLog.w(javaClass,"Background location tracking is disabled for this application binary!")
            return
        }
        val prefs = UserSharedPreferences.get()

        val dateFormat = DateFormat.getDateFormat(appContext)
        if (prefs.backgroundLocationDistance == 0L) {
            return
        }

        // Prevent background location storing when unneeded.
        val currentTime = System.currentTimeMillis()
        if (prefs.backgroundLocationTime > 0 && currentTime - prefs.backgroundLocationLastSent <
                TimeUnit.MILLISECONDS.convert(prefs.backgroundLocationTime, TimeUnit.SECONDS)) {
            prefs.appendBackgroundLocationUpdateLog("Received location update before background timeout expired.")
            TwLog.i(javaClass,"Received location update before background timeout expired.")
            return
        }

        // Prevent background location storing for small displacements.
        val previousLocation = prefs.backgroundLocationLastLatLong
        if (calculateDistance(location,
                        previousLocation.first, previousLocation.second) <
                        prefs.backgroundLocationDistance) {
            prefs.appendBackgroundLocationUpdateLog("Received location update for smaller displacement than specified.")
            TwLog.i(javaClass,"Received location update for smaller displacement than specified.")
            return
        }

        launch(ioContext) {
            val response = NetworkManager.getInstance()
                    .execute(StoreLocationRequest(location, appContext))!!

            if (!response.isApiStatusOK) {
                val errorMessage = "Error while sending background location update."+
                        " Error code: ${response.apiResponseCode}"

                prefs.appendBackgroundLocationUpdateLog(errorMessage)
                TwLog.w(LocationManager::class.java, errorMessage, response.exception)
                return@launch
            }

            prefs.appendBackgroundLocationUpdateLog("Sent background location update.")
            TwLog.i(javaClass,"Sent background location update.")

            // Update location properties
            prefs.backgroundLocationLastSent = currentTime
            prefs.setBackgroundLocationLastLatLong(location.latitude, location.longitude)
            prefs.backgroundLocationDistance = response.backgroundLocationDistance
            prefs.backgroundLocationTime = response.backgroundLocationTime

            launch(UI) {
                configureBackgroundLocationUpdates(response.backgroundLocationDistance,
                                                   response.backgroundLocationTime)
            }
        }
    }

    override fun configureBackgroundLocationUpdates(backgroundLocationDistance: Long, backgroundLocationTime: Long) {

        if (!appContext.resources.getBoolean(R.bool.background_location_tracking_enabled)) {
            TwLog.w(javaClass,"Background location tracking is disabled for this application binary!")
            return
        }

        val prefs = UserSharedPreferences.get()

        val message = "Configuring background location update distance $backgroundLocationDistance and time $backgroundLocationTime."
        prefs.appendBackgroundLocationUpdateLog(message)
        TwLog.i(javaClass,message)


        if (backgroundLocationDistance == 0L) {
            prefs.appendBackgroundLocationUpdateLog("Cancelling background location updates.")
            TwLog.i(javaClass,"Cancelling background location updates.")
            if (currentLocationRequestPriority == LOCATION_UPDATE_BACKGROUND_PRIORITY)
                removeGoogleLocationUpdates()
            return
        }

        if (currentLocationRequestPriority != LOCATION_UPDATE_FOREGROUND_PRIORITY) {
            // Set up new location updates to initiate the configuration.
            requestGoogleLocationUpdates(
                    LOCATION_UPDATE_BACKGROUND_PRIORITY,
                    TimeUnit.MILLISECONDS.convert(backgroundLocationTime, TimeUnit.SECONDS),
                    backgroundLocationDistance.toFloat()
            )
        }
    }

    private inner class LocationUpdateListener(private val mProviderName: String) : LocationListener {
        override fun onLocationChanged(location: Location) {
            this@LocationManager.onLocationChanged(location)
        }

        override fun onProviderDisabled(providerName: String) {
            registerAtAvailableProviders()
        }

        override fun onProviderEnabled(provider: String) {
            registerAtAvailableProviders()
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            when (status) {
                android.location.LocationProvider.OUT_OF_SERVICE -> {
                    registerAtAvailableProviders()
                }
                android.location.LocationProvider.TEMPORARILY_UNAVAILABLE -> {
                    registerAtAvailableProviders()
                }
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            return mProviderName == (other as LocationUpdateListener).mProviderName

        }

        override fun hashCode(): Int {
            return mProviderName.hashCode()
        }

        override fun toString(): String {
            return mProviderName
        }
    }


}
