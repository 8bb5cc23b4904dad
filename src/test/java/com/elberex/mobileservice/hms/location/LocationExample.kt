package com.elberex.mobileservice.hms.location

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's part, on the service that Device creates as the app would; the README runs it. */
@RunWith(RobolectricTestRunner::class)
class LocationExample : Device() {

    @Test
    fun run() {
        val collection = CoroutineScope(Dispatchers.Main).launch {
            service.getLocationFlow().collect { println("getLocationFlow: $it") }
        }
        service.getLocation { latitude, longitude, isFakeLocation, isGpsEnabled ->
            println("getLocation: $latitude, $longitude, fake=$isFakeLocation, gps=$isGpsEnabled")
        }
        feed(52.52, 13.40)
        feed(48.86, 2.35, mock = true)
        collection.cancel()
    }
}
