/*
 * Declares the location contract: a permission check, a flow of nullable fixes and a one-shot
 * callback, plus the fix type with GPS and fake flags and two failure exceptions.
 */
package com.elberex.core.services.geolocation

import kotlinx.coroutines.flow.Flow

interface LocationService {

    fun hasLocationPermission(): Boolean

    fun getLocationFlow(): Flow<Location?>

    fun getLocation(callback: (latitude: Double?, longitude: Double?, isFakeLocation: Boolean, isGpsEnabled: Boolean) -> Unit)

    data class Location(
        val latitude: Double,
        val longitude: Double,
        val isGpsEnabled: Boolean,
        val isFakeLocation: Boolean
    )

    class PermissionDeniedException : Exception()

    class GpsDisabledException : Exception()
}
