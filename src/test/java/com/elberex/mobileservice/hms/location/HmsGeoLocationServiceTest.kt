/*
 * Checks the HMS location service under Robolectric. Device builds the service on the test
 * application with both location permissions granted and GPS on. Its feed method pushes a GPS fix
 * through the shadow LocationManager, then runs the main looper. The tests cover the permission
 * rule, the shared flow and its request, the flow's failures, and the one-shot callback of
 * getLocation.
 */
package com.elberex.mobileservice.hms.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.SystemClock
import com.elberex.core.services.geolocation.LocationService
import com.elberex.core.services.geolocation.LocationService.GpsDisabledException
import com.elberex.core.services.geolocation.LocationService.Location
import com.elberex.core.services.geolocation.LocationService.PermissionDeniedException
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** The host, with the app's service: permissions granted, GPS on; feed() waits out the fastest interval. */
open class Device {
    val context = RuntimeEnvironment.getApplication()
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val service: LocationService = HmsGeoLocationService(context)

    init {
        // This runs in the superclass constructor, so every test starts from this state and then
        // denies or disables what it needs.
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        gps(true)
    }

    fun gps(on: Boolean) = shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, on)

    fun feed(latitude: Double, longitude: Double, mock: Boolean = false) {
        idleMainLooper(1, SECONDS)
        shadowOf(locationManager).simulateLocation(android.location.Location(GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            it.isMock = mock
        })
        // Runs the work that the fix posted to the main looper, so collectors and callbacks have
        // seen it when feed returns.
        idleMainLooper()
    }
}

@RunWith(RobolectricTestRunner::class)
class HmsGeoLocationServiceTest : Device() {

    /**
     * Holds one four-item list per callback, in call order, so tests can check the values and the
     * count.
     */
    private val calls = mutableListOf<List<Any?>>()

    private fun getLocation() {
        service.getLocation { latitude, longitude, isFake, isGps -> calls += listOf(latitude, longitude, isFake, isGps) }
        idleMainLooper()
    }

    private fun requests() = shadowOf(locationManager).getLocationRequests(GPS_PROVIDER)

    @Test
    fun hasLocationPermissionNeedsFineAndCoarse() {
        assertEquals(true, service.hasLocationPermission())
        shadowOf(context).denyPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(false, service.hasLocationPermission())
    }

    @Test
    fun locationFlowSharesFixesUntilTheLastCollectionEnds() {
        val fixes = mutableListOf<Location?>()
        val jobs = List(2) { CoroutineScope(Dispatchers.Main).launch { service.getLocationFlow().collect { fixes += it } } }
        idleMainLooper()
        // A single request shows the two collectors share one subscription: 10000 ms interval,
        // 1000 ms fastest, quality 100 (high accuracy).
        assertEquals("10000 1000 100", requests().single().run { "$intervalMillis $minUpdateIntervalMillis $quality" })
        feed(52.5, 13.4)
        jobs[0].cancel()
        feed(48.8, 2.3, mock = true)
        val berlin = Location(52.5, 13.4, true, false)
        // Both collectors get the Berlin fix. After the first is cancelled, only the second gets
        // Paris, and that fix is flagged fake because it was fed as a mock.
        assertEquals(listOf(berlin, berlin, Location(48.8, 2.3, true, true)), fixes)
        jobs[1].cancel()
        idleMainLooper()
        // No request remains once the last collector is cancelled.
        assertEquals(0, requests().size)
    }

    @Test
    fun locationFlowFailsWithoutGpsOrPermission() {
        gps(false)
        assertThrows(GpsDisabledException::class.java) { runBlocking { service.getLocationFlow().first() } }
        shadowOf(context).denyPermissions(ACCESS_FINE_LOCATION)
        // GPS is still off here, so getting PermissionDeniedException shows that the permission
        // check wins over the GPS check.
        assertThrows(PermissionDeniedException::class.java) { runBlocking { service.getLocationFlow().first() } }
    }

    @Test
    fun getLocationCallsBackOnceWithTheNextFix() {
        getLocation()
        feed(52.5, 13.4)
        feed(48.8, 2.3)
        // The second fix adds nothing, so the callback fires only once.
        assertEquals(listOf(listOf(52.5, 13.4, false, true)), calls)
    }

    @Test
    fun getLocationReportsGpsOffAndIgnoresDeniedPermission() {
        gps(false)
        getLocation()
        // With GPS off, the reply comes without any fix: zero coordinates and both flags false.
        assertEquals(listOf(listOf(0.0, 0.0, false, false)), calls)
        shadowOf(context).denyPermissions(ACCESS_FINE_LOCATION)
        getLocation()
        // With the permission denied there is no reply at all, so the list keeps only the GPS-off
        // call.
        assertEquals(1, calls.size)
    }
}
