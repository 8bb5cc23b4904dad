// Stand-in for HMS Location Kit, which no registry here serves: what HmsGeoLocationService calls,
// handed on to Android's LocationManager and its GPS provider.
package com.huawei.hms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        // Always uses Android's GPS provider, unlike the HMS fused client, which also draws on
        // network sources. It returns nothing, where HMS returns a Task.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.build(), Handler(looper)::post, listener
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
    }
}

class LocationRequest {
    private val builder = android.location.LocationRequest.Builder(0)

    var priority = android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY

    fun setInterval(millis: Long) = apply { builder.setIntervalMillis(millis) }

    fun setFastestInterval(millis: Long) = apply { builder.setMinUpdateIntervalMillis(millis) }

    internal fun build() = builder.setQuality(priority).build()

    companion object {
        const val PRIORITY_HIGH_ACCURACY = android.location.LocationRequest.QUALITY_HIGH_ACCURACY
    }
}

open class LocationCallback {
    open fun onLocationResult(result: LocationResult?) {}
}

class LocationResult(val lastLocation: android.location.Location?)
