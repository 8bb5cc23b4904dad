package com.elberex.core.services.geolocation

class FakeLocationChecker {

    // True when the Xposed hook framework, which can spoof locations and clear their mock flag, is loaded.
    fun isFromMockProvider() =
        runCatching { Class.forName("de.robv.android.xposed.XposedBridge") }.isSuccess
}
