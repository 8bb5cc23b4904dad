/*
 * Supplies device coordinates from the Huawei fused location client as a shared flow of Location
 * values. Collecting the flow returned by getLocationFlow first checks permissions and GPS, then
 * registers one location callback that all collectors share. Each result is tagged with GPS and
 * mock-location flags and emitted into the shared flow. Updates are removed when a collector
 * finishes and no subscribers remain. getLocation offers a one-shot callback interface on top of
 * the same flow by taking its first value.
 */
package com.elberex.mobileservice.hms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import com.elberex.core.services.geolocation.FakeLocationChecker
import com.elberex.core.services.geolocation.LocationService
import com.elberex.core.services.geolocation.LocationService.GpsDisabledException
import com.elberex.core.services.geolocation.LocationService.Location
import com.elberex.core.services.geolocation.LocationService.PermissionDeniedException
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.take

@Singleton
class HmsGeoLocationService(private val context: Context) : LocationService {

    /**
     * Looked up from the context on every access rather than cached.
     */
    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val fakeLocationChecker = FakeLocationChecker()

    private val locationClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * With no replay and a one-slot buffer that drops the oldest value, emit never suspends.
     * Collectors only see locations produced after they subscribe.
     */
    internal val locationFlow = MutableSharedFlow<Location?>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    // Location updates are requested on first collection and removed when collection ends
    private val connectFlow =
        locationFlow
            .onStart { connect() }
            .onCompletion { disconnect() }

    /**
     * The getter builds a new Job on each access, so each launch runs on the main thread under its
     * own parent and is not cancelled together with the others.
     */
    private val coroutineScope =
        object : CoroutineScope {
            override val coroutineContext: CoroutineContext
                get() = Dispatchers.Main + Job()
        }

    /**
     * Updates are requested about every 10 seconds, but may arrive as often as once per second
     * when other requests produce them sooner.
     */
    private val locationRequest =
        LocationRequest().apply {
            setInterval(10_000)
            setFastestInterval(1000)
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

    private val locationListener = object : LocationCallback() {

        override fun onLocationResult(result: LocationResult?) {
            // GPS state is read for each result, so every emitted location reports whether GPS was
            // on when it arrived.
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // A null result or a missing last location is dropped without emitting anything.
            val lastLocation = result?.lastLocation ?: return
            // The location counts as fake if either the platform mock flag or the separate checker
            // reports it.
            val location = Location(
                latitude = lastLocation.latitude,
                longitude = lastLocation.longitude,
                isGpsEnabled = isGpsEnabled,
                isFakeLocation = LocationCompat.isMock(lastLocation) || fakeLocationChecker.isFromMockProvider()
            )
            // The callback is not a suspending function, so the emit is launched in a coroutine.
            coroutineScope.launch {
                locationFlow.emit(location)
            }
        }
    }

    /**
     * Both fine and coarse permissions must be granted; if only one is granted, this returns
     * false.
     */
    override fun hasLocationPermission() =
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Runs in onStart before the new collector subscribes, so an exception thrown here reaches
     * that collector and no updates are requested. The subscription-count check means only a
     * collector arriving when there are no subscribers registers the listener.
     */
    private fun connect() {
        if (!hasLocationPermission()) {
            throw PermissionDeniedException()
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            throw GpsDisabledException()
        }
        if (locationFlow.subscriptionCount.value == 0) {
            locationClient.requestLocationUpdates(
                locationRequest,
                locationListener,
                Looper.getMainLooper()
            )
        }
    }

    /**
     * Runs when a collector completes, is cancelled or fails; updates are removed only when the
     * count reads zero.
     */
    private fun disconnect() {
        if (locationFlow.subscriptionCount.value == 0) {
            locationClient.removeLocationUpdates(locationListener)
            coroutineScope.launch {
                locationFlow.emit(null)
            }
        }
    }

    override fun getLocationFlow(): Flow<Location?> = connectFlow

    override fun getLocation(callback: (latitude: Double?, longitude: Double?, isFakeLocation: Boolean, isGpsEnabled: Boolean) -> Unit) {
        coroutineScope.launch {
            try {
                // take(1) ends collection after the first value, which in turn runs disconnect.
                getLocationFlow()
                    .take(1)
                    .collect { location ->
                        callback(
                            location?.latitude,
                            location?.longitude,
                            location?.isFakeLocation == true,
                            location?.isGpsEnabled == true
                        )
                    }
            } catch (e: GpsDisabledException) {
                // A disabled GPS is reported as coordinates 0.0, 0.0 with both flags false,
                // whereas a null location gives null coordinates.
                callback(0.0, 0.0, false, false)
            } catch (t: Throwable) {
                // Any other failure, including a denied permission, is only printed, and the
                // callback is never invoked.
                t.printStackTrace()
            }
        }
    }
}
