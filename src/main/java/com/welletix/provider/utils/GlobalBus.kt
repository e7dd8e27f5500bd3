package com.welletix.provider.utils

import org.greenrobot.eventbus.EventBus

/**
 * The app's one event bus, EventBus's default instance. Callers use both `GlobalBus.bus` and
 * `GlobalBus.getBus()`, so the function has another JVM name.
 */
object GlobalBus {
    val bus: EventBus
        get() = EventBus.getDefault()

    /**
     * Renamed so it does not clash with the JVM getter of bus.
     */
    @JvmName("busFunction")
    fun getBus(): EventBus = bus
}
